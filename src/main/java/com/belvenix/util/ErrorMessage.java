package com.belvenix.util;

import java.util.HashMap;

/**
 * <code>ErrorMessage</code> is one validation error, sent to the client as
 * <code>{errorMessage: "..."}</code>.
 */
public class ErrorMessage extends HashMap {

    /**
     * The single key errorMessage is the only entry the client reads.
     */
    public ErrorMessage(String message) {
        put("errorMessage", message);
    }
}
