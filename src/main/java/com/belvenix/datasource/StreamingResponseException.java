package com.belvenix.datasource;

/**
 * Thrown by the streaming methods of a DataSource that cannot stream its results.
 */
public class StreamingResponseException extends Exception {

    public StreamingResponseException(String message) {
        super(message);
    }
}
