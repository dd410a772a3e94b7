package com.calnevel.cloud.common;

/**
 * Trace settings for Feign calls, bound from dayu.trace.feign.
 */
public class DayuTraceFeignProperties {

}
