/*
 * Aspect, ordered 185, on methods of classes annotated RestApi. Before each call it hands the
 * current Spring request attributes to DayuContextHolder for header resolution, and after the call
 * it clears that context.
 */
package com.calnevel.cloud.spring.cloud.hystrix;

import com.calnevel.cloud.common.DayuContextHolder;

import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.core.annotation.Order;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

@Order(185)
@Aspect
public class FeignRequestAspect {

    @Pointcut("(@within(com.calnevel.cloud.annotation.RestApi))")
    public void pointcut() {
    }

    @Before("pointcut()")
    public void doBefore() {
        RequestAttributes requestAttributes=RequestContextHolder.getRequestAttributes();
        DayuContextHolder.attributesHeadResolve(requestAttributes);
    }


    /**
     * The context is cleared after the method returns or throws, so a pooled thread keeps none of it.
     */
    @After("pointcut()")
    public void doAfter() {
        DayuContextHolder.cleanContext();
    }

}
