package com.belvenix.util;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.base.ReflectionArgument;
import com.belvenix.base.VersionSafeChecker;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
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
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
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
        // LinkedHashMap keeps insertion order, so entries come back in the order they were given.
        Map map = new LinkedHashMap();
        map.put(key, value);
        return map;
    }

    public static Map buildMap(String key1, Object value1, String key2, Object value2) {
        // A repeated key keeps its first position but takes value2.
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

    /** A new mutable List holding the one value. */
    public static List makeList(Object value) {
        return buildList(value);
    }

    /** The value itself if it is a List, an empty List for null, else a new List holding it. */
    public static List makeListIfSingle(Object value) {
        // A List is returned itself, not copied, so adding to the result changes the caller's
        // list.
        if (value instanceof List) return (List)value;
        List list = new ArrayList();
        if (value != null) list.add(value);
        return list;
    }

    public static List arrayToList(Object[] array) {
        // Arrays.asList is fixed-size. The ArrayList copy can grow and does not write through to
        // the array. A null array gives null.
        return array == null ? null : new ArrayList(Arrays.asList(array));
    }

    /** The entries' toString() values as an array (null entries stay null). */
    public static String[] listToStringArray(Collection list) {
        // The array is sized from size(), so the collection must not change while it is copied.
        String[] result = new String[list.size()];
        int index = 0;
        for (Iterator i = list.iterator(); i.hasNext(); index++) {
            Object value = i.next();
            result[index] = value == null ? null : value.toString();
        }
        return result;
    }

    /** Adds the entries of <code>items</code> (if any) to <code>list</code>. */
    public static void addAll(List list, Collection items) {
        if (items != null) list.addAll(items);
    }

    /** Adds the entries of <code>items</code> (if any) to <code>list</code>, as addAll does. */
    public static void addAsList(List list, List items) {
        addAll(list, items);
    }

    /** Adds the entries of <code>items</code> that <code>set</code> does not hold yet. */
    public static void addDisjunctionToSet(List set, List items) {
        // contains compares with equals. Order is kept, and a value repeated in items is added
        // once, since it is already in set after the first add.
        for (Iterator i = items.iterator(); i.hasNext();) {
            Object item = i.next();
            if (!set.contains(item)) set.add(item);
        }
    }

    /**
     * A new List of the entries of <code>a</code> followed by those of <code>b</code>, each
     * taken as a List if it is one and as a single entry otherwise; null if both are null.
     */
    public static Object combineAsLists(Object a, Object b) {
        if (a == null && b == null) return null;
        // Copied, so a List passed as a or b is never changed. For example, ([1,2], 3) gives
        // [1,2,3], and (null, 3) gives [3].
        List result = new ArrayList(makeListIfSingle(a));
        result.addAll(makeListIfSingle(b));
        return result;
    }

    /** Whether <code>list</code> holds <code>obj</code> itself (not just an equal object). */
    public static boolean containsByReference(List list, Object obj) {
        if (list == null) return false;
        for (Iterator i = list.iterator(); i.hasNext();) {
            // Compared with ==, so equal but distinct objects do not count.
            if (i.next() == obj) return true;
        }
        return false;
    }

    /** Copies <code>source</code>'s entries over <code>dest</code> and returns dest; a null source copies nothing. */
    public static Map mapMerge(Map source, Map dest) {
        if (source != null) dest.putAll(source);
        return dest;
    }

    /** Copies the entries of <code>source</code> whose keys <code>dest</code> does not hold. */
    public static void putAllNotPresent(Map dest, Map source) {
        if (source == null) return;
        for (Iterator i = source.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            // containsKey is used, so a key present with a null value is not overwritten.
            if (!dest.containsKey(key)) dest.put(key, source.get(key));
        }
    }

    /** A new Map of the entries of <code>map</code> whose keys <code>exclude</code> does not hold. */
    public static Map mapDisjunction(Map map, Map exclude) {
        Map result = new LinkedHashMap(map);
        if (exclude != null) result.keySet().removeAll(exclude.keySet());
        return result;
    }

    /** A new Map of the entries of <code>map</code> whose keys are in <code>keys</code>; null for null. */
    public static Map subsetMap(Map map, List keys) {
        if (map == null) return null;
        Map result = new LinkedHashMap();
        // The result follows the order of keys, not of map. Keys that map lacks are left out.
        for (Iterator i = keys.iterator(); i.hasNext();) {
            Object key = i.next();
            if (map.containsKey(key)) result.put(key, map.get(key));
        }
        return result;
    }

    /** A new Map from each value of <code>map</code> to its key. */
    public static Map reverseMap(Map map) {
        Map result = new LinkedHashMap();
        if (map == null) return result;
        for (Iterator i = map.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            // Values that repeat keep only the last key, at the first one's position. For example,
            // {a:1, b:1} gives {1:b}.
            result.put(map.get(key), key);
        }
        return result;
    }

    /** A new ordered Map from each entry of <code>list</code> to itself. */
    public static Map identityMap(List list) {
        Map result = new LinkedHashMap();
        for (Iterator i = list.iterator(); i.hasNext();) {
            Object value = i.next();
            // Equal entries collapse into one key.
            result.put(value, value);
        }
        return result;
    }

    /**
     * A new ordered Map of the records in <code>list</code> (Maps), keyed by each one's value
     * for <code>property</code>.
     */
    public static Map indexOnProperty(List list, String property) {
        Map result = new LinkedHashMap();
        if (list == null) return result;
        for (Iterator i = list.iterator(); i.hasNext();) {
            Map record = (Map)i.next();
            // Records that share a value keep only the last one, at the first one's position. A
            // record without the property is indexed under null.
            result.put(record.get(property), record);
        }
        return result;
    }

    /**
     * The values of <code>row</code> for the keys of <code>remap</code>, in remap's order and
     * renamed to remap's values.  A key that row lacks is left out, or put with null when
     * <code>keepMissing</code> is set.  A null remap gives the row unchanged.
     */
    public static Map remapRow(Map row, Map remap, boolean keepMissing) {
        if (remap == null) return row;
        Map result = new LinkedHashMap();
        for (Iterator i = remap.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            // For example, row {a:1} with remap {a:x, b:y} gives {x:1}, or {x:1, y:null} with
            // keepMissing. Two keys renamed alike keep the later value.
            if (row.containsKey(key) || keepMissing) result.put(remap.get(key), row.get(key));
        }
        return result;
    }

    /** Adds one to the Integer count under <code>key</code> (missing counts as 0). */
    public static void incrementIntInMap(Map map, String key) {
        Integer count = (Integer)map.get(key);
        // A value stored under the key that is not an Integer throws ClassCastException. Past
        // Integer.MAX_VALUE the count wraps to negative.
        map.put(key, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
    }

    /**
     * Puts <code>value</code> under <code>key</code>; when the key is already present, its
     * values are kept together in a List.
     */
    public static void putMultiple(Map map, String key, Object value) {
        if (!map.containsKey(key)) {
            map.put(key, value);
            return;
        }
        Object existing = map.get(key);
        // A List stored as the first value is appended to, not nested, so later values join it.
        // This changes that List in place.
        if (existing instanceof List) {
            ((List)existing).add(value);
        } else {
            List list = new ArrayList();
            list.add(existing);
            list.add(value);
            map.put(key, list);
        }
    }

    /** Puts <code>value</code> under <code>key</code>, combined (see combineAsLists) with a value already there. */
    public static void putCombinedList(Map map, String key, Object value) {
        // Unlike putMultiple, both sides are flattened. For example, {k:1} with value [2,3] gives
        // {k:[1,2,3]}. A present null combined with a null value stays null.
        if (!map.containsKey(key)) map.put(key, value);
        else map.put(key, combineAsLists(map.get(key), value));
    }

    /** A copy of nested Maps and Collections (of the same classes where possible); other values are shared. */
    public static Object deepClone(Object obj) throws Exception {
        if (obj instanceof Map) {
            Map source = (Map)obj;
            Map copy;
            try {
                // The same Map class is used when it can be made with no arguments. Otherwise,
                // such as for wrappers from Collections, a LinkedHashMap is used. A TreeMap's
                // comparator is not carried over.
                copy = (Map)obj.getClass().getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                copy = new LinkedHashMap();
            }
            for (Iterator i = source.keySet().iterator(); i.hasNext();) {
                Object key = i.next();
                copy.put(key, deepClone(source.get(key)));
            }
            return copy;
        }
        if (obj instanceof Collection) {
            Collection copy;
            try {
                copy = (Collection)obj.getClass().getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                copy = new ArrayList();
            }
            // Arrays are not Collections, so they are shared, not copied.
            for (Iterator i = ((Collection)obj).iterator(); i.hasNext();) copy.add(deepClone(i.next()));
            return copy;
        }
        return obj;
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
        // For example, "a,,b" split at "," gives ["a","","b"], and "" gives [""].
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
            // For example, " a, b ," gives ["a","b",""]. A null string gives an empty List.
            result.add(((String)i.next()).trim());
        }
        return result;
    }

    /** The number of newline characters in <code>string</code>. */
    public static int countCompleteLines(String string) {
        int count = 0;
        // A last line without a newline is not counted: "a\nb" gives 1.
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
        // Element 0 of a new one-element primitive array is the boxed default value, whose class
        // is the wrapper: int.class gives Integer.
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
        // A null value stays null even for a primitive type. Reflection then refuses it when it is
        // set.
        if (value == null || type == null) return value;
        Class target = wrapperClass(type);
        // Checked against the wrapper, so an Integer meant for int.class passes unchanged.
        if (target.isInstance(value)) return value;

        if (target == String.class) return value.toString();
        if (target == Boolean.class) {
            // Any nonzero number is true: 0.5 gives true.
            if (value instanceof Number) return Boolean.valueOf(((Number)value).doubleValue() != 0);
            // Any other value is true only when its text reads "true". For example, "yes" gives
            // false.
            return asBooleanObject(value);
        }
        if (Number.class.isAssignableFrom(target)) return convertNumber(target, value);
        if (Date.class.isAssignableFrom(target)) {
            long time;
            // A Number counts as epoch milliseconds. Any other value is parsed from its trimmed
            // text.
            if (value instanceof Date) time = ((Date)value).getTime();
            else if (value instanceof Number) time = ((Number)value).longValue();
            else time = parseDate(value.toString().trim());
            if (target == Date.class) return new Date(time);
            // Other Date types, such as ISCDate and ISCTime, must have a public constructor taking
            // a long. Otherwise this throws NoSuchMethodException.
            return target.getConstructor(new Class[] {long.class}).newInstance(new Object[] {Long.valueOf(time)});
        }
        // The exact, case-sensitive constant name is required. An unknown name throws
        // IllegalArgumentException.
        if (target.isEnum()) return Enum.valueOf(target, value.toString());
        return value;
    }

    private static Object convertNumber(Class target, Object value) {
        // A Date counts as its epoch milliseconds, and a Boolean as 1 or 0.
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
        // Going through BigDecimal of the value's text makes fractions and range errors throw
        // instead of being cut off. "3.0" gives 3, but "3.5" to Integer or 300 to Byte throws
        // ArithmeticException. Text that is not a number throws NumberFormatException.
        BigDecimal number = new BigDecimal(value.toString().trim());
        if (target == Integer.class) return Integer.valueOf(number.intValueExact());
        if (target == Long.class) return Long.valueOf(number.longValueExact());
        if (target == Short.class) return Short.valueOf(number.shortValueExact());
        if (target == Byte.class) return Byte.valueOf(number.byteValueExact());
        if (target == BigInteger.class) return number.toBigIntegerExact();
        // Any other Number target, BigDecimal included, gets the BigDecimal.
        return number;
    }

    /**
     * The formats are tried in this order, and one counts only if it takes the whole string. The
     * last one is the form of Date.toString().
     */
    private static final String[] dateFormats = {
        "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss",
        "EEE MMM dd HH:mm:ss zzz yyyy"
    };

    /**
     * Parses an XML Schema style date, datetime or time (a trailing "Z" means UTC), a Date's own
     * toString() form, or a number of milliseconds.
     */
    private static long parseDate(String string) throws ParseException {
        // Only a trailing "Z" is understood. An offset such as "+02:00" fits no format and ends in
        // the ParseException below.
        boolean utc = string.endsWith("Z");
        if (utc) string = string.substring(0, string.length() - 1);
        for (int i = 0; i < dateFormats.length; i++) {
            // A new format is made each time because SimpleDateFormat is not thread-safe.
            // Locale.US makes day and month names parse whatever the default locale is.
            SimpleDateFormat format = new SimpleDateFormat(dateFormats[i], java.util.Locale.US);
            // Non-lenient parsing rejects out-of-range fields, such as month 13.
            format.setLenient(false);
            // Without "Z", the JVM's default time zone applies.
            if (utc) format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(string, position);
            // parse with a ParsePosition accepts a prefix of the string, hence the check that the
            // whole string was used. A time alone falls on the epoch day.
            if (date != null && position.getIndex() == string.length()) return date.getTime();
        }
        try {
            // A plain number is taken as epoch milliseconds.
            return Long.parseLong(string);
        } catch (NumberFormatException e) {
            throw new ParseException("Unparseable date: " + string, 0);
        }
    }

    /** Boolean.TRUE or FALSE for a Boolean or a "true"/"false" String; null for null. */
    public static Boolean asBooleanObject(Object value) {
        if (value == null) return null;
        if (value instanceof Boolean) return (Boolean)value;
        // Anything other than "true" (case and outer spaces ignored) is false, never null.
        return Boolean.valueOf("true".equalsIgnoreCase(value.toString().trim()));
    }

    public static boolean asBoolean(Object value, boolean defaultValue) {
        Boolean result = asBooleanObject(value);
        return result == null ? defaultValue : result.booleanValue();
    }

    public static Boolean getBooleanObject(Map map, String key) {
        return map == null ? null : asBooleanObject(map.get(key));
    }

    public static boolean getBoolean(Map map, String key) {
        return getBoolean(map, key, false);
    }

    public static boolean getBoolean(Map map, String key, boolean defaultValue) {
        return asBoolean(map == null ? null : map.get(key), defaultValue);
    }

    //--------------------------------------------------------------------------------
    // Bean properties
    //--------------------------------------------------------------------------------

    /** The bean's properties by name (a new Map, without "class"). */
    public static Map getPropertyDescriptors(Object bean) throws Exception {
        Map result = new LinkedHashMap();
        PropertyDescriptor[] descriptors = Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
        for (int i = 0; i < descriptors.length; i++) {
            // getBeanInfo also lists the "class" property that getClass gives, so it is dropped
            // here.
            if (!"class".equals(descriptors[i].getName())) result.put(descriptors[i].getName(), descriptors[i]);
        }
        return result;
    }

    /**
     * The readable properties of <code>bean</code> named in <code>propertyNames</code> (all of
     * them, without "class", when null), as a new Map; names it lacks are left out.  For a Map,
     * its entries under those names.
     */
    public static Map getProperties(Object bean, Collection propertyNames) throws Exception {
        Map result = new LinkedHashMap();
        if (bean instanceof Map) {
            Map map = (Map)bean;
            // With no names given, a Map gives a shallow copy of all its entries.
            if (propertyNames == null) return new LinkedHashMap(map);
            for (Iterator i = propertyNames.iterator(); i.hasNext();) {
                Object name = i.next();
                if (map.containsKey(name)) result.put(name, map.get(name));
            }
            return result;
        }
        Map descriptors = getPropertyDescriptors(bean);
        Collection names = propertyNames == null ? descriptors.keySet() : propertyNames;
        for (Iterator i = names.iterator(); i.hasNext();) {
            Object name = i.next();
            PropertyDescriptor descriptor = (PropertyDescriptor)descriptors.get(name);
            // Write-only properties and unknown names are skipped rather than failing.
            if (descriptor == null || descriptor.getReadMethod() == null) continue;
            // An exception thrown by a getter arrives wrapped in an InvocationTargetException.
            result.put(name, descriptor.getReadMethod().invoke(bean, new Object[0]));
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
                // A setter wins over a public field of the same name. The value is converted
                // first, so "5" can set an int property.
                setter.invoke(target, new Object[] {convertType(setter.getParameterTypes()[0], value)});
                continue;
            }
            Field field;
            try {
                // getField finds public fields only, inherited ones included.
                field = target.getClass().getField(key.toString());
            } catch (NoSuchFieldException e) {
                log.debug("No property '" + key + "' on " + target.getClass().getName() + " - ignored");
                continue;
            }
            int modifiers = field.getModifiers();
            // Static and final fields are skipped without a log message.
            if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) continue;
            field.set(target, convertType(field.getType(), value));
        }
    }

    /** setProperties(properties, target, ds, null, true). */
    public static void setProperties(Map properties, Object target, DataSource ds) throws Exception {
        setProperties(properties, target, ds, null, true);
    }

    /**
     * Sets the properties as setProperties(Map, Object) does, but a Map or Collection value for
     * a setter is first adapted to the setter's type, generic element types included, through
     * Reflection.adaptValue: its Maps become beans through the DataSource that the field's type
     * names in <code>ds</code>, and the field's javaClass (as <code>ds</code> resolves it) sets
     * the class made.
     * @param dsRequest the DSRequest the values come with, or null
     * @param clearContext whether <code>ds</code> forgets the field classes it resolved
     *        (DataSource._clearConvertedProperties) once the properties are set
     */
    public static void setProperties(Map properties, Object target, DataSource ds, Object dsRequest,
                                     boolean clearContext)
        throws Exception
    {
        if (properties == null) return;
        // Without a DataSource nothing is adapted, and clearContext is not acted on.
        if (ds == null) {
            setProperties(properties, target);
            return;
        }
        // A dsRequest of any other type counts as none.
        DSRequest request = dsRequest instanceof DSRequest ? (DSRequest)dsRequest : null;
        Map descriptors = getPropertyDescriptors(target);
        Map adapted = new LinkedHashMap();
        for (Iterator i = properties.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            Object value = properties.get(key);
            PropertyDescriptor descriptor = (PropertyDescriptor)descriptors.get(key);
            Method setter = descriptor == null ? null : descriptor.getWriteMethod();
            // Only a Map or Collection value for a property with a setter is adapted. Scalars, and
            // values for public fields, reach the plain setProperties unchanged.
            if (setter != null && (value instanceof Map || value instanceof Collection)) {
                // A field with no type gives a null fieldDS.
                DSField field = ds.getField(key.toString());
                DataSource fieldDS = field == null || field.getType() == null
                    ? null : DataSourceManager.get(field.getType(), request);
                try {
                    value = Reflection.adaptValue(setter.getParameterTypes()[0],
                        ((VersionSafeChecker.GenericParameterNode)
                            VersionSafeChecker.getGenericParameterTypes(setter).get(0)).getChildNode(),
                        new ReflectionArgument(value.getClass(), value, true, true), target, fieldDS,
                        ds._getPropertyJavaClass(key.toString(), field, value), null, null, request);
                } finally {
                    // fieldDS is freed even when adaptValue throws.
                    DataSourceManager.free(fieldDS);
                }
            }
            // Every value is carried over, adapted or not, so the final call sets all properties
            // in the original key order.
            adapted.put(key, value);
        }
        setProperties(adapted, target);
        // Reached only after every property is set. An exception on the way leaves ds's resolved
        // classes in place.
        if (clearContext) ds._clearConvertedProperties();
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
            // Empty containers print on one line as {} or []. For example, {a:[1]} prints as "{",
            // "    a:[", "        1", "    ]", "}" on five lines.
            sb.append(map.isEmpty() ? "}" : "\n" + indent + "}");
        } else if (obj instanceof Collection || (obj != null && obj.getClass().isArray())) {
            Collection items;
            if (obj instanceof Collection) {
                items = (Collection)obj;
            } else {
                items = new ArrayList();
                // Primitive arrays are boxed element by element through Array.get.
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
            // A null value reaches this branch and prints as null.
            sb.append(obj);
        }
    }

    /** A date as "yyyy-MM-dd HH:mm:ss"; an ISCDate as "yyyy-MM-dd" and an ISCTime as "HH:mm:ss". */
    public static String fastDateFormat(Date date) {
        String pattern = date instanceof ISCDate ? "yyyy-MM-dd" : date instanceof ISCTime ? "HH:mm:ss" : "yyyy-MM-dd HH:mm:ss";
        // A new format is made on every call because SimpleDateFormat is not thread-safe. The
        // JVM's default time zone applies.
        return new SimpleDateFormat(pattern).format(date);
    }

    /** A byte count for people: "512 bytes", "1.5 KB", "2.3 MB" or "1.1 GB". */
    public static String formatFileSize(long size) {
        // Sizes under 1024 are shown as an exact count of bytes. A negative size also lands here.
        if (size < 1024) return size + " bytes";
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        // Stops at GB, so larger sizes stay in GB: 2^40 bytes gives 1024.0 GB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Rounded to one decimal after the unit is chosen. 1536 gives 1.5 KB, 1024 gives 1.0 KB,
        // and 1048575 gives 1024.0 KB rather than 1.0 MB.
        return (Math.round(value * 10) / 10.0) + " " + units[unit];
    }

    /** The lowercase hex digest of <code>value</code>'s UTF-8 bytes with the named algorithm (e.g. "MD5", "SHA-256"). */
    public static String hashValue(String value, String algorithm) throws Exception {
        // An algorithm name the JVM does not know throws NoSuchAlgorithmException.
        byte[] digest = MessageDigest.getInstance(algorithm).digest(value.getBytes("UTF-8"));
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // Each byte gives two hex digits, high half first. Masking with 0xf drops the sign of
            // negative bytes, so byte -1 gives "ff".
            hex.append(Character.forDigit((digest[i] >> 4) & 0xf, 16)).append(Character.forDigit(digest[i] & 0xf, 16));
        }
        return hex.toString();
    }

    /** The Base64 encoding of the rest of <code>in</code>, which is then closed. */
    public static String base64Encode(InputStream in) throws IOException {
        try {
            // The whole rest of the stream is read into memory before encoding.
            return Base64.getEncoder().encodeToString(in.readAllBytes());
        } finally {
            // Closed even when reading fails.
            in.close();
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
        // Checked by hand so that Windows-style absolute paths count as absolute on any OS.
        // File.isAbsolute covers the rest.
        if (path.startsWith("/") || path.startsWith("\\")) return false;
        // A drive letter counts even without a slash after the colon: "C:x" is absolute here.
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
        // A null webRoot also counts as read through the container.
        return webRoot == null || !new File(webRoot).isDirectory();
    }

    public static InputStream inputStreamForFilename(String filename) throws IOException {
        return new ISCFile(filename).getInputStream();
    }

    public static String fileContentsAsString(ISCFile file) throws IOException {
        return file.getAsString();
    }

    /**
     * Where the class loader finds the named resource: a file path, or a URL (e.g. inside a
     * jar) that ISCFile reads; null if it has none.
     */
    public static String resourceFromClassLoader(String name) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Falls back to this class's loader when the thread has no context class loader.
        if (loader == null) loader = DataTools.class.getClassLoader();
        URL url = loader.getResource(name);
        if (url == null) return null;
        // A file: URL goes through toURI so that escapes such as %20 are decoded in the path.
        if ("file".equals(url.getProtocol())) return new File(url.toURI()).getPath();
        return url.toString();
    }

    /** The lowercase mime type for a file name extension (without the dot), or null if unknown. */
    public static String mimeTypeForExtension(String extension) {
        if (extension == null) return null;
        // The map is looked up by file name, so the extension is given a base name to make one.
        String mimeType = URLConnection.getFileNameMap().getContentTypeFor("file." + extension.toLowerCase());
        return mimeType == null ? null : mimeType.toLowerCase();
    }

    /** The lowercase mime type for a file name or path, by its extension, or null if unknown. */
    public static String mimeTypeForFileName(String fileName) {
        if (fileName == null) return null;
        int dot = fileName.lastIndexOf('.');
        // A dot before the last '/' belongs to a directory, not an extension: "a.b/c" gives null.
        if (dot == -1 || fileName.indexOf('/', dot) != -1) return null;
        return mimeTypeForExtension(fileName.substring(dot + 1));
    }
}
