package com.belvenix.servlet;

import com.belvenix.log.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Times the handling of one request; <code>stop()</code> logs the elapsed time and the URI to
 * the timing log.
 */
public class RequestTimer {

    /**
     * Set when the object is made, so the time measured starts at construction.
     */
    private long start = System.currentTimeMillis();
    private String requestURI;

    public RequestTimer(HttpServletRequest request) {
        requestURI = request.getRequestURI();
    }

    public void stop() {
        // Wall-clock milliseconds.
        Logger.timing.debug("Request " + requestURI + ": " + (System.currentTimeMillis() - start) + "ms");
    }
}
