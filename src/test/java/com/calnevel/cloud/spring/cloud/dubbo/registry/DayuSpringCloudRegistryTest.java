/*
 * Runs DayuSpringCloudRegistry against mocks. Discovery returns two "example" instances on the
 * same host, with Dubbo ports 20881 and 20882 and routes a and b, and the metadata service exports
 * a single URL. The parent turns that URL into one per instance. The test checks that each copy
 * carries its own instance's dy.route and that non-dy metadata such as "zone" is not copied.
 */
package com.calnevel.cloud.spring.cloud.dubbo.registry;

import com.alibaba.cloud.dubbo.metadata.repository.DubboServiceMetadataRepository;
import com.alibaba.cloud.dubbo.service.DubboMetadataService;
import com.alibaba.cloud.dubbo.service.DubboMetadataServiceProxy;
import com.alibaba.cloud.dubbo.util.JSONUtils;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.dubbo.common.URL;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class DayuSpringCloudRegistryTest {

    /**
     * Both instances share host "host" and port 8080, so only the Dubbo port in metadata tells
     * them apart when URLs are matched.
     */
    static ServiceInstance instance(String route, String dubboPort) {
        return new DefaultServiceInstance(route, "example", "host", 8080, false,
                ImmutableMap.of("dy.route", route, "zone", "z", "dubbo.protocols.dubbo.port", dubboPort));
    }

    @Test
    void eachProviderUrlCarriesTheTagsOfItsOwnInstance() {
        DiscoveryClient discoveryClient = mock(DiscoveryClient.class);
        DubboServiceMetadataRepository repository = mock(DubboServiceMetadataRepository.class);
        DubboMetadataServiceProxy metadataServiceProxy = mock(DubboMetadataServiceProxy.class);
        DubboMetadataService metadataService = mock(DubboMetadataService.class);
        when(repository.getSubscribedServices()).thenReturn(Collections.singleton("example"));
        when(discoveryClient.getInstances("example")).thenReturn(Arrays.asList(instance("a", "20881"), instance("b", "20882")));
        // The stub reads the port from each instance's metadata, which is what the registry
        // compares with the URL's port.
        when(repository.getDubboProtocolPort(any(), eq("dubbo"))).thenAnswer(invocation ->
                Integer.valueOf(((ServiceInstance) invocation.getArgument(0)).getMetadata().get("dubbo.protocols.dubbo.port")));
        when(metadataServiceProxy.getProxy("example")).thenReturn(metadataService);
        // The exported URL carries dy.route=a and host other:20881. The expected addresses show
        // that host and port are replaced per instance, and the second copy's route becomes b, so
        // the instance's tag wins over the exported one.
        when(metadataService.getExportedURLs("demo.Service", null, null))
                .thenReturn("[\"dubbo://other:20881/demo.Service?dy.route=a&interface=demo.Service\"]");
        // The generic service factory is null, and file.cache=false avoids a registry cache file.
        DayuSpringCloudRegistry registry = new DayuSpringCloudRegistry(URL.valueOf("spring-cloud://localhost?file.cache=false"),
                discoveryClient, repository, metadataServiceProxy, new JSONUtils(), null, mock(ConfigurableApplicationContext.class));
        List<String> notified = new ArrayList<>();

        registry.subscribe(URL.valueOf("consumer://host/demo.Service?interface=demo.Service&check=false"),
                urls -> urls.forEach(url -> notified.add(url.getAddress() + " " + url.getParameter("dy.route") + " " + url.getParameter("zone"))));

        // Order follows the instances from discovery; "zone" is null on both because only dy.*
        // keys are copied.
        assertEquals(Arrays.asList("host:20881 a null", "host:20882 b null"), notified);
    }
}
