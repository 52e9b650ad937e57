package com.belvenix.base;

/**
 * Thrown when an update or remove reaches a DataSource without values for its primary key(s).
 */
public class UpdateWithoutPKException extends Exception {

    /**
     * The message is passed unchanged to Exception, so getMessage returns it as given.
     */
    public UpdateWithoutPKException(String message) {
        super(message);
    }
}
