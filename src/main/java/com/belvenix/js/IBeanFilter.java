package com.belvenix.js;

import com.belvenix.datasource.ValidationContext;

import java.util.Map;

/**
 * Decides which properties of a bean or Map are written: <code>filter</code> answers the
 * properties to keep, as a Map.
 */
public interface IBeanFilter {

    /**
     * The kept properties are answered by name, whether obj is a bean or a Map.
     */
    public Map filter(Object obj, ValidationContext validationContext) throws Exception;
}
