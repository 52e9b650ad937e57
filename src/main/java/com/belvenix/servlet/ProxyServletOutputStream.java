package com.belvenix.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * A ServletOutputStream that writes to another OutputStream, which may be changed while in use
 * (see {@link ProxyHttpServletResponse#unwrapOutputStream}).
 */
public class ProxyServletOutputStream extends ServletOutputStream {

    /**
     * Not final because setOutputStream may redirect later writes while the response is being
     * written.
     */
    private OutputStream out;

    public ProxyServletOutputStream(OutputStream out) {
        this.out = out;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void setOutputStream(OutputStream out) {
        this.out = out;
    }

    /** Discards what was written so far, when the target is a buffer. */
    public void reset() {
        // Only a ByteArrayOutputStream can be rewound. For any other target, reset does nothing
        // and bytes already written stay written.
        if (out instanceof ByteArrayOutputStream) ((ByteArrayOutputStream)out).reset();
    }

    public void write(int b) throws IOException {
        out.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public void flush() throws IOException {
        out.flush();
    }

    // the target belongs to the creator of this stream (it may be the real response's stream
    // after an unwrap), so closing only flushes it
    public void close() throws IOException {
        out.flush();
    }

    /**
     * Always true, because every write goes straight to the target.
     */
    public boolean isReady() {
        return true;
    }

    // writing never blocks, so writing is possible at once
    public void setWriteListener(WriteListener writeListener) {
        try {
            // The listener is called at once, on the thread that registers it.
            writeListener.onWritePossible();
        } catch (Throwable t) {
            // A failure in the listener is handed back to it through onError rather than thrown to
            // the container.
            writeListener.onError(t);
        }
    }
}
