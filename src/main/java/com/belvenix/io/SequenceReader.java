/*
 * Joins a prefix string, a body Reader and a suffix string into one character stream, reading each
 * in turn until it ends.
 */
package com.belvenix.io;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * <code>SequenceReader</code> reads a String, then a Reader, then another String, as one
 * stream.
 */
public class SequenceReader extends Reader {

    private Reader[] readers;
    private int current = 0;

    public SequenceReader(String prefix, Reader body, String suffix) {
        readers = new Reader[] {new StringReader(prefix), body, new StringReader(suffix)};
    }

    public int read(char[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        // A reader that answers 0 is tried again; -1 moves on to the next, so -1 comes back only
        // after all three have ended.
        while (current < readers.length) {
            int count = readers[current].read(buffer, offset, length);
            if (count > 0) return count;
            if (count == -1) current++;
        }
        return -1;
    }

    public void close() throws IOException {
        // Closes the body reader as well, so the caller should not use it afterwards.
        for (int i = 0; i < readers.length; i++) readers[i].close();
    }
}
