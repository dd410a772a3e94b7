/*
 * Short-circuits Consul health-service lookups for one placeholder service name and leaves every
 * other call to the Ecwid Consul client. Each of the four getHealthServices overloads, with or
 * without tag and token, runs the same emptySubService check before any request to the agent. Any
 * other name is delegated unchanged to the superclass, so the placeholder name never reaches
 * Consul.
 */
package com.calnevel.cloud.spring.cloud.consul;

import com.calnevel.cloud.common.DayuProperties;
import com.ecwid.consul.transport.TLSConfig;
import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.health.model.HealthService;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 重写consul读事件
 *
 */
public class DayuConsulClient extends ConsulClient {

        public DayuConsulClient(String agentHost, int agentPort) {
            super(agentHost, agentPort);
        }

        public DayuConsulClient(String agentHost, int agentPort, TLSConfig tlsConfig) {
            super(agentHost, agentPort, tlsConfig);
        }

        /**
         * The placeholder check comes first, so no HTTP request is made for it, and the tag,
         * passing flag, query params and token are ignored in that case.
         */
        @Override
        public Response<List<HealthService>> getHealthServices(String serviceName, boolean onlyPassing, QueryParams queryParams) {
            if (emptySubService(serviceName)) {
                return emptyHealthServices();
            }
            return super.getHealthServices(serviceName, onlyPassing, queryParams);
        }

        @Override
        public Response<List<HealthService>> getHealthServices(String serviceName, String tag, boolean onlyPassing, QueryParams queryParams) {
            if (emptySubService(serviceName)) {
                return emptyHealthServices();
            }
            return super.getHealthServices(serviceName, tag, onlyPassing, queryParams);
        }

        @Override
        public Response<List<HealthService>> getHealthServices(String serviceName, boolean onlyPassing, QueryParams queryParams, String token) {
            if (emptySubService(serviceName)) {
                return emptyHealthServices();
            }
            return super.getHealthServices(serviceName, onlyPassing, queryParams, token);
        }

        @Override
        public Response<List<HealthService>> getHealthServices(String serviceName, String tag, boolean onlyPassing, QueryParams queryParams, String token) {
            if (emptySubService(serviceName)) {
                return emptyHealthServices();
            }
            return super.getHealthServices(serviceName, tag, onlyPassing, queryParams, token);
        }

        /**
         * This is an exact, case-sensitive match against the placeholder constant; any other name,
         * including one that differs only in case, goes to Consul.
         */
        private boolean emptySubService(String serviceName){
            if (DayuProperties.EMPTY_SUB_SERVICE_PLACE_HOLD.equals(serviceName)) {
                return true;
            }
            return false;
        }

        private Response<List<HealthService>> emptyHealthServices(){
            List<HealthService> healthServiceList = new ArrayList<>();
            // A new list is built on each call and wrapped with index 1, known-leader true and
            // last-contact 1, so callers get an ordinary-looking reply that lists no instances.
            return new Response<>(healthServiceList, 1L, true, 1L);
        }

}
