package com.belvenix.datasource;

/**
 * Thrown when a queue fails after some of its changes were already committed, so it could be
 * neither committed nor rolled back as a whole.
 */
public class PartialCommitException extends Exception {

    /**
     * The message is kept as the exception's detail message, as given.
     */
    public PartialCommitException(String message) {
        super(message);
    }
}
