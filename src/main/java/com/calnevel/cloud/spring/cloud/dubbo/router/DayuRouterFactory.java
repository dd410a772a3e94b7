/*
 * Dubbo router factory, activated with order 101, that builds a DayuRouter for a URL; the
 * cacheable base class reuses one router per service key.
 */
package com.calnevel.cloud.spring.cloud.dubbo.router;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.cluster.CacheableRouterFactory;
import org.apache.dubbo.rpc.cluster.Router;

@Activate(order = 101)
public class DayuRouterFactory extends CacheableRouterFactory {

    public static final String NAME = "dayu";

    @Override
    protected Router createRouter(URL url) {
        return new DayuRouter<>(url);
    }
}
