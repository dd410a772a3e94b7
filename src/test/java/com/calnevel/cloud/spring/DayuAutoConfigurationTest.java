/*
 * Boots a full application context with dayu settings and a Consul port where no agent answers.
 * Through MockMvc and Dubbo's ExtensionLoader it checks that: properties reach DayuContextHolder;
 * REST requests fill the context and clear it afterwards; business exceptions get the dy-ignore-ex
 * answer; Feign forwards only dayu and transparent headers; and Ribbon and Dubbo resolve to the
 * dayu rule, protocol, load balance, router and registry factory.
 */
package com.calnevel.cloud.spring;

import com.calnevel.cloud.annotation.RestApi;
import com.calnevel.cloud.common.DayuContext;
import com.calnevel.cloud.common.DayuContextHolder;
import com.calnevel.cloud.spring.cloud.consul.DayuConsulClient;
import com.calnevel.cloud.spring.cloud.dubbo.loadbalancer.DebugTagLoadBalance;
import com.calnevel.cloud.spring.cloud.dubbo.protocol.DubboProtocol;
import com.calnevel.cloud.spring.cloud.dubbo.registry.DayuSpringCloudRegistryFactory;
import com.calnevel.cloud.spring.cloud.dubbo.router.DayuRouterFactory;
import com.calnevel.cloud.spring.cloud.ribbon.loadbalancer.RouteTagRoundRule;
import com.ecwid.consul.ConsulException;
import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.QueryParams;
import com.netflix.loadbalancer.IRule;

import feign.DayuBizException;
import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.extension.ExtensionLoader;
import org.apache.dubbo.registry.Registry;
import org.apache.dubbo.registry.RegistryFactory;
import org.apache.dubbo.rpc.Protocol;
import org.apache.dubbo.rpc.cluster.LoadBalance;
import org.apache.dubbo.rpc.cluster.RouterFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * dayu.subscribed-services is not set, so the subscribed-services value stays the literal
 * placeholder text; the Consul client test relies on that exact string being answered without
 * reaching the agent.
 */
@SpringBootTest(properties = {
        "spring.application.name=test",
        "dubbo.cloud.subscribed-services=${dayu.subscribed-services}",
        "dayu.allow-transparent-head-prefix-list=x-tp-",
        "dayu.container.type=k8s", "dayu.container.cluster-host=h1", "dayu.container.fport=80", "dayu.container.dport=81",
        "spring.cloud.consul.port=1",
        "spring.cloud.consul.discovery.catalog-services-watch.enabled=false",
        "spring.cloud.consul.ribbon.enabled=false",
        "spring.cloud.nacos.discovery.enabled=false"})
@AutoConfigureMockMvc
class DayuAutoConfigurationTest {

    // /context returns the DayuContext as seen inside the request. /outgoing applies every
    // RequestInterceptor bean to a fresh template and returns the headers, showing what a Feign
    // call made from that request would carry.
    @SpringBootApplication
    @RestApi
    static class TestApplication {

        @Autowired
        private Collection<RequestInterceptor> interceptors;

        @GetMapping("/context")
        public DayuContext context(@RequestParam(defaultValue = "") String in) {
            if (in.isEmpty()) {
                throw new DayuBizException("empty input");
            }
            return DayuContextHolder.getContext();
        }

        @GetMapping("/outgoing")
        public Map<String, Collection<String>> outgoing() {
            RequestTemplate template = new RequestTemplate();
            interceptors.forEach(interceptor -> interceptor.apply(template));
            return template.headers();
        }
    }

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private ConsulClient consulClient;

    @Autowired
    private SpringClientFactory ribbonClients;

    @Test
    void dayuPropertiesAreBoundAndHandedOn() {
        // The expected string shows the mapping from settings to tags: container.type=k8s becomes
        // dy.container.type=k8s, and the dashed cluster-host becomes dy.container.cluster.host.
        assertEquals("dy.container.type=k8s,dy.container.cluster.host=h1,dy.container.fport=80,dy.container.dport=81",
                DayuContextHolder.getProperties().getContainerTags());
        assertEquals("[x-tp-]", DayuContextHolder.getProperties().getAllowTransparentHeadPrefixList().toString());
    }

