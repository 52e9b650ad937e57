package com.belvenix.util;

import com.belvenix.base.Config;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * <code>DataTools</code> holds static helpers for the framework's data structures: Lists and
 * Maps, type conversion, bean properties, paths and mime types.
 */
public class DataTools {

    private static Logger log = new Logger(DataTools.class.getName());

    //--------------------------------------------------------------------------------
    // Lists and Maps
    //--------------------------------------------------------------------------------

    /** A new (Serializable, mutable) Map holding one entry. */
    public static Map buildMap(String key, Object value) {
        Map map = new LinkedHashMap();
        map.put(key, value);
        return map;
    }

    public static Map buildMap(String key1, Object value1, String key2, Object value2) {
        Map map = buildMap(key1, value1);
        map.put(key2, value2);
        return map;
    }

    /** A new mutable List holding the one value. */
    public static List buildList(Object value) {
        List list = new ArrayList();
        list.add(value);
        return list;
    }

    /**
     * Splits <code>string</code> at each occurrence of the literal <code>separator</code>,
     * keeping empty pieces (so "a=" gives "a" and "").  A null string gives an empty List.
     */
    public static List simpleSplit(String string, String separator) {
        List result = new ArrayList();
        if (string == null) return result;
        int start = 0;
        int index;
        while ((index = string.indexOf(separator, start)) != -1) {
            result.add(string.substring(start, index));
            start = index + separator.length();
        }
        result.add(string.substring(start));
        return result;
    }

    /** The comma-separated entries of <code>string</code>, each trimmed; empty entries stay. */
    public static List commaSeparatedStringToList(String string) {
        List result = new ArrayList();
        for (Iterator i = simpleSplit(string, ",").iterator(); i.hasNext();) {
            result.add(((String)i.next()).trim());
        }
        return result;
    }

    /** The number of newline characters in <code>string</code>. */
    public static int countCompleteLines(String string) {
        int count = 0;
        for (int i = string.indexOf('\n'); i != -1; i = string.indexOf('\n', i + 1)) count++;
        return count;
    }

    /** Null-safe substring test. */
    public static boolean contains(String string, String substring) {
        return string != null && substring != null && string.indexOf(substring) != -1;
    }

    //--------------------------------------------------------------------------------
    // Type conversion
    //--------------------------------------------------------------------------------

    /** The wrapper class of a primitive class; other classes are returned unchanged. */
    private static Class wrapperClass(Class type) {
        if (!type.isPrimitive()) return type;
        return Array.get(Array.newInstance(type, 1), 0).getClass();
    }

    /**
     * Converts <code>value</code> to <code>type</code>: numbers to and from each other and
     * Strings, Strings and numbers to Booleans, Dates (including ISCDate and ISCTime) and enums,
     * and anything to a String.  A value that is already of the type, or a type that is none of
     * these, gives the value unchanged.  A String that is no number throws
     * NumberFormatException; a fraction converted to an integral type throws
     * ArithmeticException.
     */
    public static Object convertType(Class type, Object value) throws Exception {
        if (value == null || type == null) return value;
        Class target = wrapperClass(type);
        if (target.isInstance(value)) return value;

        if (target == String.class) return value.toString();
        if (target == Boolean.class) {
            if (value instanceof Number) return Boolean.valueOf(((Number)value).doubleValue() != 0);
            return asBooleanObject(value);
        }
        if (Number.class.isAssignableFrom(target)) return convertNumber(target, value);
        if (Date.class.isAssignableFrom(target)) {
            long time;
            if (value instanceof Date) time = ((Date)value).getTime();
            else if (value instanceof Number) time = ((Number)value).longValue();
            else time = parseDate(value.toString().trim());
            if (target == Date.class) return new Date(time);
            return target.getConstructor(new Class[] {long.class}).newInstance(new Object[] {Long.valueOf(time)});
        }
        if (target.isEnum()) return Enum.valueOf(target, value.toString());
        return value;
    }

    private static Object convertNumber(Class target, Object value) {
        if (value instanceof Date) value = Long.valueOf(((Date)value).getTime());
        if (value instanceof Boolean) value = Integer.valueOf(((Boolean)value).booleanValue() ? 1 : 0);
        if (target == Double.class) {
            return value instanceof Number ? Double.valueOf(((Number)value).doubleValue())
                                           : Double.valueOf(value.toString().trim());
        }
        if (target == Float.class) {
            return value instanceof Number ? Float.valueOf(((Number)value).floatValue())
                                           : Float.valueOf(value.toString().trim());
        }
        BigDecimal number = new BigDecimal(value.toString().trim());
        if (target == Integer.class) return Integer.valueOf(number.intValueExact());
        if (target == Long.class) return Long.valueOf(number.longValueExact());
        if (target == Short.class) return Short.valueOf(number.shortValueExact());
        if (target == Byte.class) return Byte.valueOf(number.byteValueExact());
        if (target == BigInteger.class) return number.toBigIntegerExact();
        return number;
    }

    private static final String[] dateFormats = {
        "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss"
    };

    /**
     * Parses an XML Schema style date, datetime or time (a trailing "Z" means UTC), or a number
     * of milliseconds.
     */
    private static long parseDate(String string) throws ParseException {
        boolean utc = string.endsWith("Z");
        if (utc) string = string.substring(0, string.length() - 1);
        for (int i = 0; i < dateFormats.length; i++) {
            SimpleDateFormat format = new SimpleDateFormat(dateFormats[i]);
            format.setLenient(false);
            if (utc) format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(string, position);
            if (date != null && position.getIndex() == string.length()) return date.getTime();
        }
        try {
            return Long.parseLong(string);
        } catch (NumberFormatException e) {
            throw new ParseException("Unparseable date: " + string, 0);
        }
    }

