package com.calnevel.cloud.spring.cloud.ribbon.loadbalancer;

import com.netflix.loadbalancer.IRule;

import org.springframework.context.annotation.Bean;

/**
 * Default configuration of every Ribbon client: servers are chosen by RouteTagRoundRule.
 */
public class DayuRibbonClientConfiguration {

    /**
     * Each Ribbon client's own context gets a separate rule instance.
     */
    @Bean
    public IRule ribbonRule() {
        return new RouteTagRoundRule();
    }
}
