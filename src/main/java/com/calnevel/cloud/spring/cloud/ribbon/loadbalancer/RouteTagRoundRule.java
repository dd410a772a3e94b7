/*
 * Ribbon rule that chooses a server in two passes. The first pass looks for a server whose route
 * tag equals the request's route tag; if none is found, the second takes any server allowed by the
 * namespace and gray-group filters. Both passes share getServerWithBaseFilterAndExtFilter, which
 * starts at a random index and visits each entry of the load balancer's server list once. It drops
 * servers rejected by an optional extra filter, the namespace filter or the gray-group filter, and
 * returns the first one that is alive and ready. Each pass has its own Random. The winner then
 * goes through the container resolver, which may return a copy pointing at a docker cluster host
 * and Feign port.
 */
package com.calnevel.cloud.spring.cloud.ribbon.loadbalancer;

import com.alibaba.cloud.nacos.ribbon.NacosServer;
import com.calnevel.cloud.common.DayuContextHolder;
import com.calnevel.cloud.common.DayuProperties;
import com.calnevel.cloud.spring.cloud.container.MetadataContainerTagResolver;
import com.google.common.collect.Maps;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.RoundRobinRule;
import com.netflix.loadbalancer.Server;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.consul.discovery.ConsulServer;

/**
 * Only choose is replaced, and it never uses the base class's round-robin counter;
 * initWithNiwsConfig just delegates.
 */
public class RouteTagRoundRule extends RoundRobinRule {

    /**
     * log
     */
    private static final Logger log = LoggerFactory.getLogger(RouteTagRoundRule.class);

    private MetadataContainerTagResolver<Server> metadataContainerTagResolver = new MetadataContainerTagResolver<>();

    public RouteTagRoundRule() {
        super();
    }

    @Override
    public void initWithNiwsConfig(IClientConfig clientConfig) {
        super.initWithNiwsConfig(clientConfig);
    }

    /**
     * 用于同注册契约(dy.namespace)隔离
     */
    private Random random = new Random();

    /**
     * 用于同路由契约(dy.route)隔离
     */
    private Random routeRandom = new Random();

    /**
     * 服务选择
     *
     * @param lb  lb
     * @param key key
     * @return server
     */
    public Server choose(ILoadBalancer lb, Object key) {
        // The route pass runs first and yields null when no tag is set, the server list is empty
        // or no tagged server passes; the namespace pass then runs.
        Server server = chooseRouteTagServer(lb, key);
        if (server == null) {
            //未找到同路由调用目标服务器
            server = getServerWithNamespaceFilter(lb);
        }
        if (server == null) {
            //依旧未找到可调用服务啊
            log.warn("server is null,choose target server fail,");
            return null;
        }
        // Docker rewriting happens after filtering, so metadata and liveness are judged on the
        // registered server, not on the copy.
        server = serverDockerResolve(server);
        if (log.isDebugEnabled()) {
            log.debug("choose server is " + server.toString());
        }
        return server;
    }

    /**
     * 从路由契约中查找服务
     * 路由契约过滤策略:
     * 存在路由契约，基于路由调用同路由target服务。
     *
     * @param lb
     * @param key
     * @return
     */
    private Server chooseRouteTagServer(ILoadBalancer lb, Object key) {
        String requestRouteTag = requestRouteTag();
        if (requestRouteTag == null || lb == null || lb.getAllServers().isEmpty()) {
            return null;
        }
        //灰度组过滤
        return getServerWithRequestRouteTag(lb, requestRouteTag);
    }

    /**
     * Precedence is the context request tag, then the configured route, then the configured debug
     * value, with blank values falling through. For example, an empty context tag, an unset route
     * and debug "v2" give "v2". Without properties, the context value is returned as is.
     */
    public static String requestRouteTag() {
        String requestRouteTag = DayuContextHolder.getContext().getRequestRouteTag();
        if (StringUtils.isBlank(requestRouteTag) && DayuContextHolder.getProperties() != null) {
            requestRouteTag = DayuContextHolder.getProperties().getRoute();
            if (StringUtils.isBlank(requestRouteTag)) {
                requestRouteTag = DayuContextHolder.getProperties().getDebug();
            }
        }
        return requestRouteTag;
    }

