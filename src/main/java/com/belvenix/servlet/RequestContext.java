package com.belvenix.servlet;

import com.belvenix.log.Logger;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.zip.GZIPOutputStream;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * <code>RequestContext</code> holds what the framework knows about the request being handled.
 * There is one per request, kept as a request attribute, so that a filter, a servlet and the
 * RPCManager handling the same request share it.
 */
public class RequestContext {

    /**
     * Public because ISCHttpServletRequest logs through it too.
     */
    public static Logger staticLog = new Logger(RequestContext.class.getName());

    /**
     * Request attribute under which the single context of each request is kept.
     */
    static final String ATTRIBUTE = "isc_requestContext";

    public ISCHttpServletRequest request;
    public HttpServletResponse response;
    public ServletContext servletContext;
    public HttpSession session;

    /** The request URI, context path included. */
    public String requestPath;

    private Writer out;
    private GZIPOutputStream gzipOut;
    private boolean compress = false;

    public static RequestContext instance(Servlet servlet, HttpServletRequest request,
                                          HttpServletResponse response) throws Exception {
        // A null servlet leaves the ServletContext that the request itself reports.
        return instance(servlet != null ? servlet.getServletConfig().getServletContext() : null,
                        request, response);
    }

    public static RequestContext instance(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        return instance((ServletContext)null, request, response);
    }

    /**
     * The request's context, made on first use.  It follows the response it is last asked for,
     * e.g. a wrapped response that a filter hands on.
     */
    public static RequestContext instance(ServletContext servletContext, HttpServletRequest request,
                                          HttpServletResponse response) throws Exception {
        RequestContext context = (RequestContext)request.getAttribute(ATTRIBUTE);
        if (context == null) {
            context = new RequestContext();
            // An already wrapped request is not wrapped again, so its parsed multipart body is
            // shared.
            context.request = request instanceof ISCHttpServletRequest ?
                (ISCHttpServletRequest)request : new ISCHttpServletRequest(request);
            context.requestPath = request.getRequestURI();
            // getSession(false) creates no session: session stays null when the request has none.
            // It is read only when the context is made.
            context.session = request.getSession(false);
            context.servletContext = request.getServletContext();
            request.setAttribute(ATTRIBUTE, context);
        }
        // A given ServletContext replaces the one taken from the request, on this call and on
        // every later one.
        if (servletContext != null) context.servletContext = servletContext;
        // A writer or gzip stream made for the earlier response must not be used for the new one.
        // Compression must also be asked for again.
        if (context.response != response) {
            context.response = response;
            context.out = null;
            context.gzipOut = null;
            context.compress = false;
        }
        return context;
    }

    /** The writer for the response: the response's own, a gzip one or the one set by setOut. */
    public Writer out() throws IOException {
        if (out == null) {
            if (compress) {
                // Compression writes through getOutputStream. A servlet response refuses getWriter
                // and getOutputStream together, so out() stays the only path to the body.
                gzipOut = new GZIPOutputStream(response.getOutputStream());
                // The writer encodes with the response's character encoding, so it must be set
                // before the first out().
                out = new OutputStreamWriter(gzipOut, response.getCharacterEncoding());
            } else {
                out = response.getWriter();
            }
        }
        return out;
    }

    public void setOut(Writer out) {
        this.out = out;
    }

    public void setContentType(String contentType) {
        response.setContentType(contentType);
    }

    public void setNoCacheHeaders() {
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        // An Expires date of 0 is the epoch, so caches treat the response as already expired.
        response.setDateHeader("Expires", 0);
    }

    /**
     * Makes out() gzip the response when compression is on in the config, the client accepts
     * gzip and the content type is compressable.  Must come before the first out().
     */
    public void compressIfPossible() throws Exception {
        // Once the writer exists, part of the body may already be plain, so compression can no
        // longer be switched on. A second call changes nothing.
        if (out != null || compress) return;
        if (ServletTools.compressionEnabled() && ServletTools.browserClaimsGZSupport(request)
            && ServletTools.compressionWorksForContext(this, staticLog)
            && ServletTools.compressionEnabledForMimeType(response.getContentType()))
        {
            // The header is set before anything is written, while headers can still be changed.
            response.setHeader("Content-Encoding", "gzip");
            compress = true;
        }
    }

    /** Flushes what was written through out() and ends a gzipped response; may be repeated. */
    public void completeResponse() throws IOException {
        if (out == null) return;
        out.flush();
        // finish writes the gzip trailer but leaves the container's stream open.
        if (gzipOut != null) gzipOut.finish();
    }

    public String getCookiesAsString() {
        StringBuffer result = new StringBuffer("Cookies:");
        Cookie[] cookies = request.getCookies();
        // getCookies gives null when the request has no cookies, hence the null check in the loop
        // condition.
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            result.append(" ").append(cookies[i].getName()).append("=").append(cookies[i].getValue());
        }
        return result.toString();
    }

    public String getHeadersAsString() {
        StringBuffer result = new StringBuffer("Headers:");
        for (Enumeration e = request.getHeaderNames(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            // getHeader gives only the first value of a header that is sent more than once.
            result.append("\n").append(name).append(": ").append(request.getHeader(name));
        }
        return result.toString();
    }

    public String getParamsAsString() {
        return "Params: " + ServletTools.paramsToMap(request);
    }
}
