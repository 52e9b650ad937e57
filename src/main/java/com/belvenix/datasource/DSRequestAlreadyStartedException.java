package com.belvenix.datasource;

/**
 * Thrown when a setting that must be made before a DSRequest runs is changed after the server
 * has started processing it.
 */
public class DSRequestAlreadyStartedException extends Exception {

    /**
     * The message is kept as the exception's detail message, as given.
     */
    public DSRequestAlreadyStartedException(String message) {
        super(message);
    }
}
