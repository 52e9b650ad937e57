package com.belvenix.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <code>ErrorReport</code> holds the validation errors of one record: field name to its
 * ErrorMessage, or to a List of them when a field has several.
 */
public class ErrorReport extends LinkedHashMap {

    public void addError(String fieldName, ErrorMessage error) {
        DataTools.putMultiple(this, fieldName, error);
    }

    /**
     * The errors of a validation (record path to ErrorReport, or field name to error) gathered
     * into one ErrorReport by field name.
     */
    public static Map toImpliedForm(Map errors) {
        ErrorReport report = new ErrorReport();
        for (Iterator i = errors.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            Object value = errors.get(key);
            // An ErrorMessage is itself a Map, so it is excluded here and filed under its own key,
            // not walked as a map of field errors.
            Map fieldErrors = value instanceof Map && !(value instanceof ErrorMessage) ? (Map)value : DataTools.buildMap(key.toString(), value);
            for (Iterator j = fieldErrors.keySet().iterator(); j.hasNext();) {
                String fieldName = j.next().toString();
                Object fieldError = fieldErrors.get(fieldName);
                // Errors for a field name already filled by an earlier record go under that same
                // name, not a second key.
                DataTools.putCombinedList(report, fieldName, fieldError);
            }
        }
        return report;
    }
}
