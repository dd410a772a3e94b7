/*
 * Predicates deciding whether to skip an entry by name, or by name and value.
 */
package com.calnevel.cloud.spring.cloud.hystrix;

public interface DayuRequestInterceptorFilter {

    boolean ignoreByName(String name);

    boolean ignoreByNameAndValue(String name,String value);

}
