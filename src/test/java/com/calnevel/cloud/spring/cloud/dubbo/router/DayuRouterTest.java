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

class DayuRouterTest {

    @SuppressWarnings("unchecked")
    static Invoker<Object> invoker(String parameters) {
        Invoker<Object> invoker = mock(Invoker.class);
        when(invoker.getUrl()).thenReturn(URL.valueOf("dubbo://127.0.0.1:20880/demo.Service?" + parameters));
        return invoker;
    }

    @Test
    void routesByRouteTagElseByNamespace() {
        DayuProperties properties = new DayuProperties();
        properties.setNamespace("ns1");
        DayuContextHolder.setProperties(properties);
        Invoker<Object> a = invoker("dy.route=a&dy.namespace=ns1");
        Invoker<Object> b = invoker("dy.route=b&dy.namespace=ns1");
        Invoker<Object> other = invoker("dy.route=c&dy.namespace=ns2");
        List<Invoker<Object>> invokers = Arrays.asList(a, b, other);
        URL consumer = URL.valueOf("consumer://127.0.0.1/demo.Service");
        Router router = new DayuRouterFactory().getRouter(consumer);

        DayuContextHolder.getContext().setRequestRouteTag("b");
        assertEquals(Arrays.asList(b), router.route(invokers, consumer, null));

        DayuContextHolder.getContext().setRequestRouteTag("c");
        assertEquals(Arrays.asList(a, b), router.route(invokers, consumer, null));
    }
}
