/*
 * Dubbo load balancer that prefers invokers whose host matches a regex listed in the
 * loadbalance.dev system property, and otherwise picks at random. Patterns are tried in listed
 * order and, for each pattern, invokers in list order, so the first pattern with any matching host
 * decides.
 */
package com.calnevel.cloud.spring.cloud.dubbo.loadbalancer;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.cluster.loadbalance.AbstractLoadBalance;
import org.apache.dubbo.rpc.cluster.loadbalance.RandomLoadBalance;

/**
 * 灰度路由控制
 * 可进行服务优先级调用
 */
public class DebugTagLoadBalance extends AbstractLoadBalance {

    private AbstractLoadBalance baseLoadBalance = new RandomLoadBalance();

    @Override
    protected <T> Invoker<T> doSelect(List<Invoker<T>> invokers, URL url, Invocation invocation) {
        String config = System.getProperty("loadbalance.dev");
        if(StringUtils.isBlank(config)){
            //默认负载被依赖服务
            return baseLoadBalance.select(invokers,url,invocation);
        }
        //标识截取
        String [] patterns = config.split(",");
        if(!ArrayUtils.isEmpty(patterns)){
            for(String pattern : patterns){
                for(Invoker<T> invoker : invokers){
                    if(invoker.getUrl().getHost().matches(pattern)){
                        return invoker;
                    }
                }
            }
        }
        return baseLoadBalance.select(invokers,url,invocation);
    }
}
