package com.belvenix.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * <code>IOUtil</code> copies byte and character streams.
 */
public class IOUtil {

    private static final int BUFFER_SIZE = 8192;

    /** Copies all of <code>in</code> to <code>out</code>, leaving both open. */
    public static void copyStreams(InputStream in, OutputStream out) throws IOException {
        copyStreams(in, out, false);
    }

    /** Copies all of <code>in</code> to <code>out</code>; closes both when closeWhenDone is set. */
    public static void copyStreams(InputStream in, OutputStream out, boolean closeWhenDone) throws IOException {
        try {
            // A read may fill less than the buffer, so only count chars or bytes from each read
            // are written.
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        } finally {
            // Closing in the finally block means both streams close even when the copy fails
            // partway.
            if (closeWhenDone) {
                // The nested finally closes out even if closing in throws; an exception from
                // out.close then replaces that one.
                try { in.close(); } finally { out.close(); }
            }
        }
    }

    /** Copies all of <code>in</code> to <code>out</code>; closes both when closeWhenDone is set. */
    public static void copyCharacterStreams(Reader in, Writer out, boolean closeWhenDone) throws IOException {
        try {
            char[] buffer = new char[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        } finally {
            if (closeWhenDone) {
                // Same closing order as the byte copy: out is closed even if in.close throws.
                try { in.close(); } finally { out.close(); }
            }
        }
    }
}
