package com.belvenix.util;

import java.util.Date;

/**
 * <code>ISCTime</code> is a time of day without a date (a "time" field's value).
 */
public class ISCTime extends Date {

    /**
     * time is milliseconds since the epoch; the date part is kept as given.
     */
    public ISCTime(long time) {
        super(time);
    }
}
