/*
 * Checks the "debugtag" Dubbo load balance against the loadbalance.dev system property. The
 * property holds a comma-separated list of patterns, tried in order against invoker hosts; the
 * first pattern that matches an invoker decides the choice. With no match, the choice varies
 * between invokers. The property is cleared after each test so it does not leak into other tests
 * in the same JVM.
 */
package com.calnevel.cloud.spring.cloud.dubbo.loadbalancer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.extension.ExtensionLoader;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcInvocation;
import org.apache.dubbo.rpc.cluster.LoadBalance;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.calnevel.cloud.spring.cloud.dubbo.router.DayuRouterTest.invoker;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class DebugTagLoadBalanceTest {

    private final LoadBalance loadBalance = ExtensionLoader.getExtensionLoader(LoadBalance.class).getExtension("debugtag");

    private final Invoker<Object> a = invoker("dubbo://host-a:20880/demo.Service");

    private final Invoker<Object> b = invoker("dubbo://host-b:20880/demo.Service");

    private final List<Invoker<Object>> invokers = Arrays.asList(a, b);

    private final URL consumer = URL.valueOf("consumer://host-c/demo.Service");

    /**
     * An invocation of method "port" with no arguments, enough for select to run.
     */
    private final RpcInvocation invocation = new RpcInvocation("port", "demo.Service", new Class<?>[0], new Object[0]);

    @AfterEach
    void clearProperty() {
        System.clearProperty("loadbalance.dev");
    }

    @Test
    void firstMatchingPatternChoosesItsInvoker() {
        // "nohost" matches neither invoker, "host-b" matches b, and "host-.*" would match both but
        // is never reached; ten repeats show the result is fixed, not random.
        System.setProperty("loadbalance.dev", "nohost,host-b,host-.*");
        for (int i = 0; i < 10; i++) {
            assertSame(b, loadBalance.select(invokers, consumer, invocation));
        }
    }

    @Test
    void withoutMatchingPatternTheChoiceIsRandom() {
        // With only a non-matching pattern, 100 selections must reach both a and b; at an equal
        // chance for each, missing one would have probability 2 to the power -99.
        System.setProperty("loadbalance.dev", "nohost");
        Set<Invoker<Object>> chosen = new HashSet<>();
        for (int i = 0; i < 100; i++) {
            chosen.add(loadBalance.select(invokers, consumer, invocation));
        }
        assertEquals(2, chosen.size());
    }
}
