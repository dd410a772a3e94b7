/*
 * Subscribes Dubbo consumers through Spring Cloud discovery as the parent does, but wraps both the
 * instance lookup and the listener. While the parent looks up a service's instances, each instance
 * found is recorded in a list. Each URL later passed to the listener is matched against that list
 * by host and Dubbo protocol port. The first instance that matches contributes its dy.* and
 * gray-group metadata as URL parameters; a URL with no match passes through unchanged.
 */
package com.calnevel.cloud.spring.cloud.dubbo.registry;

import com.alibaba.cloud.dubbo.metadata.repository.DubboServiceMetadataRepository;
import com.alibaba.cloud.dubbo.registry.SpringCloudRegistry;
import com.alibaba.cloud.dubbo.service.DubboGenericServiceFactory;
import com.alibaba.cloud.dubbo.service.DubboMetadataServiceProxy;
import com.alibaba.cloud.dubbo.util.JSONUtils;
import com.calnevel.cloud.common.DayuProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.registry.NotifyListener;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The spring-cloud registry that DayuSpringCloudRegistryFactory serves. The parent gives every
 * instance of a service the URL parameters of one of them; here each URL also carries the dayu tags
 * (dy.*, grayGroup) of its own service instance, which DayuRouter and DubboProtocol read.
 */
public class DayuSpringCloudRegistry extends SpringCloudRegistry {

    /**
     * Gives the Dubbo protocol port each service instance advertises, which is the only thing that
     * separates instances sharing one host.
     */
    private final DubboServiceMetadataRepository dubboServiceMetadataRepository;

    public DayuSpringCloudRegistry(URL url, DiscoveryClient discoveryClient,
                                   DubboServiceMetadataRepository dubboServiceMetadataRepository,
                                   DubboMetadataServiceProxy dubboMetadataConfigServiceProxy,
                                   JSONUtils jsonUtils, DubboGenericServiceFactory dubboGenericServiceFactory,
                                   ConfigurableApplicationContext applicationContext) {
        super(url, discoveryClient, dubboServiceMetadataRepository, dubboMetadataConfigServiceProxy, jsonUtils,
            dubboGenericServiceFactory, applicationContext);
        this.dubboServiceMetadataRepository = dubboServiceMetadataRepository;
    }

    @Override
    protected void subscribeDubboServiceURL(URL url, NotifyListener listener, String serviceName,
                                            Function<String, Collection<ServiceInstance>> serviceInstancesFunction) {
        // One list per subscription call; every call of the lookup function below appends to it
        // and nothing is ever removed, so repeated lookups can add the same instance twice, and
        // the first match still wins.
        List<ServiceInstance> serviceInstances = new ArrayList<>();
        // Tags are added only for instances the lookup has already recorded by the time notify
        // runs; the original listener receives the rewritten list in the same order.
        super.subscribeDubboServiceURL(url, urls -> listener.notify(urls.stream()
                .map(subscribedURL -> withInstanceTags(subscribedURL, serviceInstances))
                .collect(Collectors.toList())), serviceName, name -> {
                Collection<ServiceInstance> found = serviceInstancesFunction.apply(name);
                serviceInstances.addAll(found);
                return found;
            });
    }

    private URL withInstanceTags(URL subscribedURL, List<ServiceInstance> serviceInstances) {
        for (ServiceInstance serviceInstance : serviceInstances) {
            if (subscribedURL.getHost().equals(serviceInstance.getHost()) && Integer.valueOf(subscribedURL.getPort())
                    .equals(dubboServiceMetadataRepository.getDubboProtocolPort(serviceInstance, subscribedURL.getProtocol()))) {
                Map<String, String> tags = new HashMap<>();
                serviceInstance.getMetadata().forEach((key, value) -> {
                    // Only keys starting with "dy." and the gray-group key are copied; other
                    // metadata, such as "zone", is left off the URL.
                    if (key.startsWith("dy.") || DayuProperties.RE_GRAY_GROUP.equals(key)) {
                        tags.put(key, value);
                    }
                });
                // addParameters returns a new URL, so the URL the parent built is not changed.
                return subscribedURL.addParameters(tags);
            }
        }
        return subscribedURL;
    }
}
