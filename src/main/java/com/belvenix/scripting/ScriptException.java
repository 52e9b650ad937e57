package com.belvenix.scripting;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A script that failed to compile or run. Its message names the script's source and, for each
 * error, the section and line it fell in (see {@link ScriptExceptionItem}).
 */
public class ScriptException extends Exception {

    public ScriptException(String scriptSourceName, ScriptExceptionItem item, Throwable cause) {
        // One error is reported in the same form as a list of one.
        this(scriptSourceName, Collections.singletonList(item), cause);
    }

    public ScriptException(String scriptSourceName, List<ScriptExceptionItem> items, Throwable cause) {
        super(buildMessage(scriptSourceName, items), cause);
    }

    private static String buildMessage(String scriptSourceName, List items) {
        String message = "Error in " + scriptSourceName + ":";
        for (Iterator i = items.iterator(); i.hasNext();) {
            message += "\n" + i.next();
        }
        return message;
    }
}
