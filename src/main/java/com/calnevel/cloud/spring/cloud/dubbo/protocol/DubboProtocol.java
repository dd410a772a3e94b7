/*
 * Rewrites the host and port of a referenced Dubbo service from container tags carried in its URL
 * parameters, before the standard Dubbo protocol binds to it. The URL's host and port are wrapped
 * in a DayuContainerProperties and passed through MetadataContainerTagResolver. The result is used
 * to build the URL handed to the superclass.
 */
package com.calnevel.cloud.spring.cloud.dubbo.protocol;

import com.calnevel.cloud.common.DayuContainerProperties;
import com.calnevel.cloud.spring.cloud.container.MetadataContainerTagResolver;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Protocol;
import org.apache.dubbo.rpc.RpcException;

public class DubboProtocol extends org.apache.dubbo.rpc.protocol.dubbo.DubboProtocol implements Protocol {

    private MetadataContainerTagResolver<DayuContainerProperties> metadataContainerTagResolver = new MetadataContainerTagResolver<>();

    @Override
    public <T> Invoker<T> protocolBindingRefer(Class<T> serviceType, URL url) throws RpcException {

        String path = url.getPath();
        String host = url.getHost();
        int port = url.getPort();
        logger.info("old url host& port" +host +":" + port);

        DayuContainerProperties resolverProperties = new DayuContainerProperties();
        resolverProperties.setClusterHost(host);
        resolverProperties.setDport(port);
        // The resolver reads container keys from the URL parameters; without them, or without a
        // dport, host and port stay as parsed from the URL.
        resolverProperties = metadataContainerTagResolver.resolver(url.getParameters(), resolverProperties, (newProperties, prop) -> {
            if (prop.getDport() != DayuContainerProperties.UNDEFINED_PORT) {
                newProperties.setClusterHost(prop.getClusterHost());
                newProperties.setDport(prop.getDport());
            }
        });

        host = resolverProperties.getClusterHost();
        port = resolverProperties.getDport();
        url.setHost(host);
        url.setPort(port);

        // The new URL keeps the protocol, path and parameters of the old one, but only the
        // resolved host and port.
        URL newUrl = new URL(url.getProtocol(), host,
                port, path, url.getParameters());
        logger.info("new url host& port" +host +":" + port);
        return super.protocolBindingRefer(serviceType, newUrl);
    }



}
