package com.belvenix.datasource;

import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.util.ErrorMessage;
import com.belvenix.util.ISCDate;
import com.belvenix.util.ISCTime;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A validator of a type or field: a Map of its properties, <code>type</code> naming the check
 * and <code>errorMessage</code> replacing the default message. The types:
 * <ul>
 * <li>isInteger, isFloat, isBoolean, isDate, isTime: convert the value (Long, Double, Boolean,
 *     Date or, for a date without time, ISCDate, ISCTime); a blank String becomes null</li>
 * <li>isOneOf: the value is one of <code>list</code></li>
 * <li>integerRange: the value lies within <code>min</code> and <code>max</code></li>
 * <li>lengthRange: the length of the value lies within <code>min</code> and <code>max</code></li>
 * <li>regexp: the value matches <code>expression</code></li>
 * <li>hasRelatedRecord: a record of the field's <code>foreignKey</code> ("dataSource.field")
 *     holds the value, found by a fetch on that DataSource</li>
 * </ul>
 */
public class Validator extends HashMap {

    private static Logger log = new Logger(Validator.class.getName());

    /** Answered by validate for a value that fails. */
    static final Object INVALID = new Object();

    private static final String[] DATETIME_FORMATS = {
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"
    };
    private static final String[] TIME_FORMATS = { "HH:mm:ss.SSS", "HH:mm:ss", "HH:mm" };

    public Validator(Map properties) {
        super(properties);
    }

    /**
     * The value checked and converted, or INVALID when it fails; the error is then added to
     * the context, on the field being converted.
     */
    Object validate(Object value, ValidationContext context) throws Exception {
        // A null value passes every validator unchanged, so the caller gets null and never
        // INVALID, and no error is recorded.
        if (value == null) return null;
        String type = get("type") == null ? null : get("type").toString();
        Object result = value;
        // the message when the value fails, else null
        String failure = null;
        if ("isInteger".equals(type)) {
            result = toNumber(Long.class, value);
            if (result == INVALID) failure = "Must be a whole number.";
        } else if ("isFloat".equals(type)) {
            result = toNumber(Double.class, value);
            if (result == INVALID) failure = "Must be a valid decimal.";
        } else if ("isBoolean".equals(type)) {
            result = toBoolean(value);
            if (result == INVALID) failure = "Must be a true or false value.";
        } else if ("isDate".equals(type)) {
            result = toDate(value);
            if (result == INVALID) failure = "Must be a date.";
        } else if ("isTime".equals(type)) {
            result = toTime(value);
            if (result == INVALID) failure = "Must be a time.";
        } else if ("isOneOf".equals(type)) {
            if (!isOneOf(value)) failure = "Not a valid option.";
        } else if ("integerRange".equals(type)) {
            failure = checkRange(value);
        } else if ("lengthRange".equals(type)) {
            failure = checkLength(value);
        } else if ("regexp".equals(type)) {
            if (!matches("expression", value)) failure = "Invalid value.";
        } else if ("hasRelatedRecord".equals(type)) {
            failure = checkRelatedRecord(value, context);
        } else {
            // An unknown type leaves failure null, so the value is answered unchanged and no error
            // is added.
            log.warn("Unknown validator type '" + type + "' at " + context.getPath() + " - ignored");
        }
        if (failure == null) return result;
        Object errorMessage = get("errorMessage");
        // A configured errorMessage replaces every default message, including the range messages
        // that name min and max.
        context.addError(context.getFieldName(), new ErrorMessage(errorMessage != null ? errorMessage.toString() : failure));
        return INVALID;
    }

    private static boolean isBlank(Object value) {
        return value instanceof String && ((String) value).trim().length() == 0;
    }

    // a Long for isInteger, a Double for isFloat; a Boolean or Date is no number
    private static Object toNumber(Class type, Object value) {
        if (isBlank(value)) return null;
        if (value instanceof Boolean || value instanceof Date) return INVALID;
        try {
            return DataTools.convertType(type, value);
        } catch (Exception e) {
            return INVALID;
        }
    }

    private static Object toBoolean(Object value) {
        if (isBlank(value)) return null;
        if (value instanceof Boolean) return value;
        String s = value.toString().trim();
        // Only true, false, 1 and 0 are accepted, with any case for the words; "yes" gives
        // INVALID.
        if ("true".equalsIgnoreCase(s) || "1".equals(s)) return Boolean.TRUE;
        if ("false".equalsIgnoreCase(s) || "0".equals(s)) return Boolean.FALSE;
        return INVALID;
    }

