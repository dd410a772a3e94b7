/*
 * Feign client for the service registered as "example"; ExampleController's /call uses it to reach
 * /hello on some instance.
 */
package com.calnevel.cloud.example;

import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;

@FeignClient("example")
public interface ExampleClient {

    @GetMapping("/hello")
    Map<String, Object> hello();
}
