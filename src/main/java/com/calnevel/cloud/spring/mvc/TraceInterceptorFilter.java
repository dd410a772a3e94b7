/*
 * Servlet filter that, once per request, copies the current trace id from DayuContextHolder into
 * the "strace-info" response header and then passes the request down the chain. The header is set
 * only when it is still blank and the context holds a non-blank trace id; any exception while
 * doing so is logged and not rethrown.
 */
package com.calnevel.cloud.spring.mvc;

import com.calnevel.cloud.common.DayuContextHolder;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 *
 * 1. fill trace id into response header. <br/>
 *
 */
public class TraceInterceptorFilter extends OncePerRequestFilter {
    private final static Logger log = LoggerFactory.getLogger(TraceInterceptorFilter.class);
    private static final String TRACE_INFO_HEAD_NAME = "strace-info";

    @Override
    protected void doFilterInternal(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
                                    FilterChain filterChain)
            throws ServletException, IOException {
        // The header is written before the chain runs because once downstream code commits the
        // response, later header changes have no effect.
        this.setTidIntoResponse(httpServletResponse);
        filterChain.doFilter(httpServletRequest, httpServletResponse);
    }

    private void setTidIntoResponse(HttpServletResponse response) {

        try {
            if (response == null) {
                log.warn("trace info fill filter with http response is null");
                return;
            }
            String traceHead = response.getHeader(TRACE_INFO_HEAD_NAME);
            // An existing non-blank header value is kept, not overwritten.
            if (StringUtils.isBlank(traceHead)) {
                String traceId = DayuContextHolder.getContext().getTraceId();
                if (StringUtils.isNotBlank(traceId)) {
                    response.setHeader(TRACE_INFO_HEAD_NAME, traceId);
                }
            }
        } catch (Exception e) {
            // Because this is caught here, a failing context lookup still lets doFilterInternal go
            // on to the chain.
            log.error(e.getMessage(), e);
        }
    }

}
