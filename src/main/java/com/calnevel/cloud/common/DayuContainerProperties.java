/*
 * Holds a container's identity (type, cluster host and two ports). It renders that identity either
 * as one comma-separated key=value string or as an ordered map with the same four keys. Both
 * renderings need every field set: a blank type or host, or a port still at the sentinel, makes
 * them return the raw containerTags field or an empty map instead.
 */
package com.calnevel.cloud.common;

import com.google.common.collect.Maps;

import java.util.Map;

import lombok.Data;

import org.apache.commons.lang.StringUtils;

/**
 * 容器信息标识
 */
@Data
public class DayuContainerProperties {

    /**
     * Sentinel for a port that was never assigned; either port equal to it disables both
     * renderings.
     */
    public static final int UNDEFINED_PORT = -888;

    private String type;
    private String clusterHost;
    private int fport = UNDEFINED_PORT;
    private int dport = UNDEFINED_PORT;

    private String containerTags = "";

    public String getContainerTags() {
        if(StringUtils.isBlank(type) ||
                StringUtils.isBlank(clusterHost) ||
                UNDEFINED_PORT == fport ||
                UNDEFINED_PORT == dport) {
            return containerTags;
        }
        // Example: type docker, host h1, fport 8080, dport 9090 yield
        // dy.container.type=docker,dy.container.cluster.host=h1,dy.container.fport=8080,dy.container.dport=9090.
        return String.format("dy.container.type=%s,dy.container.cluster.host=%s,dy.container.fport=%d,dy.container.dport=%d",type,clusterHost,fport,dport);
    }

    public Map<String,String> getContainerMap() {
        // A linked map keeps insertion order, so the keys come out in the same order as the
        // formatted string.
        Map<String,String> result = Maps.newLinkedHashMap();
        if(StringUtils.isBlank(type) ||
                StringUtils.isBlank(clusterHost) ||
                UNDEFINED_PORT == fport ||
                UNDEFINED_PORT == dport) {
            return result;
        }
        result.put("dy.container.type",type);
        result.put("dy.container.cluster.host",clusterHost);
        result.put("dy.container.fport",String.valueOf(fport));
        result.put("dy.container.dport",String.valueOf(dport));
        return result;
    }

}
