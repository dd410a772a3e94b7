/*
 * Checks how RouteTagRoundRule picks a server from a BaseLoadBalancer, using the namespace and
 * request route tag held in DayuContextHolder. When the route tag matches a server's "dy.route"
 * tag, that server is returned. Docker-tagged servers come back as a copy that points at the
 * cluster host and "fport". Without a match, only alive servers in the configured namespace are
 * eligible.
 */
package com.calnevel.cloud.spring.cloud.ribbon.loadbalancer;

import com.alibaba.cloud.nacos.ribbon.NacosServer;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.calnevel.cloud.common.DayuContextHolder;
import com.calnevel.cloud.common.DayuProperties;
import com.ecwid.consul.v1.health.model.HealthService;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.Server;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.consul.discovery.ConsulServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

class RouteTagRoundRuleTest {

    private final RouteTagRoundRule rule = new RouteTagRoundRule();

    private final BaseLoadBalancer lb = new BaseLoadBalancer();

    private final DayuProperties properties = new DayuProperties();

    @BeforeEach
    void setUp() {
        // Registers this test's properties and resets the request context, so a route tag set by
        // one test does not carry into the next.
        DayuContextHolder.setProperties(properties);
        DayuContextHolder.cleanContext();
    }

    /**
     * Tags are "key=value" strings read by the rule, and the zone acts as the server's namespace
     * in these tests.
     */
    static ConsulServer consulServer(int port, String zone, String... tags) {
        HealthService healthService = new HealthService();
        HealthService.Service service = new HealthService.Service();
        service.setAddress("127.0.0.1");
        service.setPort(port);
        service.setTags(Arrays.asList(tags));
        healthService.setService(service);
        healthService.setNode(new HealthService.Node());
        healthService.setChecks(Collections.emptyList());
        ConsulServer server = new ConsulServer(healthService);
        server.setZone(zone);
        return server;
    }

    @Test
    void routeTagWinsAndDockerServerIsRewrittenOnACopy() {
        ConsulServer a = consulServer(8001, "ns1", "dy.route=a");
        // b has both fport 9002 and dport 20002, and the expected address below uses fport, so the
        // result is cluster.local:9002.
        ConsulServer b = consulServer(8002, "ns2", "dy.route=b", "dy.container.type=docker",
                "dy.container.cluster.host=cluster.local", "dy.container.fport=9002", "dy.container.dport=20002");
        ConsulServer c = consulServer(8003, "ns2", "dy.route=c", "dy.container.type=docker",
                "dy.container.cluster.host=cluster.local", "dy.container.fport=9003");
        lb.addServers(Arrays.asList(a, b, c));
        properties.setNamespace("ns2");
        DayuContextHolder.getContext().setRequestRouteTag("b");

        Server chosen = rule.choose(lb, null);

        assertNotSame(b, chosen);
        assertEquals(ConsulServer.class, chosen.getClass());
        assertEquals("cluster.local:9002", chosen.getHostPort());
        assertEquals("127.0.0.1:8002", b.getHostPort());
        assertEquals("b", ((ConsulServer) chosen).getMetadata().get("dy.route"));

        // c has no dport tag but still resolves to its fport, 9003.
        DayuContextHolder.getContext().setRequestRouteTag("c");
        assertEquals("cluster.local:9003", rule.choose(lb, null).getHostPort());
    }

    @Test
    void withoutMatchingRouteTagOnlyOwnNamespaceAndAliveServersAreChosen() {
        properties.setNamespace("ns1");
        ConsulServer other = consulServer(8001, "ns2", "dy.route=a");
        ConsulServer down = consulServer(8002, "ns1");
        // Zone "s1" is a suffix of "ns1" but must not count as the same namespace.
        ConsulServer suffix = consulServer(8004, "s1");
        Instance instance = new Instance();
        instance.setIp("127.0.0.1");
        instance.setPort(8003);
        // The Nacos server declares several namespaces as a comma list, and ns1 is among them.
        instance.setMetadata(Collections.singletonMap("dy.namespace", "ns0,ns1"));
        NacosServer own = new NacosServer(instance);
        lb.addServers(Arrays.asList(other, down, own, suffix));
        down.setAlive(false);
        // Tag "c" matches no server, so namespace and liveness filtering decide.
        DayuContextHolder.getContext().setRequestRouteTag("c");

        // Ten repeated picks show the round never lands on the excluded servers.
        for (int i = 0; i < 10; i++) {
            assertSame(own, rule.choose(lb, null));
        }
    }
}
