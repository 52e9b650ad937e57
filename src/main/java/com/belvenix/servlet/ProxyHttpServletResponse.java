/*
 * Wraps a servlet response so that what a servlet writes goes into a ProxyServletOutputStream,
 * which the creator can capture, while status, headers and content type still pass to the wrapped
 * response. Headers are also remembered here under lowercased names, so they can be looked up
 * without regard to case. Like the servlet API, the wrapper allows only one of getOutputStream and
 * getWriter per response, and with debug logging on it records where the first call came from. A
 * Content-Encoding or Content-Disposition header (while the matching switch is on) makes
 * unwrapOutputStream copy the buffered bytes to the real stream and send all later output there;
 * sendRedirect and sendError only set dontCopyStreams.
 */
package com.belvenix.servlet;

import com.belvenix.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class ProxyHttpServletResponse extends HttpServletResponseWrapper {

    /**
     * Simple logger
     */
    private static Logger log = new Logger(ProxyHttpServletResponse.class.getName());


    // ************ Fields ***********

    int status;

    /**
     * The stream handed to callers; unwrapOutputStream changes its target, not this reference.
     */
    ProxyServletOutputStream out;
    /**
     * Created on the first getWriter call and wraps out, so characters reach the same buffer as
     * bytes.
     */
    PrintWriter writer;

    /**
     * Set true by unwrapOutputStream, sendRedirect and sendError, and cleared by init;
     * unwrapOutputStream returns early while it is true, so buffered bytes are copied to the real
     * stream at most once.
     */
    public boolean dontCopyStreams;

    private HttpServletResponse response;

    /**
     * Both maps use the lowercased header name as key; e.g. setHeader("Content-Type", "text/xml")
     * stores "content-type" to "text/xml" here and "content-type" to "Content-Type" in
     * headerNames.
     */
    Map headerValues;
    Map headerNames;
    String contentType;

    boolean returnedOut = false;

    /**
     * Filled only when debug logging is on; holds the stack of the first getOutputStream or
     * getWriter call for the conflict error.
     */
    Exception returnedOutException;
    Exception returnedWriterException;

    boolean returnedWriter = false;

    /**
     * Label appended to log messages to tell which caller built this wrapper.
     */
    String creator;

    // by default, do an unwrap
    boolean unwrapOnContentEncoding = true,
            unwrapOnContentDisposition = true;



    /**
     * Setters return this so calls can be chained after construction.
     */
    public ProxyHttpServletResponse unwrapOnContentEncoding (boolean val) {
        unwrapOnContentEncoding = val;
        return this;
    }


    public boolean unwrapOnContentEncoding () { return unwrapOnContentEncoding; }

    public ProxyHttpServletResponse unwrapOnContentDisposition (boolean val) {
        unwrapOnContentDisposition = val;
        return this;
    }


    public boolean unwrapOnContentDisposition () { return unwrapOnContentDisposition; }

    public ProxyHttpServletResponse(HttpServletResponse response, ProxyServletOutputStream out, String creator) {

        super(response);

        this.response = response;
        this.creator = creator;
        setOutputStream(out);
        init();

    }

    /**
     * Clears per-response state but keeps out, writer and the returnedOut and returnedWriter
     * flags, so the rule of one stream or writer still holds after reset().
     */
    private void init () {
        this.dontCopyStreams = false;
        this.headerValues = new HashMap();
        this.headerNames = new HashMap();
        this.contentType = null;
        this.status = 0;
    }

    public void resetBuffer () throws IllegalStateException {

        super.resetBuffer();

        // flush anything the writer still holds before clearing our buffer
        if (returnedWriter) {
            // The writer may still hold encoded characters; flushing first pushes them into out so
            // that out.reset() discards them too, instead of letting them appear after the reset.
            writer.flush();
        }
        out.reset();
    }

    public void reset () throws IllegalStateException {

        super.reset();

        // Clears captured bytes and remembered headers in addition to the wrapped response's own
        // reset.
        resetBuffer();

        init();
    }

    public void setStatus(int sc) {

        this.status = sc;

        super.setStatus(sc);

    }

    /**
     * Return the current status code for this Response.
     */
    public int getStatus() {

        return (this.status);

    }

    public void setOutputStream (ProxyServletOutputStream out) {
        this.out = out;
    }


    public ServletOutputStream getOutputStream() throws IOException {

        // Repeated calls return the same stream.
        if (returnedOut) {
            return out;
        }

        if (returnedWriter) {
            String debugInfo = "Error - getOutputStream() called on a request that has already " +
                    "returned a Writer";
            if (returnedWriterException != null) {
                log.error(debugInfo + " - stack trace for previous getWriter() call: ", returnedWriterException);
                log.error(debugInfo + " - stack trace for this getOutputStream() call: ", new Exception());
            } else {                
                debugInfo += " - enable debug logging on " + ProxyHttpServletResponse.class.getName() + " to see a " +
                        "stack trace of the previous caller.";
            }
            throw new IOException(debugInfo);
        }

        // Without debug logging no trace is kept, and the error message asks for debug logging
        // instead.
        if (log.isDebugEnabled()) returnedOutException = new Exception();

        returnedOut = true;

        return (out);

    }

    public PrintWriter getWriter() throws IOException {

        if (returnedWriter) {
            return writer;
        }

        if (returnedOut) {
            String debugInfo = "Error - getWriter() called on request that has already " +
                    "returned an OutputStream";
            if (returnedOutException != null) {
                log.error(debugInfo + " - stack trace for previous getOutputStream() call: ", returnedOutException);
                log.error(debugInfo + " - stack trace for this getWriter() call: ", new Exception());
            } else {
                debugInfo += " - enable debug logging on " + ProxyHttpServletResponse.class.getName() + " to see a " +
                        "stack trace of the previous caller.";
            }
            throw new IOException(debugInfo);
        }

        // A null charset uses the platform default; an unknown charset name makes the
        // OutputStreamWriter constructor throw an IOException.
        String charset = getCharacterEncoding();

        OutputStreamWriter osw = null;

        if (charset == null) {
            osw = new OutputStreamWriter(out);
            log.debug("Using default charset (" + creator + ")");
        } else {            
            osw = new OutputStreamWriter(out, charset);
            log.debug("Using charset: " + charset + " (" + creator + ")");
        }
        writer = new PrintWriter(osw);

        if (log.isDebugEnabled()) returnedWriterException = new Exception();

        returnedWriter = true;

        return writer;
    }


    /**
     * Pushes writer characters into out, then flushes out; the wrapped response's own flushBuffer
     * is not called here.
     */
    public void flushBuffer () throws IOException {
        if (returnedWriter) {
            writer.flush();
        }
        out.flush();
    }


    /**
     * Set the content type and optional character encoding to be
     * returned with this response.
     *
     * @param type The new content type
     *
     */
    public void setContentType(String type) {

        super.setContentType(type);

        contentType = type;
        
    }

    /**
     * Not passed on: the creator sends more or other than the captured output.
     */
    public void setContentLength(int len) {
    }

    /**
     * Ignored as well, like setContentLength.
     */
    public void setContentLengthLong(long len) {
    }

    public void addHeader (String name, String value) {

        super.addHeader(name,  value);

        rememberHeader(name, value);
    }


    /**
     * Returns only headers set through this wrapper; for repeated names the last value wins, e.g.
     * addHeader("X-A","1") then addHeader("x-a","2") gives getHeader("X-A") = "2".
     */
    public String getHeader(String name) {

        if (name == null) return null;

        return (String)headerValues.get(name.toLowerCase());

    }

    /**
     * Expects the lowercased name as key and returns the name as last given by the caller.
     */
    public String getHeaderNameCaseSensitive (String name) {
        return (String)headerNames.get(name);
    }

    public void setHeader(String name, String value) {

        super.setHeader(name, value);

        rememberHeader(name, value);

    }

    public void rememberHeader (String name, String value) {

        if (name == null) return;

        // After commit, headers are neither remembered nor able to trigger an unwrap.
        if (isCommitted()) return;

        String lcName = name.toLowerCase();

        headerNames.put(lcName, name);
        headerValues.put(lcName, value);

        // Keeps contentType in step whether it came from setContentType or from a Content-Type
        // header.
        if (lcName.equals("content-type")) {
            contentType = value;
        }

        if (value != null) value.toLowerCase();

        if (unwrapOnContentEncoding && lcName.equals("content-encoding")) {
            log.info("content-encoding set to: " + value +
                     " - unwrapping response output stream (" + creator + ")");
            unwrapOutputStream();
        }


        if (unwrapOnContentDisposition && lcName.equals("content-disposition")) {
            log.info("content-disposition set to: " + value +
                     " - unwrapping response output stream (" + creator + ")");
            unwrapOutputStream();
        }

    }

    public void unwrapOutputStream () {

        // nothing to do if output already goes straight to the real response
        if (dontCopyStreams) return;

        // ensure underyling stream is a byte array - our buffer for collecting content made by a servlet producer.
        OutputStream proxiedOutputStream = out.getOutputStream();

        // The copy below needs the whole captured content as bytes, which only a
        // ByteArrayOutputStream gives here.
        if (!(proxiedOutputStream instanceof ByteArrayOutputStream)) {
            log.warn("Configured to unwrap output stream, but can't because the wrapped stream is of type: " +
                    proxiedOutputStream.getClass().getName() +
                    " instead of the expected type java.io.ByteArrayOutputStream" +
                    " - not unwrapping");
            return;
        }

        ByteArrayOutputStream osBuffer = (ByteArrayOutputStream)proxiedOutputStream;

        // now get the "real" output stream we will eventually write SmartClient-controlled output to
        ServletOutputStream realOut = null;
        try {
            // Can fail if the wrapped response has already handed out a writer; the wrapper then
            // stays in buffering mode.
            realOut = response.getOutputStream();
        } catch (Exception e) {
            log.warn("Attempt to unwrap response output stream failed: " + e.toString());
            return;
        }

        // Bytes are copied only if a caller could have written; characters still held in the
        // writer are flushed later through out, which by then points at realOut, so their order is
        // kept.
        if (returnedWriter || returnedOut) {
            // output may already have been written: copy the current contents of our buffer to the
            // real output stream, then send all future output there
            try {
                osBuffer.writeTo(realOut);
                realOut.flush();
            } catch (IOException ioe) {
                log.warn("Problem dumping output stream to real out - response may be corrupted.");
            }
        }

        // All later writes through the same proxy stream go straight to the client.
        out.setOutputStream(realOut);
        dontCopyStreams = true;

    }


    /**
     * Last value from setContentType or a Content-Type header; null if none was set since the last
     * reset.
     */
    public String iscGetContentType () {
        return contentType;
    }

    public void sendRedirect (String location) throws IOException {
        super.sendRedirect(location);
        log.debug("sendRedirect(" + location + ") - unwrapping (" + creator + ")");

        // stop copying buffered output into the response
        dontCopyStreams = true;
    }

    public void sendError (int sc, String msg) throws IOException {
        super.sendError(sc, msg);
        log.debug("sendError(" + sc + ": " + msg + ") - unwrapping (" + creator + ")");
        // see comment in sendRedirect()
        dontCopyStreams = true;
    }

    public void sendError (int sc) throws IOException {
        super.sendError(sc);
        log.debug("sendError(" + sc + ") - unwrapping (" + creator + ")");
        // see comment in sendRedirect()
        dontCopyStreams = true;
    }
}
