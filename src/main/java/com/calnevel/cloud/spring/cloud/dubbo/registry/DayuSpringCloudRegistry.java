package com.calnevel.cloud.spring.cloud.dubbo.registry;

import com.alibaba.cloud.dubbo.metadata.repository.DubboServiceMetadataRepository;
import com.alibaba.cloud.dubbo.registry.SpringCloudRegistry;
import com.alibaba.cloud.dubbo.service.DubboGenericServiceFactory;
import com.alibaba.cloud.dubbo.service.DubboMetadataServiceProxy;
import com.alibaba.cloud.dubbo.util.JSONUtils;

import org.apache.dubbo.common.URL;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The spring-cloud registry that DayuSpringCloudRegistryFactory serves.
 */
public class DayuSpringCloudRegistry extends SpringCloudRegistry {

    public DayuSpringCloudRegistry(URL url, DiscoveryClient discoveryClient,
                                   DubboServiceMetadataRepository dubboServiceMetadataRepository,
                                   DubboMetadataServiceProxy dubboMetadataConfigServiceProxy,
                                   JSONUtils jsonUtils, DubboGenericServiceFactory dubboGenericServiceFactory,
                                   ConfigurableApplicationContext applicationContext) {
        super(url, discoveryClient, dubboServiceMetadataRepository, dubboMetadataConfigServiceProxy, jsonUtils,
            dubboGenericServiceFactory, applicationContext);
    }
}
