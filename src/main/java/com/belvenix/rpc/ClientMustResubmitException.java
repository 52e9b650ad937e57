package com.belvenix.rpc;

/**
 * Thrown when a request arrives without its transaction; the client has been told to send it
 * again, and nothing more is written.
 */
public class ClientMustResubmitException extends Exception {

    public ClientMustResubmitException(String message) {
        // Carries only the message; it is checked, so callers must catch or declare it.
        super(message);
    }
}
