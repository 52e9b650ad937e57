package com.belvenix.js;

/**
 * Thrown when a value cannot be written as JS or JSON.
 */
public class UnconvertableException extends Exception {

    /**
     * No constructor takes a cause; callers attach it with initCause.
     */
    public UnconvertableException() {
        super();
    }

    public UnconvertableException(String message) {
        super(message);
    }
}