    @Test
    void restApiGetsHeadersInContextAndTraceHeader() throws Exception {
        // The response's strace-info header is expected to be t0, the id set on this thread
        // beforehand, while the context inside the request reports t1 from the dy-tid header. Only
        // the x-tp- header lands in extHeadData, keyed in lower case; "other" does not.
        DayuContextHolder.getContext().setTraceId("t0");
        mockMvc.perform(get("/context?in=1").header("dy-tid", "t1").header("dy-route-tag", "b")
                        .header("X-Tp-Foo", "v").header("other", "o"))
                .andExpect(status().isOk())
                .andExpect(header().string("strace-info", "t0"))
                .andExpect(jsonPath("$.traceId").value("t1"))
                .andExpect(jsonPath("$.version").value("0.0.1"))
                .andExpect(jsonPath("$.requestRouteTag").value("b"))
                .andExpect(jsonPath("$.extHeadData.length()").value(1))
                .andExpect(jsonPath("$.extHeadData.x-tp-foo").value("v"));
        // After the request, the thread's context no longer holds route tag b, so request data
        // does not carry over to the next request.
        assertNull(DayuContextHolder.getContext().getRequestRouteTag());
        // This second request has no "in" parameter, so the controller throws; the answer must
        // carry no strace-info header.
        mockMvc.perform(get("/context")).andExpect(header().doesNotExist("strace-info"));
    }

    @Test
    void bizExceptionAnswers500WithTwoFramesAndRenewsContext() throws Exception {
        // The DayuBizException becomes a 500 with dy-ignore-ex true, the exception message and a
        // stack trace cut to two frames; the route tag is cleared even on this failing path.
        mockMvc.perform(get("/context").header("dy-route-tag", "b"))
                .andExpect(status().isInternalServerError())
                .andExpect(header().string("dy-ignore-ex", "true"))
                .andExpect(jsonPath("$.message").value("empty input"))
                .andExpect(jsonPath("$.stackTrace", hasSize(2)));
        assertNull(DayuContextHolder.getContext().getRequestRouteTag());
    }

    @Test
    void feignCallPassesDayuAndTransparentHeadersOnly() throws Exception {
        // "other" is dropped and X-Tp-Foo goes out lowercased, so exactly two headers reach the
        // template.
        mockMvc.perform(get("/outgoing").header("dy-tid", "t1").header("X-Tp-Foo", "v").header("other", "o"))
                .andExpect(jsonPath("$.dy-tid[0]").value("t1"))
                .andExpect(jsonPath("$.x-tp-foo[0]").value("v"))
                .andExpect(jsonPath("$.length()").value(2));
    }

    @Test
    void consulClientAnswersUnresolvedSubscribedServicesWithoutAgent() {
        // The bean is the dayu client, not the one ConsulAutoConfiguration would otherwise
        // provide.
        assertEquals(DayuConsulClient.class, consulClient.getClass());
        // The unresolved placeholder name is answered with an empty list and no agent call, while
        // the real name "example" goes to the agent on port 1 and fails with ConsulException.
        assertTrue(consulClient.getHealthServices("${dayu.subscribed-services}", true, QueryParams.DEFAULT)
                .getValue().isEmpty());
        assertThrows(ConsulException.class, () -> consulClient.getHealthServices("example", true, QueryParams.DEFAULT));
    }

    @Test
    void ribbonAndDubboUseDayuParts() throws Exception {
        // The Ribbon context built for client "example" takes its IRule from
        // DayuRibbonClientConfiguration.
        assertEquals(RouteTagRoundRule.class, ribbonClients.getInstance("example", IRule.class).getClass());
        assertEquals(DubboProtocol.class, extensionClass(Protocol.class, "dubbo"));
        assertEquals(DebugTagLoadBalance.class, extensionClass(LoadBalance.class, "debugtag"));
        assertEquals(DayuRouterFactory.class, extensionClass(RouterFactory.class, "dayu"));
        // The dayu factory is registered under "spring-cloud", the same extension name the
        // registry test below looks up.
        assertEquals(DayuSpringCloudRegistryFactory.class, extensionClass(RegistryFactory.class, "spring-cloud"));
    }

    @Test
    void springCloudRegistryReachesTheApplicationsDiscoveryClient() {
        // file.cache=false keeps Dubbo from writing a registry cache file; isAvailable goes
        // through the application's discovery client to the missing agent, hence ConsulException.
        Registry registry = ExtensionLoader.getExtensionLoader(RegistryFactory.class).getExtension("spring-cloud")
                .getRegistry(URL.valueOf("spring-cloud://localhost/org.apache.dubbo.registry.RegistryService?file.cache=false"));
        assertThrows(ConsulException.class, registry::isAvailable);
    }

    private static Class<?> extensionClass(Class<?> type, String name) throws Exception {
        // getExtensionClasses is private, so reflection is used to read the name-to-class mapping
        // without creating the extension instance.
        Method getExtensionClasses = ExtensionLoader.class.getDeclaredMethod("getExtensionClasses");
        getExtensionClasses.setAccessible(true);
        return ((Map<String, Class<?>>) getExtensionClasses.invoke(ExtensionLoader.getExtensionLoader(type))).get(name);
    }
}
