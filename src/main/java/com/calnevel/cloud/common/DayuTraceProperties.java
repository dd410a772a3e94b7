/*
 * Holds the trace settings nested under DayuProperties: tracing is off by default, the type
 * defaults to skywalking, and the feign group is created at construction, so getFeign is non-null
 * until setFeign replaces it.
 */
package com.calnevel.cloud.common;

public class DayuTraceProperties {

    private boolean enable = false;

    private TraceType type = TraceType.skywalking;

    private DayuTraceFeignProperties feign = new DayuTraceFeignProperties();

    public enum TraceType{
        none,
        skywalking;

    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public TraceType getType() {
        return type;
    }

    public void setType(TraceType type) {
        this.type = type;
    }

    public DayuTraceFeignProperties getFeign() {
        return feign;
    }

    public void setFeign(DayuTraceFeignProperties feign) {
        this.feign = feign;
    }
}
