/*
 * Endpoints for trying the library by hand. /hello reports this instance's port and the
 * DayuContext of the request. /call reaches /hello on some "example" instance through Feign and
 * Ribbon. /dubbo asks a Dubbo provider for its port. /echo throws DayuBizException on empty input.
 */
package com.calnevel.cloud.example;

import com.calnevel.cloud.annotation.RestApi;
import com.calnevel.cloud.common.DayuContext;
import com.calnevel.cloud.common.DayuContextHolder;

import feign.DayuBizException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.dubbo.config.annotation.Reference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

@RestApi
public class ExampleController {

    @Value("${server.port}")
    private int port;

    @Autowired
    private ExampleClient exampleClient;

    /**
     * "debugtag" selects DebugTagLoadBalance by its extension name. check=false lets startup go on
     * without a provider, and injvm=false makes the call go remote even though this application
     * also exports ExampleServiceImpl.
     */
    @Reference(check = false, injvm = false, loadbalance = "debugtag")
    private ExampleService exampleService;

    @GetMapping("/hello")
    public Map<String, Object> hello() {
        DayuContext context = DayuContextHolder.getContext();
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("port", port);
        answer.put("traceId", context.getTraceId());
        answer.put("version", context.getVersion());
        answer.put("routeTag", context.getRequestRouteTag());
        answer.put("transparent", context.getExtHeadData());
        return answer;
    }

    @GetMapping("/call")
    public Map<String, Object> call() {
        return exampleClient.hello();
    }

    @GetMapping("/dubbo")
    public Map<String, Object> dubbo() {
        return Collections.singletonMap("port", exampleService.port());
    }

    @GetMapping("/echo")
    public String echo(@RequestParam(defaultValue = "") String in) {
        // The empty default means both a missing parameter and "?in=" end in the business
        // exception.
        if (in.isEmpty()) {
            throw new DayuBizException("empty input");
        }
        return in;
    }
}
