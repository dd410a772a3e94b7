/*
 * Per-request carrier of a trace id, version, route tag and pass-through header values, filled
 * from incoming HTTP headers by the context holder. The trace id getter uses SkyWalking's current
 * trace id whenever none was set.
 */
package com.calnevel.cloud.common;

import com.google.common.collect.Maps;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.skywalking.apm.toolkit.trace.TraceContext;

@Getter
@Setter
public class DayuContext {

    private String traceId;

    private String version;

    private String requestRouteTag;

    /**
     * This is a concurrent map, whose put rejects null keys and values; callers must substitute a
     * value for null first.
     */
    private Map<String,Object> extHeadData = Maps.newConcurrentMap();

    public void putExtHeadData(String key,String value) {
        extHeadData.put(key,value);
    }

    // 未设置时回退到 SkyWalking 的 traceId
    public String getTraceId() {
        if(StringUtils.isBlank(traceId)) {
            return TraceContext.traceId();
        }
        return traceId;
    }

}
