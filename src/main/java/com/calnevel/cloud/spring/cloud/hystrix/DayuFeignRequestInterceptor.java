/*
 * Copies each header of the servlet request bound to the current thread onto the outgoing Feign
 * RequestTemplate. Names are lowercased, and the DayuRequestInterceptorFilter can drop a header by
 * name alone or by name and value.
 */
package com.calnevel.cloud.spring.cloud.hystrix;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Passes the headers of the request being served on to outgoing Feign requests, except those the
 * DayuRequestInterceptorFilter ignores.
 */
public class DayuFeignRequestInterceptor implements RequestInterceptor {

    private final DayuRequestInterceptorFilter filter;

    public DayuFeignRequestInterceptor(DayuRequestInterceptorFilter filter) {
        this.filter = filter;
    }

    @Override
    public void apply(RequestTemplate template) {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // On a thread with no bound request, such as one started outside request handling, there
        // is nothing to forward and the template is left as it is.
        if (attributes == null) {
            return;
        }
        HttpServletRequest request = attributes.getRequest();
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            // The lowercased name is used both for the lookup and for the template, so "X-Tp-Foo"
            // leaves as "x-tp-foo". getHeader returns only the first value of a header that has
            // several.
            String name = headerNames.nextElement().toLowerCase();
            String value = request.getHeader(name);
            if (!filter.ignoreByName(name) && !filter.ignoreByNameAndValue(name, value)) {
                template.header(name, value);
            }
        }
    }
}
