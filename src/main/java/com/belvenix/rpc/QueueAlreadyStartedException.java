package com.belvenix.rpc;

/**
 * Thrown when a setting of the request queue is changed after its processing has started.
 */
public class QueueAlreadyStartedException extends Exception {

    public QueueAlreadyStartedException(String message) {
        // Carries only the message; it is checked, so callers must catch or declare it.
        super(message);
    }
}