    private static Object toDate(Object value) {
        if (isBlank(value)) return null;
        if (value instanceof Date) return value;
        // A Number is taken as milliseconds since the epoch.
        if (value instanceof Number) return new Date(((Number) value).longValue());
        String s = value.toString().trim();
        // Formats without an offset (XXX) are read in the JVM's default time zone.
        for (int i = 0; i < DATETIME_FORMATS.length; i++) {
            Date date = parse(s, DATETIME_FORMATS[i]);
            if (date != null) return date;
        }
        // A date-only string is tried after every date-time format, so only a value with no time
        // part becomes an ISCDate.
        Date date = parse(s, "yyyy-MM-dd");
        return date != null ? new ISCDate(date.getTime()) : INVALID;
    }

    private static Object toTime(Object value) {
        if (isBlank(value)) return null;
        if (value instanceof ISCTime) return value;
        // The Date's full milliseconds are kept, date part included.
        if (value instanceof Date) return new ISCTime(((Date) value).getTime());
        if (value instanceof Number) return new ISCTime(((Number) value).longValue());
        String s = value.toString().trim();
        for (int i = 0; i < TIME_FORMATS.length; i++) {
            Date date = parse(s, TIME_FORMATS[i]);
            if (date != null) return new ISCTime(date.getTime());
        }
        return INVALID;
    }

    // the date the whole string gives in that format, or null
    private static Date parse(String s, String format) {
        // A new SimpleDateFormat on every call, since that class is not safe to share between
        // threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        // Non-lenient, so "2021-02-30" fails instead of rolling over to March.
        dateFormat.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = dateFormat.parse(s, pos);
        // The whole string must be consumed: "12:30:45" under "HH:mm" stops at index 5 of 8 and
        // gives null.
        return date != null && pos.getIndex() == s.length() ? date : null;
    }

    private boolean isOneOf(Object value) {
        Object list = get("list");
        // Without a Collection under list, every value passes.
        if (!(list instanceof Collection)) return true;
        for (Iterator i = ((Collection) list).iterator(); i.hasNext();) {
            Object option = i.next();
            // Options are also compared by toString, so a Long 3 matches the option "3".
            if (option != null && (option.equals(value) || option.toString().equals(value.toString()))) {
                return true;
            }
        }
        return false;
    }

    // the message for a value outside min..max, or null
    private String checkRange(Object value) throws Exception {
        double number;
        if (value instanceof Number) {
            number = ((Number) value).doubleValue();
        } else {
            try {
                // Decimals are accepted here, so 2.5 is checked against the bounds rather than
                // refused.
                number = Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException e) {
                return "Must be a number.";
            }
        }
        Double min = getNumber("min");
        Double max = getNumber("max");
        // Both bounds are inclusive; min is checked first.
        if (min != null && number < min.doubleValue()) return "Must be no less than " + format(min) + ".";
        if (max != null && number > max.doubleValue()) return "Must be no more than " + format(max) + ".";
        return null;
    }

    private String checkLength(Object value) throws Exception {
        // The length of the value's toString, so the Long 12345 has length 5.
        int length = value.toString().length();
        Double min = getNumber("min");
        Double max = getNumber("max");
        if (min != null && length < min.doubleValue()) return "Must be at least " + format(min) + " characters.";
        if (max != null && length > max.doubleValue()) return "Must be no more than " + format(max) + " characters.";
        return null;
    }

    private Double getNumber(String property) throws Exception {
        return (Double) DataTools.convertType(Double.class, get(property));
    }

    private static String format(Double number) {
        double d = number.doubleValue();
        // 10.0 prints as "10" and 2.5 as "2.5".
        return d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d);
    }

    private boolean matches(String property, Object value) {
        Object expression = get(property);
        if (expression == null) return true;
        // find() succeeds on a match anywhere in the value; the expression needs ^ and $ to cover
        // the whole value.
        return Pattern.compile(expression.toString()).matcher(value.toString()).find();
    }

    // the message when no record of the field's foreignKey holds the value, or null
    private String checkRelatedRecord(Object value, ValidationContext context) throws Exception {
        DSField field = (DSField) context.templateContext.get("field");
        String foreignKey = field == null ? null : field.getForeignKey();
        if (foreignKey == null) {
            log.warn("hasRelatedRecord validator at " + context.getPath() + " on a field without foreignKey - ignored");
            return null;
        }
        int dot = foreignKey.lastIndexOf('.');
        // A foreignKey without a dot names a field of the current DataSource, and dot + 1 is then
        // 0, so the whole key is the field name.
        String dsName = dot >= 0 ? foreignKey.substring(0, dot) :
            (context.getCurrentDataSource() == null ? null : context.getCurrentDataSource().getName());
        DSRequest fetch = new DSRequest(dsName, "fetch");
        // the fetch runs in the same queue (and transaction) as the request being validated
        fetch.rpc = context.getRPCManager();
        fetch.setRequestContext(context.getRequestContext());
        fetch.setCriteria(foreignKey.substring(dot + 1), value);
        // Any row at all is enough for the value to pass.
        return fetch.execute().getRowCount() == 0 ? "Related record does not exist." : null;
    }
}
