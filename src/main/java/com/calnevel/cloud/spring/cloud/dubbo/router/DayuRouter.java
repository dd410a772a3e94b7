package com.calnevel.cloud.spring.cloud.dubbo.router;

import com.calnevel.cloud.common.DayuProperties;
import com.calnevel.cloud.spring.cloud.ribbon.loadbalancer.RouteTagRoundRule;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.cluster.router.AbstractRouter;

/**
 * Routes Dubbo invokers as RouteTagRoundRule chooses Ribbon servers, reading the tags from each
 * invoker URL's parameters: of the invokers that pass the namespace and gray-group filters, those
 * carrying the request's route tag when there are any, else all of them.
 */
public class DayuRouter<T> extends AbstractRouter {

    public DayuRouter(URL url) {
        super(url);
    }

    @Override
    public <E> List<Invoker<E>> route(List<Invoker<E>> invokers, URL url, Invocation invocation) throws RpcException {
        // An invoker is kept only when neither filter returns true for its namespace or gray-group
        // tag.
        List<Invoker<E>> namespaceInvokers = invokers.stream().filter(invoker -> {
            Map<String, String> parameters = invoker.getUrl().getParameters();
            return !RouteTagRoundRule.namespaceFilter(parameters.get(DayuProperties.RE_NAMESPACE))
                    && !RouteTagRoundRule.grayGroupFilter(parameters.get(DayuProperties.RE_GRAY_GROUP));
        }).collect(Collectors.toList());
        String requestRouteTag = RouteTagRoundRule.requestRouteTag();
        // Without a route tag on the request, every invoker that passed the filters is returned.
        if (requestRouteTag == null) {
            return namespaceInvokers;
        }
        List<Invoker<E>> routeTagInvokers = namespaceInvokers.stream()
                .filter(invoker -> requestRouteTag.equals(RouteTagRoundRule.getRouteTagByServerMetadata(invoker.getUrl().getParameters())))
                .collect(Collectors.toList());
        // When no invoker carries the tag, all filtered invokers are returned rather than none.
        // For example, tag "c" present only on an invoker of another namespace gives back the
        // rest.
        return routeTagInvokers.isEmpty() ? namespaceInvokers : routeTagInvokers;
    }
}
