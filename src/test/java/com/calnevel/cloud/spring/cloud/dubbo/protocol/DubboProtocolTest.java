/*
 * Checks that the dayu "dubbo" protocol sets a provider's address from its container tags. With
 * type docker and a dport, the invoker points at the cluster host and that port instead of the
 * URL's address. Without a dport, the original address is kept.
 */
package com.calnevel.cloud.spring.cloud.dubbo.protocol;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.extension.ExtensionLoader;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Protocol;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DubboProtocolTest {

    interface DemoService {
    }

    @Test
    void dockerProviderIsReferredAtClusterHostAndDport() {
        Protocol protocol = ExtensionLoader.getExtensionLoader(Protocol.class).getExtension("dubbo");
        // lazy=true defers connecting, so refer succeeds though c.container:1 is never contacted;
        // fport 8083 plays no part in the resulting address.
        URL url = URL.valueOf("dubbo://c.container:1/" + DemoService.class.getName() + "?lazy=true"
                + "&dy.container.type=docker&dy.container.cluster.host=cluster.host&dy.container.fport=8083&dy.container.dport=20883");

        Invoker<DemoService> invoker = protocol.refer(DemoService.class, url);

        assertEquals("cluster.host:20883", invoker.getUrl().getAddress());
        // Each invoker is destroyed so its resources are released before the next refer.
        invoker.destroy();

        invoker = protocol.refer(DemoService.class, url.removeParameter("dy.container.dport"));
        assertEquals("c.container:1", invoker.getUrl().getAddress());
        invoker.destroy();
    }
}
