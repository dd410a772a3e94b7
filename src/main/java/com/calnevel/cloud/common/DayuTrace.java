/*
 * Produces a trace id from SkyWalking. When SkyWalking returns its untraced placeholder, it uses
 * "self" followed by a random UUID instead.
 */
package com.calnevel.cloud.common;

import java.util.UUID;

import org.apache.skywalking.apm.toolkit.trace.TraceContext;

/**
 *  链路追踪
 *  1、traceId 生成逻辑
 */
public class DayuTrace {

    public static String initTraceId() {
        String traceId = TraceContext.traceId();
        if("Ignored Trace".equals(traceId)) {
            traceId = "self" + UUID.randomUUID();
        }
        return traceId;
    }

}
