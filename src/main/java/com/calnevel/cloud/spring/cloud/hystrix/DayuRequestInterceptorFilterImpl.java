/*
 * Skips every name except those starting with the DY prefix or present as keys in the current
 * context's extension head data; ignoreByNameAndValue never skips anything.
 */
package com.calnevel.cloud.spring.cloud.hystrix;

import com.calnevel.cloud.common.DayuContextHolder;

public class DayuRequestInterceptorFilterImpl implements DayuRequestInterceptorFilter{

    @Override
    public boolean ignoreByName(String name) {
        if(name.startsWith(DayuContextHolder.DY_PREFIX)){
            return false;
        }
        if(DayuContextHolder.getContext().getExtHeadData().containsKey(name)){
            return false;
        }
        return true;
    }

    @Override
    public boolean ignoreByNameAndValue(String name,String value) {
        return false;
    }
}
