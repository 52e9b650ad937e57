package com.belvenix.util;

import java.util.Date;

/**
 * <code>ISCDate</code> is a date without a time of day (a "date" field's value).
 */
public class ISCDate extends Date {

    /**
     * time is milliseconds since the epoch; the time of day is not cleared here.
     */
    public ISCDate(long time) {
        super(time);
    }
}