    /** Boolean.TRUE or FALSE for a Boolean or a "true"/"false" String; null for null. */
    public static Boolean asBooleanObject(Object value) {
        if (value == null) return null;
        if (value instanceof Boolean) return (Boolean)value;
        return Boolean.valueOf("true".equalsIgnoreCase(value.toString().trim()));
    }

    //--------------------------------------------------------------------------------
    // Bean properties
    //--------------------------------------------------------------------------------

    /** The bean's properties by name (a new Map, without "class"). */
    public static Map getPropertyDescriptors(Object bean) throws Exception {
        Map result = new LinkedHashMap();
        PropertyDescriptor[] descriptors = Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
        for (int i = 0; i < descriptors.length; i++) {
            if (!"class".equals(descriptors[i].getName())) result.put(descriptors[i].getName(), descriptors[i]);
        }
        return result;
    }

    /**
     * Sets each entry of <code>properties</code> on <code>target</code>: through the setter of
     * that name, the value converted to the setter's parameter type with convertType, or else
     * through a public field of that name.  Keys with neither are ignored.  An exception thrown
     * by a setter is passed on wrapped in an InvocationTargetException.
     */
    public static void setProperties(Map properties, Object target) throws Exception {
        if (properties == null) return;
        Map descriptors = getPropertyDescriptors(target);
        for (Iterator i = properties.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            Object value = properties.get(key);
            PropertyDescriptor descriptor = (PropertyDescriptor)descriptors.get(key);
            Method setter = descriptor == null ? null : descriptor.getWriteMethod();
            if (setter != null) {
                setter.invoke(target, new Object[] {convertType(setter.getParameterTypes()[0], value)});
                continue;
            }
            Field field;
            try {
                field = target.getClass().getField(key.toString());
            } catch (NoSuchFieldException e) {
                log.debug("No property '" + key + "' on " + target.getClass().getName() + " - ignored");
                continue;
            }
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) continue;
            field.set(target, convertType(field.getType(), value));
        }
    }

    //--------------------------------------------------------------------------------
    // Printing
    //--------------------------------------------------------------------------------

    /** A readable, indented rendering of Maps, Collections, arrays and values, for logs. */
    public static String prettyPrint(Object obj) {
        StringBuffer sb = new StringBuffer();
        prettyPrint(obj, sb, "");
        return sb.toString();
    }

    private static void prettyPrint(Object obj, StringBuffer sb, String indent) {
        String inner = indent + "    ";
        if (obj instanceof Map) {
            Map map = (Map)obj;
            sb.append("{");
            for (Iterator i = map.keySet().iterator(); i.hasNext();) {
                Object key = i.next();
                sb.append("\n").append(inner).append(key).append(":");
                prettyPrint(map.get(key), sb, inner);
                if (i.hasNext()) sb.append(",");
            }
            sb.append(map.isEmpty() ? "}" : "\n" + indent + "}");
        } else if (obj instanceof Collection || (obj != null && obj.getClass().isArray())) {
            Collection items;
            if (obj instanceof Collection) {
                items = (Collection)obj;
            } else {
                items = new ArrayList();
                for (int i = 0; i < Array.getLength(obj); i++) items.add(Array.get(obj, i));
            }
            sb.append("[");
            for (Iterator i = items.iterator(); i.hasNext();) {
                sb.append("\n").append(inner);
                prettyPrint(i.next(), sb, inner);
                if (i.hasNext()) sb.append(",");
            }
            sb.append(items.isEmpty() ? "]" : "\n" + indent + "]");
        } else if (obj instanceof String) {
            sb.append('"').append(obj).append('"');
        } else {
            sb.append(obj);
        }
    }

    /** The stack trace of <code>t</code> as printed by printStackTrace. */
    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    //--------------------------------------------------------------------------------
    // Paths, files and mime types
    //--------------------------------------------------------------------------------

    /** True unless <code>path</code> is absolute ("/x", "\x" or "C:/x"). */
    public static boolean pathIsRelative(String path) {
        if (path.startsWith("/") || path.startsWith("\\")) return false;
        if (path.length() > 1 && path.charAt(1) == ':' && Character.isLetter(path.charAt(0))) return false;
        return !new File(path).isAbsolute();
    }

    /** A relative path made absolute against webRoot; an absolute path is returned as is. */
    public static String makePathAbsolute(String path) {
        if (path == null || !pathIsRelative(path)) return path;
        return Config.getGlobal().getPath("webRoot") + "/" + path;
    }

    /**
     * Whether files under <code>webRoot</code> must be read through the servlet container
     * rather than from disk: true when it is no directory on this machine (e.g. an unexploded
     * war).
     */
    public static boolean isContainerIOPath(String webRoot) {
        return webRoot == null || !new File(webRoot).isDirectory();
    }

    public static InputStream inputStreamForFilename(String filename) throws IOException {
        return new ISCFile(filename).getInputStream();
    }

    /** The lowercase mime type for a file name extension (without the dot), or null if unknown. */
    public static String mimeTypeForExtension(String extension) {
        if (extension == null) return null;
        String mimeType = URLConnection.getFileNameMap().getContentTypeFor("file." + extension.toLowerCase());
        return mimeType == null ? null : mimeType.toLowerCase();
    }

    /** The lowercase mime type for a file name or path, by its extension, or null if unknown. */
    public static String mimeTypeForFileName(String fileName) {
        if (fileName == null) return null;
        int dot = fileName.lastIndexOf('.');
        if (dot == -1 || fileName.indexOf('/', dot) != -1) return null;
        return mimeTypeForExtension(fileName.substring(dot + 1));
    }
}
