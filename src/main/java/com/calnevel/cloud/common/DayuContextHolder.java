/*
 * Keeps one DayuContext per thread and fills it from an HTTP request. Three fixed dy- headers go
 * into typed fields with defaults. Any header whose lower-cased name starts with a configured
 * prefix is copied into the context's extra map. getContext creates the thread's context lazily,
 * and cleanContext swaps in a fresh one. The static properties must be set before headers are
 * resolved, because the prefix list is read from them.
 */
package com.calnevel.cloud.common;

import java.util.Enumeration;
import java.util.List;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;

import lombok.Getter;
import lombok.Setter;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.ServletRequestAttributes;

public class DayuContextHolder {

    /**
     * One context per thread, kept until cleanContext replaces it.
     */
    final static ThreadLocal<DayuContext> contextData = new ThreadLocal<>();

    @Setter
    @Getter
    private static DayuProperties properties;

    public static final String DY_PREFIX = "dy-";

    public static final String TRACE_ID_KEY = DY_PREFIX + "tid";
    public static final String VERSION_KEY = DY_PREFIX + "ver";
    public static final String ROUTE_TAG_KEY = DY_PREFIX + "route-tag";

    // 获取http请求头，并写入上下文
    public static void attributesHeadResolve(RequestAttributes requestAttributes) {
        if(requestAttributes == null) {
            return;
        }
        // The cast requires servlet-backed request attributes; any other kind throws
        // ClassCastException.
        HttpServletRequest request = ((ServletRequestAttributes)requestAttributes).getRequest();

        // A missing trace id stays null, so the context getter falls back to SkyWalking. A missing
        // version becomes 0.0.1, and a missing route tag becomes an empty string.
        putStringValue(request,TRACE_ID_KEY,null,(val) -> getContext().setTraceId(val));
        putStringValue(request,VERSION_KEY,"0.0.1",(val) -> getContext().setVersion(val));
        putStringValue(request,ROUTE_TAG_KEY,"",(val) -> getContext().setRequestRouteTag(val));

        // 透明头传递处理
        putStringPrefixListValue(request,properties.getAllowTransparentHeadPrefixList());

    }

    // 从请求头中获取值并写入上下文
    private static void putStringValue(HttpServletRequest request,String key,String defaultValue, Consumer<String> setConsumer) {
        String value = request.getHeader(key);
        if(value == null) {
            value = defaultValue;
        }
        setConsumer.accept(value);
    }

    // 匹配前缀并写入上下文
    private static void putStringPrefixListValue(HttpServletRequest request,List<String> keyPrefixList) {
        Enumeration<String> headNameEnu = request.getHeaderNames();
        while (headNameEnu.hasMoreElements()) {
            // Header names and prefixes are both lower-cased, so case never affects the match. The
            // value is then read using the lower-cased name.
            String key = headNameEnu.nextElement().toLowerCase();
            boolean match = keyPrefixList.stream().anyMatch(keyPrefix -> {
                if(key.startsWith(keyPrefix.toLowerCase())) {
                    return true;
                }
                return false;
            });
            if(match) {
                String value = request.getHeader(key);
                if(value == null) {
                    // An empty string replaces null, so the concurrent extra map accepts the
                    // entry.
                    value = "";
                }
                getContext().putExtHeadData(key,value);
            }
        }
    }

    public static DayuContext getContext() {
        DayuContext context = contextData.get();
        if(context == null) {
            context = new DayuContext();
            contextData.set(context);
        }
        return context;
    }

    public static void cleanContext() {
        // A new empty context replaces the old one instead of removing the slot, which drops all
        // previously stored values.
        contextData.set(new DayuContext());
    }

}
