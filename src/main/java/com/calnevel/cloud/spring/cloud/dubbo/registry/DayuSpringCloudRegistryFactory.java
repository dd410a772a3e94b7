/*
 * Subclasses the Spring Cloud Dubbo registry factory so that each requested registry is a
 * DayuSpringCloudRegistry. It gets its collaborators from a static application context set from
 * outside before use. getRegistry first calls init, which copies five beans from that context into
 * instance fields, and then passes those fields plus the context to the new registry.
 */
package com.calnevel.cloud.spring.cloud.dubbo.registry;

import com.alibaba.cloud.dubbo.metadata.repository.DubboServiceMetadataRepository;
import com.alibaba.cloud.dubbo.registry.SpringCloudRegistryFactory;
import com.alibaba.cloud.dubbo.service.DubboGenericServiceFactory;
import com.alibaba.cloud.dubbo.service.DubboMetadataServiceProxy;
import com.alibaba.cloud.dubbo.util.JSONUtils;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.registry.Registry;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.ConfigurableApplicationContext;

public class DayuSpringCloudRegistryFactory extends SpringCloudRegistryFactory {
    public static String PROTOCOL = "spring-cloud";
    public static String ADDRESS = "localhost";
    private static String SERVICES_LOOKUP_SCHEDULER_THREAD_NAME_PREFIX = System.getProperty(
        "dubbo.services.lookup" + ".scheduler" + ".thread.name.prefix ", "dubbo-services-lookup-");
    /**
     * Shared by every instance and null until setApplicationContext is called; init reads it on
     * each getRegistry call.
     */
    private static ConfigurableApplicationContext applicationContext;
    private DiscoveryClient discoveryClient;
    private DubboServiceMetadataRepository dubboServiceMetadataRepository;
    private DubboMetadataServiceProxy dubboMetadataConfigServiceProxy;
    private JSONUtils jsonUtils;
    private DubboGenericServiceFactory dubboGenericServiceFactory;

    private volatile boolean initialized = false;

    public static void setApplicationContext(ConfigurableApplicationContext applicationContext) {
        DayuSpringCloudRegistryFactory.applicationContext = applicationContext;
    }

    protected void init() {
        // When no context has been set, nothing is fetched and the registry is built with null
        // collaborators. getBean by type throws if a bean is missing or ambiguous, which would
        // fail getRegistry.
        if (!this.initialized && applicationContext!=null) {
            this.discoveryClient = applicationContext.getBean(DiscoveryClient.class);
            this.dubboServiceMetadataRepository = applicationContext.getBean(DubboServiceMetadataRepository.class);
            this.dubboMetadataConfigServiceProxy = applicationContext.getBean(DubboMetadataServiceProxy.class);
            this.jsonUtils = applicationContext.getBean(JSONUtils.class);
            this.dubboGenericServiceFactory = applicationContext.getBean(DubboGenericServiceFactory.class);
        }
    }

    @Override
    public Registry getRegistry(URL url) {
        this.init();
        // A new registry object is built on every call, and all of them share the same
        // collaborator instances.
        return new DayuSpringCloudRegistry(url, this.discoveryClient, this.dubboServiceMetadataRepository,
            this.dubboMetadataConfigServiceProxy, this.jsonUtils, this.dubboGenericServiceFactory, applicationContext);
    }
}
