/*
 * Turns docker container tags in a service's metadata map into a rewritten copy of a server-like
 * object. resolver returns its input untouched in two cases: when this process is itself
 * configured as a docker container, or when the metadata lacks the docker type, the cluster host
 * or the Feign port. Otherwise it copies the input through CachedBeanCopier and parses the tags
 * into a DayuContainerProperties. The caller's callback then decides which fields of the copy to
 * overwrite.
 */
package com.calnevel.cloud.spring.cloud.container;

import com.calnevel.cloud.common.DayuContainerProperties;
import com.calnevel.cloud.common.DayuContextHolder;
import com.calnevel.cloud.util.CachedBeanCopier;

import java.util.Map;
import java.util.function.BiConsumer;

/**
 * @Description
 * 容器虚拟宿主机(docker)请求地址解析
 *
 *  dy.container.type: docker
 *  dy.container.cluster.host:host
 *  dy.container.fport:4510
 *  dy.container.dport:20231
 *
 */
public class MetadataContainerTagResolver<T> {

    public static final String CONTAINER_TAG_PREFIX_NAME  ="dy.container.";

    public static final String CONTAINER_TYPE_NAME = CONTAINER_TAG_PREFIX_NAME + "type";

    public static final String CONTAINER_CLUSTER_HOST_NAME = CONTAINER_TAG_PREFIX_NAME + "cluster.host";

    public static final String CONTAINER_FEIGN_PORT_NAME = CONTAINER_TAG_PREFIX_NAME + "fport";

    public static final String CONTAINER_DUBBO_PORT_NAME = CONTAINER_TAG_PREFIX_NAME + "dport";

    public static final String CONTAINER_TYPE_DOCKER = "docker";

    public T resolver(Map<String, String> metadata, T currentServer, BiConsumer<T, DayuContainerProperties> initContainerInfo){
        // When the local container type is docker, the metadata is not consulted at all and the
        // server keeps its registered address.
        if(DayuContextHolder.getProperties() != null
                && DayuContextHolder.getProperties().getContainer() != null
                && CONTAINER_TYPE_DOCKER.equals(DayuContextHolder.getProperties().getContainer().getType())){
            return currentServer;
        }
        //未配置或配置不是容器
        if(!metadata.containsKey(CONTAINER_TYPE_NAME)){
            return currentServer;
        }
        //解析类型不支持
        if(!CONTAINER_TYPE_DOCKER.equals(metadata.get(CONTAINER_TYPE_NAME))){
            return currentServer;
        }
        //集群地址不存在
        if(!metadata.containsKey(CONTAINER_CLUSTER_HOST_NAME)){
            return currentServer;
        }
        //服务端口不存在
        if(!metadata.containsKey(CONTAINER_FEIGN_PORT_NAME)){
            return currentServer;
        }
        //对象转换(暂时采用拷贝的方式,用于隔离修改)
        T newServer = CachedBeanCopier.getInstance().copy(currentServer);
        DayuContainerProperties containerProperties = new DayuContainerProperties();
        containerProperties.setClusterHost(metadata.get(CONTAINER_CLUSTER_HOST_NAME));
        // Integer.parseInt throws NumberFormatException on a non-numeric tag: "4510" gives 4510,
        // but "4510a" fails the whole call, and the same holds for the optional dport.
        containerProperties.setFport(Integer.parseInt(metadata.get(CONTAINER_FEIGN_PORT_NAME)));
        // dport is optional (a service without Dubbo has none); when missing it stays UNDEFINED_PORT.
        if(metadata.containsKey(CONTAINER_DUBBO_PORT_NAME)){
            containerProperties.setDport(Integer.parseInt(metadata.get(CONTAINER_DUBBO_PORT_NAME)));
        }

        //初始化新容器对象
        initContainerInfo.accept(newServer, containerProperties);
        return newServer;
    }

}
