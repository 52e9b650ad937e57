/*
 * Loads server.properties once, on the first getGlobal call, and answers typed lookups on it.
 * Every getter goes through getString, which trims the value and expands $name references to other
 * settings, so the typed getters, the lists and getSubtree all see expanded values. If the file is
 * absent, the configuration is empty and each getter returns null or its default.
 */
package com.belvenix.base;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * <code>Config</code> holds the settings of <code>server.properties</code>, read from the
 * classpath.  A value may refer to another setting as <code>$name</code> (e.g.
 * <code>$webRoot/shared/ds</code>); <code>webRoot: __AUTODETECT__</code> is replaced by the
 * servlet context's real path when the first servlet or filter starts.
 */
public class Config {

    /**
     * Marker value that webRoot can hold until it is replaced by the detected path.
     */
    public static final String AUTODETECT = "__AUTODETECT__";

    private static Config global;

    private Properties props = new Properties();

    public static synchronized Config getGlobal() {
        if (global == null) {
            global = new Config();
            try {
                // A missing file is not an error: the stream is null and no properties are loaded.
                InputStream is = Config.class.getClassLoader().getResourceAsStream("server.properties");
                if (is != null) {
                    try { global.props.load(is); } finally { is.close(); }
                }
            } catch (Exception e) {
                // An I/O failure while loading becomes an unchecked exception, so callers need not
                // declare it.
                throw new RuntimeException("Could not read server.properties", e);
            }
        }
        return global;
    }

    public static Object getProperty(String key) {
        return getGlobal().get(key);
    }

    public void put(String key, String value) {
        props.setProperty(key, value);
    }

    public Object get(String key) {
        return getString(key);
    }

    public String getString(String key) {
        String value = props.getProperty(key);
        if (value == null) return null;
        value = value.trim();
        // substitute $name references to other settings
        int start = value.indexOf('$');
        while (start >= 0) {
            int end = start + 1;
            // A name runs over identifier characters and dots: "$a.b/x" looks up "a.b" and keeps
            // "/x".
            while (end < value.length() && (Character.isJavaIdentifierPart(value.charAt(end))
                                            || value.charAt(end) == '.')) end++;
            String ref = value.substring(start + 1, end);
            // A self-reference is left as written instead of recursing forever; an unknown name is
            // also left as written.
            String refValue = ref.equals(key) ? null : getString(ref);
            if (refValue != null) {
                value = value.substring(0, start) + refValue + value.substring(end);
                // With dsPath = "$webRoot/shared/ds" and webRoot = "/srv/app", the result is
                // "/srv/app/shared/ds", and the search resumes after the inserted "/srv/app".
                start = value.indexOf('$', start + refValue.length());
            } else {
                start = value.indexOf('$', end);
            }
        }
        return value;
    }

    public String getString(String key, String defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : value;
    }

    public String getPath(String key) {
        String value = getString(key);
        if (value == null) return null;
        value = value.replace('\\', '/');
        // "C:\web\" becomes "C:/web", but a value of just "/" is kept.
        if (value.length() > 1 && value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key);
        if (value == null || value.equals("")) return defaultValue;
        // Only true or yes in any case, or "1", give true; any other non-empty value gives false.
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1");
    }

    public int getInt(String key, int defaultValue) {
        String value = getString(key);
        if (value == null || value.equals("")) return defaultValue;
        // A non-numeric value throws NumberFormatException instead of returning the default.
        return Integer.parseInt(value);
    }

    public long getLong(String key, long defaultValue) {
        String value = getString(key);
        if (value == null || value.equals("")) return defaultValue;
        return Long.parseLong(value);
    }

    /** A comma-separated setting as a List; null when the key is absent. */
    public List getList(String key) {
        String value = getString(key);
        if (value == null) return null;
        // Unlike getCommaSeparatedList, an absent key gives null here, so callers can tell an
        // absent setting from an empty one.
        return getCommaSeparatedList(key);
    }

    public List getList(String key, List defaultValue) {
        List value = getList(key);
        return value == null ? defaultValue : value;
    }

    public List getCommaSeparatedList(String key) {
        List result = new ArrayList();
        String value = getString(key);
        if (value == null) return result;
        String[] parts = value.split(",");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            // Blank entries are dropped: "a, ,b" gives [a, b].
            if (part.length() > 0) result.add(part);
        }
        return result;
    }

    /** The settings under <code>prefix.</code>, keyed by the rest of their names. */
    public Map getSubtree(String prefix) {
        Map result = new HashMap();
        String start = prefix + ".";
        for (Iterator i = props.stringPropertyNames().iterator(); i.hasNext();) {
            String key = (String)i.next();
            // With prefix "authentication.ldap", the key "authentication.ldap.host" is stored as
            // "host", with its value expanded.
            if (key.startsWith(start)) result.put(key.substring(start.length()), getString(key));
        }
        return result;
    }
}
