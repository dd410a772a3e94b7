/*
 * Wires the library into a Spring Boot application. The constructor stores the bound dayu.*
 * properties in the static DayuContextHolder, so code outside Spring can read them. The bean
 * methods register the Feign aspect, the exception advice, the trace filter and a Feign
 * interceptor that forwards headers. Every Ribbon client defaults to
 * DayuRibbonClientConfiguration. When Consul is enabled, a nested configuration supplies
 * DayuConsulClient as the ConsulClient bean. The class is ordered before ConsulAutoConfiguration,
 * so this client is in place when that configuration is processed.
 */
package com.calnevel.cloud.spring;

import com.calnevel.cloud.common.DayuContextHolder;
import com.calnevel.cloud.common.DayuProperties;
import com.calnevel.cloud.spring.cloud.consul.DayuConsulClient;
import com.calnevel.cloud.spring.cloud.hystrix.DayuFeignRequestInterceptor;
import com.calnevel.cloud.spring.cloud.hystrix.DayuRequestInterceptorFilter;
import com.calnevel.cloud.spring.cloud.hystrix.DayuRequestInterceptorFilterImpl;
import com.calnevel.cloud.spring.cloud.hystrix.FeignRequestAspect;
import com.calnevel.cloud.spring.cloud.ribbon.loadbalancer.DayuRibbonClientConfiguration;
import com.calnevel.cloud.spring.mvc.IgnoreExceptionAdvance;
import com.calnevel.cloud.spring.mvc.TraceInterceptorFilter;
import com.ecwid.consul.transport.TLSConfig;
import com.ecwid.consul.v1.ConsulClient;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.consul.ConditionalOnConsulEnabled;
import org.springframework.cloud.consul.ConsulAutoConfiguration;
import org.springframework.cloud.consul.ConsulProperties;
import org.springframework.cloud.netflix.ribbon.RibbonClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Binds dayu.* and registers the web, Feign, Ribbon and Consul parts with the application.
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(DayuProperties.class)
@AutoConfigureBefore(ConsulAutoConfiguration.class)
@RibbonClients(defaultConfiguration = DayuRibbonClientConfiguration.class)
public class DayuAutoConfiguration {

    /**
     * The holder is set only when this configuration is instantiated; code that calls
     * DayuContextHolder.getProperties() earlier does not see these values.
     */
    public DayuAutoConfiguration(DayuProperties properties) {
        DayuContextHolder.setProperties(properties);
    }

    @Bean
    public FeignRequestAspect feignRequestAspect() {
        return new FeignRequestAspect();
    }

    @Bean
    public IgnoreExceptionAdvance ignoreExceptionAdvance() {
        return new IgnoreExceptionAdvance();
    }

    @Bean
    public TraceInterceptorFilter traceInterceptorFilter() {
        return new TraceInterceptorFilter();
    }

    /**
     * An application may declare its own DayuRequestInterceptorFilter; this default is registered
     * only when none exists, and the Feign interceptor below receives whichever one is present.
     */
    @Bean
    @ConditionalOnMissingBean
    public DayuRequestInterceptorFilter dayuRequestInterceptorFilter() {
        return new DayuRequestInterceptorFilterImpl();
    }

    @Bean
    public DayuFeignRequestInterceptor dayuFeignRequestInterceptor(DayuRequestInterceptorFilter filter) {
        return new DayuFeignRequestInterceptor(filter);
    }

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnConsulEnabled
    static class DayuConsulClientConfiguration {

        @Bean
        public ConsulClient consulClient(ConsulProperties consulProperties) {
            String agentHost = StringUtils.isEmpty(consulProperties.getScheme()) ? consulProperties.getHost()
                    : consulProperties.getScheme() + "://" + consulProperties.getHost();
            // Without TLS settings the two-argument constructor is used; otherwise the five store
            // and certificate settings are copied into the Consul library's own TLSConfig.
            ConsulProperties.TLSConfig tls = consulProperties.getTls();
            if (tls == null) {
                return new DayuConsulClient(agentHost, consulProperties.getPort());
            }
            return new DayuConsulClient(agentHost, consulProperties.getPort(), new TLSConfig(tls.getKeyStoreInstanceType(),
                    tls.getCertificatePath(), tls.getCertificatePassword(), tls.getKeyStorePath(), tls.getKeyStorePassword()));
        }
    }
}
