/*
 * Type-level marker annotation, documented and kept at runtime. It carries Spring's
 * @RestController as a meta-annotation, so classes marked with it are also treated as REST
 * controllers.
 */
package com.calnevel.cloud.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.web.bind.annotation.RestController;

@RestController
@Documented
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RestApi {

}