    /**
     * 核心调用,服务过滤
     *
     * @param lb
     * @param random
     * @param extFilter
     * @param noAvailableWarn
     * @return
     */
    private Server getServerWithBaseFilterAndExtFilter(ILoadBalancer lb, Random random, Function<Server, Boolean> extFilter,
                                                       boolean noAvailableWarn) {
        if (lb == null) {
            log.warn("no load balancer");
            return null;
        }
        Server server = null;
        int count = 0;
        // This value is used here only in log messages; the filters read the namespace again
        // themselves.
        String namespace = DayuContextHolder.getProperties().getNamespace();

        List<Server> reachableServers = lb.getReachableServers();
        List<Server> allServers = lb.getAllServers();
        int serverCount = allServers.size();
        // Returns null when nothing is reachable, even though the loop walks all servers and not
        // only the reachable ones.
        if (!isHaveUpServer(lb, reachableServers, allServers)) {
            return null;
        }

        // Example: with 3 servers, a draw of 1 visits indexes 2, 0, 1, because getModulo adds one
        // before wrapping; count caps the walk at one try per server.
        int serverIndex = random.nextInt(serverCount);
        while (count++ < serverCount) {
            server = allServers.get(getModulo(serverIndex, serverCount));
            serverIndex++;
            if (server == null) {
                Thread.yield();
                continue;
            }
            // The extra filter runs before the namespace and gray-group checks, so a route-tag
            // mismatch is skipped without any namespace logging.
            if (extFilter != null && !extFilter.apply(server)) {
                continue;
            }
            Map<String, String> metadata = getServerMetadata(server);

            //注册命名空间过滤器：注册命名空间不为空,情况
            //服务端不存在命名空间,忽略(兼容未开启注册命名空间服务)
            //请求服务可调用服务列表中不存在同命名空间服务,忽略(兼容有命名空间发布服务)
            //请求服务可调用服务列表存在同命名空间服务则可调用
            String serverNamespace = metadata.get(DayuProperties.RE_NAMESPACE);
            if (namespaceFilter(serverNamespace)) {
                if (log.isDebugEnabled()) {
                    log.debug("server filter by namespace:" + server.toString() + " namespace is:" + serverNamespace + " self namespace is " + namespace);
                }
                continue;
            }

            String serverGrayGroup = metadata.get(DayuProperties.RE_GRAY_GROUP);
            // A server inside the namespace can still be dropped here for a foreign gray group.
            if (grayGroupFilter(serverGrayGroup)) {
                if (log.isDebugEnabled()) {
                    log.debug("server filter by gray group:" + server.toString() + " gray group is:" + serverGrayGroup + " self namespace(serverGrayGroup) is " + namespace);
                }
                continue;
            }
            if (log.isDebugEnabled()) {
                log.debug("server pass namespace filter:" + server.toString() + " alive is:" + server.isAlive() + " ready to server is:" + server.isReadyToServe());
            }
            // A server that passes every filter but is not both alive and ready is skipped, and
            // the walk goes on.
            if (isServerReadyToWork(server)) {
                return server;
            }
        }
        // count exceeds serverCount whenever the loop ends, so this warns on every miss of the
        // namespace pass; the route pass passes false and stays silent before the fallback.
        if (noAvailableWarn && count >= serverCount) {
            log.warn("No available alive servers after " + serverCount + " tries from load balancer: " + lb + " self current namespace:" + namespace);
        }
        return null;

    }



    /**
     * 查找与此请求路由标签一致的服务。
     *
     * @param lb               balancer
     * @param requestRouteTag  当前请求路由标签
     * @return server
     */
    private Server getServerWithRequestRouteTag(ILoadBalancer lb, String requestRouteTag) {
        return getServerWithBaseFilterAndExtFilter(lb, routeRandom, server -> {
            //请求路由标签过滤：请求路由标签不为空。
            //服务端不存在路由标签,忽略
            //请求服务可调用服务列表存在请求路由标签的服务,则过滤成功可调用。
            Map<String, String> metadata = getServerMetadata(server);
            String serverRouteTag = getRouteTagByServerMetadata(metadata);
            // requestRouteTag is non-null here because chooseRouteTagServer already returned on
            // null; a server without any tag gives null and is skipped.
            if (requestRouteTag.equals(serverRouteTag)) {
                if (log.isDebugEnabled()) {
                    String hostWithPortInfo = server.getHostPort();
                    String selfNamespace = DayuContextHolder.getProperties().getNamespace();
                    String serverNamespace = metadata.get(DayuProperties.RE_NAMESPACE);
                    log.debug(String.format("request choose server  host:%s namespace:%s (self namespace:%s) server-route-tag:%s", hostWithPortInfo, serverNamespace, selfNamespace, serverRouteTag));
                }
                return true;
            }
            return false;
        }, false);
    }


    /**
     * 此参数不会扩大调用范围，只会缩小调用范围
     *
     * @param lb
     * @return
     */
    private Server getServerWithNamespaceFilter(ILoadBalancer lb) {
        // A null extra filter sends every server straight to the namespace and gray-group filters,
        // and a miss is logged.
        return getServerWithBaseFilterAndExtFilter(lb, random, null, true);
    }

    /**
     * 是否存在可用服务器
     *
     * @param lb               lb
     * @param reachableServers 可达服务
     * @param allServers       所有服务
     * @return true false
     */
    private boolean isHaveUpServer(ILoadBalancer lb, List<Server> reachableServers, List<Server> allServers) {
        int upCount = reachableServers.size();
        int serverCount = allServers.size();
        if ((upCount == 0) || (serverCount == 0)) {
            log.warn("No up servers available from load balancer: " + lb);
            return false;
        }
        return true;
    }

