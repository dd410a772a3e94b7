/*
 * Checks DayuRouter, obtained through DayuRouterFactory, with namespace ns1. Tag b selects only b.
 * Tag c matches only the ns2 invoker, which the namespace filter has already removed, so the
 * router falls back to both ns1 invokers. Once the namespace is the unresolved placeholder, no
 * invoker is filtered out, and the unmatched tag d returns all three.
 */
package com.calnevel.cloud.spring.cloud.dubbo.router;

import com.calnevel.cloud.common.DayuContextHolder;
import com.calnevel.cloud.common.DayuProperties;

import java.util.Arrays;
import java.util.List;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.cluster.Router;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class DayuRouterTest {

    /**
     * Shared with DebugTagLoadBalanceTest: a mock whose only stubbed behaviour is getUrl, which is
     * all the router and load balance read.
     */
    @SuppressWarnings("unchecked")
    public static Invoker<Object> invoker(String url) {
        Invoker<Object> invoker = mock(Invoker.class);
        when(invoker.getUrl()).thenReturn(URL.valueOf(url));
        return invoker;
    }

    @Test
    void routesByRouteTagElseByNamespaceUnlessNamespaceUnresolved() {
        DayuProperties properties = new DayuProperties();
        properties.setNamespace("ns1");
        // The properties object sits in a static holder, and the later setNamespace changes that
        // same object, so the router sees the new value on its next route call.
        DayuContextHolder.setProperties(properties);
        Invoker<Object> a = invoker("dubbo://host-a:20880/demo.Service?dy.route=a&dy.namespace=ns1");
        Invoker<Object> b = invoker("dubbo://host-a:20880/demo.Service?dy.route=b&dy.namespace=ns1");
        Invoker<Object> other = invoker("dubbo://host-a:20880/demo.Service?dy.route=c&dy.namespace=ns2");
        List<Invoker<Object>> invokers = Arrays.asList(a, b, other);
        URL consumer = URL.valueOf("consumer://127.0.0.1/demo.Service");
        Router router = new DayuRouterFactory().getRouter(consumer);

        DayuContextHolder.getContext().setRequestRouteTag("b");
        // A null invocation is enough because DayuRouter never reads it.
        assertEquals(Arrays.asList(b), router.route(invokers, consumer, null));

        DayuContextHolder.getContext().setRequestRouteTag("c");
        assertEquals(Arrays.asList(a, b), router.route(invokers, consumer, null));

        // A namespace left as its own placeholder turns off namespace filtering, so the ns2
        // invoker is kept.
        properties.setNamespace("${dayu.namespace}");
        DayuContextHolder.getContext().setRequestRouteTag("d");
        assertEquals(invokers, router.route(invokers, consumer, null));
    }
}
