/*
 * Turns any DayuBizException thrown from a controller into a 500 response. The response carries a
 * "dy-ignore-ex: true" header and the exception itself as the body. Before that, the exception's
 * stack trace is cut down in place to its top frames, and the exception is stored under the
 * servlet error-exception request attribute.
 */
package com.calnevel.cloud.spring.mvc;

import com.google.common.collect.Lists;

import feign.DayuBizException;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;

@ControllerAdvice
public class IgnoreExceptionAdvance {

    @ExceptionHandler(value = DayuBizException.class)
    public ResponseEntity<Object> exception(DayuBizException ex, WebRequest request) {
        HttpHeaders headers = new HttpHeaders();
        HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
        headers.put("dy-ignore-ex", Lists.newArrayList("true"));

        exStackTraceHandle(ex);

        // Sets the attribute under the standard servlet error key at request scope, so code
        // reading that key after this handler sees the exception.
        request.setAttribute("javax.servlet.error.exception", ex, WebRequest.SCOPE_REQUEST);
        return new ResponseEntity<>(ex, headers, status);
    }

    /**
     * Changes the exception in place. With 5 frames only frames 0 and 1 are kept, and with 1 frame
     * the array has length 1. With no frames the array is empty, so the loop does nothing.
     */
    private void exStackTraceHandle(Exception ex) {
        int recordDepth = 2;
        int exDepth = ex.getStackTrace().length;
        StackTraceElement[] stackTraceElements = new StackTraceElement[Math.min(recordDepth, exDepth)];
        for (int i = 0; i < exDepth && i < recordDepth; i++) {
            stackTraceElements[i] = ex.getStackTrace()[i];
        }
        ex.setStackTrace(stackTraceElements);
    }
}
