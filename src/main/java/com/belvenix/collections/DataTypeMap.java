/*
 * Wraps a Map and reads its values by String key, either raw or converted: getString renders any
 * value with toString, and getBoolean hands the value and a default to DataTools.asBoolean. Writes
 * go straight to the wrapped Map, which the caller may still hold.
 */
package com.belvenix.collections;

import com.belvenix.util.DataTools;

import java.util.HashMap;
import java.util.Map;

/**
 * <code>DataTypeMap</code> wraps a Map and reads its values as the types the caller wants.
 */
public class DataTypeMap {

    private Map map;

    public DataTypeMap() {
        this(new HashMap());
    }

    public DataTypeMap(Map map) {
        // A null map becomes an empty HashMap, so later calls need no null check.
        this.map = map == null ? new HashMap() : map;
    }

    public Object get(String key) {
        return map.get(key);
    }

    public Object put(String key, Object value) {
        return map.put(key, value);
    }

    public Object remove(String key) {
        return map.remove(key);
    }

    public String getString(String key) {
        Object value = map.get(key);
        // A missing key and a null value both give null.
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return DataTools.asBoolean(map.get(key), defaultValue);
    }
}