    /**
     * 存活ok
     *
     * @param server
     * @return
     */
    private boolean isServerReadyToWork(Server server) {
        if (server.isAlive() && (server.isReadyToServe())) {
            return true;
        }
        return false;
    }

    /**
     * The callback overwrites the copy's host with the cluster host and its port with the Feign
     * port, so the entry in the load balancer's list keeps its values.
     */
    private Server serverDockerResolve(Server server) {
        Map<String, String> metadata = getServerMetadata(server);
        return metadataContainerTagResolver.resolver(metadata, server, (newServer, properties) -> {
            newServer.setHost(properties.getClusterHost());
            newServer.setPort(properties.getFport());
        });
    }

    private Map<String, String> getServerMetadata(Server server) {
        Map<String, String> metadata;
        if (server instanceof ConsulServer) {
            ConsulServer consulServer = (ConsulServer) server;
            metadata = Maps.newHashMap(consulServer.getMetadata());
            // Consul has no dy.namespace entry, so the zone is written into a copy of the server's
            // metadata map on every lookup.
            metadata.put(DayuProperties.RE_NAMESPACE, consulServer.getZone());
        } else if (server instanceof NacosServer) {
            NacosServer nacosServer = (NacosServer) server;
            // The Nacos map is used directly without copying; this class only reads from it.
            metadata = nacosServer.getMetadata();
        } else {
            // Other server types get an empty map and so carry no tags: the route pass skips them,
            // and the namespace and gray-group filters keep them.
            metadata = Maps.newLinkedHashMap();
        }
        return metadata;
    }


    /**
     * Falls back from route to debug to gray group; for example, a blank route and debug "dev1"
     * give "dev1". If all are blank, the gray-group value is returned, which may be null or blank.
     */
    public static String getRouteTagByServerMetadata(Map<String, String> metadata) {
        String routeTag = metadata.get(DayuProperties.RE_ROUTE);
        if (StringUtils.isBlank(routeTag)) {
            routeTag = metadata.get(DayuProperties.RE_DEBUG);
        }
        if (StringUtils.isBlank(routeTag)) {
            routeTag = metadata.get(DayuProperties.RE_GRAY_GROUP);
        }
        return routeTag;
    }

    /**
     * Offsets by one before wrapping, so with modulo 4, index 3 maps to 0 and index 4 maps to 1.
     */
    private int getModulo(int current, int modulo) {
        return (current + 1) % modulo;
    }


    /**
     * 命名空间过滤
     *
     * @param serverNamespace
     * @return
     */
    public static boolean namespaceFilter(String serverNamespace) {
        // Returns true to drop the server and false to keep it.
        boolean result = false;
        String selfNamespace = DayuContextHolder.getProperties().getNamespace();

        // With no own namespace, or with the placeholder or the all value, nothing is filtered.
        if (StringUtils.isEmpty(selfNamespace)
                || DayuProperties.NAMESPACE_PLACE_HOLD.equals(selfNamespace)
                || DayuProperties.NAMESPACE_ALL.equals(selfNamespace)) {
            return result;
        }

        //发布服务无命名空间
        if (StringUtils.isEmpty(serverNamespace)
                || DayuProperties.NAMESPACE_PLACE_HOLD.equals(serverNamespace)
                || DayuProperties.NAMESPACE_ALL.equals(serverNamespace)) {
            return false;
        }

        //用于检查，不等于也过滤
        result = true;

        // Wrapping in commas and testing contains("," + tag + ","), e.g. self ",a,b," with server
        // "b" keeps the server, and self "xa" does not match server tag "a".
        String checkNamespace = "," + selfNamespace + ",";
        //分割标签
        String[] serverNamespaceTagStrArray = serverNamespace.split(",");
        // Server tags are split as well, and any single match keeps the server: server "x,b"
        // against self "a,b" is kept, while server "x" is dropped.
        for (String namespaceTag : serverNamespaceTagStrArray) {
            //任意满足，不过滤(true:过滤,false:不过滤)，前置校验一定不为空
            if (checkNamespace.contains("," + namespaceTag + ",")) {
                result = false;

            }
        }
        return result;
    }

    /**
     * Keeps a server whose gray group is empty, equals the own namespace or equals the context's
     * request route tag; the configured route and debug values are not consulted. For example,
     * with server group "g1" and own namespace "ns", the server is kept when the request tag is
     * "g1" and dropped when it is empty.
     */
    public static boolean grayGroupFilter(String serverGrayGroup) {
        boolean result = false;
        String selfNamespace = DayuContextHolder.getProperties().getNamespace();
        String requestRouteTag = DayuContextHolder.getContext().getRequestRouteTag();
        // An empty request tag becomes "" so that equals can run; it never matches, because an
        // empty server group has already returned false above.
        if (StringUtils.isEmpty(requestRouteTag)) {
            requestRouteTag = StringUtils.EMPTY;
        }

        //发布服务无灰度组
        if (StringUtils.isEmpty(serverGrayGroup) || selfNamespace.equals(serverGrayGroup) || requestRouteTag.equals(serverGrayGroup)) {
            return result;
        }
        return true;
    }

}
