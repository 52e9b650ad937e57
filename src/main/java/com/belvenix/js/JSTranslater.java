/*
 * Converts object graphs to JS or JSON text and parses such text back into maps, lists and simple
 * values. Output starts at toJS, which hands a fresh identity map to write. write picks a branch
 * by the value's type in a fixed order and recurses through writeMap, writeList, writeFiltered and
 * writeEnum, carrying the nesting level for indentation and the identity map of beans currently
 * being written. The mode fields are plain mutable state read during each write, so they must be
 * set before toJS is called. Input goes through fromJS, which drives a JSParser whose single
 * cursor every read method advances.
 */
package com.belvenix.js;

import com.belvenix.datasource.ValidationContext;
import com.belvenix.log.Logger;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Translates between Java objects and JS / JSON text.
 * <p>
 * <code>fromJS</code> reads JSON and JS object literals (quoted or bare keys, single or double
 * quoted strings, comments, <code>new Date(ms)</code>) into LinkedHashMaps, ArrayLists, Long for
 * integers, Double, Boolean, String and null.
 * <p>
 * <code>toJS</code> writes Maps, Collections, arrays, Iterators, beans, Dates, Numbers, Booleans,
 * Strings and enums; a {@link JSONFilter} is written through its bean filter and an
 * {@link IToJSON} writes itself. By default the output is JS (dates as <code>new Date(ms)</code>);
 * in strict JSON mode, or with <code>setWriteXMLSchemaDate(true)</code>, dates are written as XML
 * Schema dateTime strings.
 */
public class JSTranslater {

    /**
     * Used only to warn when a bean's properties lead back to a bean that is still being written.
     */
    private static Logger log = new Logger(JSTranslater.class.getName());

    /**
     * When true, newLine breaks the line and indents four spaces per nesting level, and keys are
     * followed by ": " instead of ":".
     */
    protected boolean prettyPrint = false;
    /**
     * Applies to bean properties too, since beans are written through writeMap; null list elements
     * are still written.
     */
    protected boolean omitNullMapValues = false;
    protected boolean quoteForTextArea = false;
    /**
     * Read by writeDate and, through getStrictJSONMode, by JSExpression, which then writes its
     * text as a quoted string.
     */
    protected boolean strictJSONMode = false;
    protected boolean writeXMLSchemaDate = false;
    /**
     * Matters only when dates are written in XML Schema form; when false the date is formatted in
     * the JVM's default time zone with a numeric offset.
     */
    protected boolean useUTCInXMLSchemaDates = true;
    /**
     * Any value other than "ordinal" or "bean", null included, makes writeEnum write the
     * constant's name.
     */
    protected String enumTranslateStrategy = "string";
    protected String enumOrdinalProperty = "_ordinal";
    protected String enumConstantProperty = "_constant";
    /**
     * Null unless set; passed as is to every bean filter call.
     */
    protected ValidationContext typeLookupVC;

    public JSTranslater() {
    }

    /** A fresh translater, since callers change its modes per response. */
    public static JSTranslater instance() {
        return new JSTranslater();
    }

    /** Same as {@link #instance()}. */
    public static JSTranslater get() {
        return new JSTranslater();
    }

    public JSTranslater enablePrettyPrinting(boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
        return this;
    }

    public JSTranslater omitNullMapValues(boolean omitNullMapValues) {
        this.omitNullMapValues = omitNullMapValues;
        return this;
    }

    /** Escapes '&amp;' and '&lt;' in strings, for output written inside an HTML TEXTAREA. */
    public JSTranslater quoteForTextArea() {
        this.quoteForTextArea = true;
        return this;
    }

    public JSTranslater strictJSONMode() {
        return setStrictJSONMode(true);
    }

    public JSTranslater setStrictJSONMode(boolean strictJSONMode) {
        this.strictJSONMode = strictJSONMode;
        return this;
    }

    public boolean getStrictJSONMode() {
        return strictJSONMode;
    }

    public JSTranslater setWriteXMLSchemaDate(boolean writeXMLSchemaDate) {
        this.writeXMLSchemaDate = writeXMLSchemaDate;
        return this;
    }

    public boolean shouldWriteXMLSchemaDate() {
        return writeXMLSchemaDate;
    }

    public JSTranslater setUseUTCInXMLSchemaDates(boolean useUTCInXMLSchemaDates) {
        this.useUTCInXMLSchemaDates = useUTCInXMLSchemaDates;
        return this;
    }

    public boolean shouldUseUTCInXMLSchemaDates() {
        return useUTCInXMLSchemaDates;
    }

    /** "string" (the constant's name, the default), "ordinal", or "bean". */
    public JSTranslater setEnumTranslateStrategy(String enumTranslateStrategy) {
        this.enumTranslateStrategy = enumTranslateStrategy;
        return this;
    }

    /** Under the "bean" strategy, the property holding the constant's ordinal. */
    public JSTranslater setEnumOrdinalProperty(String enumOrdinalProperty) {
        this.enumOrdinalProperty = enumOrdinalProperty;
        return this;
    }

    /** Under the "bean" strategy, the property holding the constant's name. */
    public JSTranslater setEnumConstantProperty(String enumConstantProperty) {
        this.enumConstantProperty = enumConstantProperty;
        return this;
    }

    /** The ValidationContext handed to the bean filters of {@link JSONFilter}s. */
    public JSTranslater setTypeLookupVC(ValidationContext typeLookupVC) {
        this.typeLookupVC = typeLookupVC;
        return this;
    }

    //-----------------------------------------------------------------------------------------------------
    //
    //                                    Java to JS
    //
    //-----------------------------------------------------------------------------------------------------

    public String toJS(Object obj) throws UnconvertableException {
        StringWriter out = new StringWriter();
        try {
            toJS(obj, out);
        } catch (IOException e) {
            // The IOException can only come from code writing into the StringWriter, such as an
            // IToJSON implementation; it is rethrown as UnconvertableException with the original
            // as cause.
            UnconvertableException uce = new UnconvertableException(e.toString());
            uce.initCause(e);
            throw uce;
        }
        return out.toString();
    }

    public void toJS(Object obj, Writer out) throws UnconvertableException, IOException {
        // A fresh IdentityHashMap per call tracks beans by reference, so two distinct beans that
        // are equal() are not mistaken for a cycle.
        write(obj, out, 0, new IdentityHashMap());
    }

    protected void write(Object obj, Writer out, int level, Map inProgress)
        throws UnconvertableException, IOException
    {
        // The order of the checks decides which form wins for types matching several: an IToJSON
        // that is also a Map writes itself, an enum is caught before the java. prefix test, and a
        // Class writes its name, e.g. "java.lang.String" rather than "class java.lang.String".
        if (obj == null) {
            out.write("null");
        } else if (obj instanceof String || obj instanceof Character) {
            // A Character becomes a one-character string.
            writeString(obj.toString(), out);
        } else if (obj instanceof Number) {
            writeNumber((Number)obj, out);
        } else if (obj instanceof Boolean) {
            out.write(obj.toString());
        } else if (obj instanceof Date) {
            writeDate((Date)obj, out);
        } else if (obj instanceof IToJSON) {
            ((IToJSON)obj).toJSON(out, this);
        } else if (obj instanceof JSONFilter) {
            writeFiltered((JSONFilter)obj, out, level, inProgress);
        } else if (obj instanceof Map) {
            writeMap((Map)obj, out, level, inProgress);
        } else if (obj instanceof Collection) {
            writeList(((Collection)obj).iterator(), out, level, inProgress);
        } else if (obj instanceof Iterator) {
            // Writing consumes the iterator, so the same Iterator cannot be written a second time.
            writeList((Iterator)obj, out, level, inProgress);
        } else if (obj instanceof Enumeration) {
            // Enumerations and arrays are copied into a list first because writeList takes an
            // Iterator.
            List list = new ArrayList();
            for (Enumeration e = (Enumeration)obj; e.hasMoreElements();) list.add(e.nextElement());
            writeList(list.iterator(), out, level, inProgress);
        } else if (obj.getClass().isArray()) {
            // Array.get works on primitive arrays too, boxing each element, so an int[] holding 1
            // and 2 is written as [1,2].
            List list = new ArrayList();
            for (int i = 0; i < Array.getLength(obj); i++) list.add(Array.get(obj, i));
            writeList(list.iterator(), out, level, inProgress);
        } else if (obj instanceof Enum) {
            writeEnum((Enum)obj, out, level, inProgress);
        } else if (obj instanceof Class) {
            writeString(((Class)obj).getName(), out);
        } else if (obj.getClass().getName().startsWith("java.")
                   || obj.getClass().getName().startsWith("javax.")) {
            // platform value types (Locale, UUID, URL...) are written as their string form
            writeString(obj.toString(), out);
        } else {
            // Cycle detection covers beans only; maps, collections and arrays are never entered
            // into inProgress.
            if (inProgress.containsKey(obj)) {
                // a bean that refers back to itself is cut off rather than written forever
                log.warn("Object of class " + obj.getClass().getName()
                         + " refers to itself; writing null for the repeated reference");
                out.write("null");
                return;
            }
            // The bean stays marked only while its own properties are written, so a bean reached
            // along separate branches, e.g. as two elements of one list, is written in full both
            // times; only a bean nested inside itself is cut off.
            inProgress.put(obj, obj);
            try {
                // Stopping introspection at Object leaves out getClass, which would otherwise
                // appear as a "class" property.
                writeMap(getBeanProperties(obj, Object.class), out, level, inProgress);
            } catch (UnconvertableException e) {
                // Both exception types are rethrown unchanged, so errors from nested writes are
                // not wrapped again at every level.
                throw e;
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                // Anything else, such as an exception thrown by a getter, is wrapped with the
                // bean's class name and the original as cause.
                UnconvertableException uce = new UnconvertableException(
                        "Unable to read the properties of " + obj.getClass().getName() + ": " + e);
                uce.initCause(e);
                throw uce;
            } finally {
                inProgress.remove(obj);
            }
        }
    }

    protected void writeMap(Map map, Writer out, int level, Map inProgress)
        throws UnconvertableException, IOException
    {
        out.write("{");
        boolean first = true;
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            Object value = entry.getValue();
            // first is cleared only after an entry is written, so skipped entries never leave a
            // stray comma.
            if (value == null && omitNullMapValues) continue;
            if (!first) out.write(",");
            first = false;
            newLine(out, level + 1);
            // Keys go through String.valueOf, so any key type becomes a quoted string, e.g. the
            // Integer 1 as "1" and a null key as "null".
            writeString(String.valueOf(entry.getKey()), out);
            out.write(prettyPrint ? ": " : ":");
            write(value, out, level + 1, inProgress);
        }
        // An empty map, or one whose entries were all skipped, stays "{}" with no line break even
        // when pretty printing; otherwise a map {a=1} at level 0 prints as three lines: the open
        // brace, four spaces then "a": 1, and the close brace.
        if (!first) newLine(out, level);
        out.write("}");
    }

    protected void writeList(Iterator items, Writer out, int level, Map inProgress)
        throws UnconvertableException, IOException
    {
        out.write("[");
        boolean first = true;
        while (items.hasNext()) {
            Object item = items.next();
            if (!first) out.write(",");
            first = false;
            newLine(out, level + 1);
            write(item, out, level + 1, inProgress);
        }
        // Same layout rules as writeMap: an empty list is written as "[]", and null elements are
        // not skipped.
        if (!first) newLine(out, level);
        out.write("]");
    }

    /** Writes the wrapped object through the bean filter: each element of a collection alone. */
    protected void writeFiltered(JSONFilter filter, Writer out, int level, Map inProgress)
        throws UnconvertableException, IOException
    {
        Object obj = filter.getObj();
        IBeanFilter beanFilter = filter.getBeanFilter();
        // Without a filter the wrapped object is written as if it had not been wrapped.
        if (beanFilter == null) {
            write(obj, out, level, inProgress);
            return;
        }
        Iterator items = null;
        // Only a Collection, Iterator or array is filtered element by element; a Map is not a
        // Collection, so it is handed to the filter whole.
        if (obj instanceof Collection) items = ((Collection)obj).iterator();
        else if (obj instanceof Iterator) items = (Iterator)obj;
        else if (obj != null && obj.getClass().isArray()) {
            List list = new ArrayList();
            for (int i = 0; i < Array.getLength(obj); i++) list.add(Array.get(obj, i));
            items = list.iterator();
        }
        if (items == null) {
            // Whatever the filter returns is passed back to write, so its own type decides how it
            // appears.
            write(applyFilter(beanFilter, obj), out, level, inProgress);
            return;
        }
        // Every element is filtered before the opening bracket is written, so a failing filter
        // throws before any of the list reaches the writer.
        List filtered = new ArrayList();
        while (items.hasNext()) filtered.add(applyFilter(beanFilter, items.next()));
        writeList(filtered.iterator(), out, level, inProgress);
    }

    /**
     * Null, strings, numbers, booleans and dates are returned unfiltered, so a list mixing beans
     * and simple values keeps the simple ones as they are.
     */
    protected Object applyFilter(IBeanFilter beanFilter, Object obj) throws UnconvertableException {
        // simple values have no properties to filter
        if (obj == null || obj instanceof String || obj instanceof Number || obj instanceof Boolean
            || obj instanceof Date)
        {
            return obj;
        }
        try {
            return beanFilter.filter(obj, typeLookupVC);
        } catch (Exception e) {
            UnconvertableException uce = new UnconvertableException(
                    "Bean filter failed on " + obj.getClass().getName() + ": " + e);
            // Every exception from the filter, UnconvertableException included, is wrapped here
            // with the failing object's class name.
            uce.initCause(e);
            throw uce;
        }
    }

    protected void writeEnum(Enum value, Writer out, int level, Map inProgress)
        throws UnconvertableException, IOException
    {
        // With "ordinal" the zero-based position is written as a bare number, e.g. the third
        // constant as 2.
        if ("ordinal".equals(enumTranslateStrategy)) {
            out.write(String.valueOf(value.ordinal()));
        } else if ("bean".equals(enumTranslateStrategy)) {
            Map bean;
            try {
                // Stopping at Enum leaves out the getters Enum itself declares, such as
                // getDeclaringClass, so only properties of the enum's own class remain.
                bean = getBeanProperties(value, Enum.class);
            } catch (Exception e) {
                UnconvertableException uce = new UnconvertableException(e.toString());
                uce.initCause(e);
                throw uce;
            }
            // The name and ordinal are put after the getter properties, so they replace any
            // property of the same name; with the default names a constant RED at position 0 gains
            // "_constant":"RED" and "_ordinal":0.
            bean.put(enumConstantProperty, value.name());
            bean.put(enumOrdinalProperty, Long.valueOf(value.ordinal()));
            writeMap(bean, out, level, inProgress);
        } else {
            writeString(value.name(), out);
        }
    }

    protected void writeNumber(Number number, Writer out) throws IOException {
        // JSON has no literal for NaN or infinity, so those Double and Float values become null;
        // every other Number is written by its toString.
        if ((number instanceof Double || number instanceof Float)
            && (Double.isNaN(number.doubleValue()) || Double.isInfinite(number.doubleValue())))
        {
            out.write("null");
        } else {
            out.write(number.toString());
        }
    }

    protected void writeDate(Date date, Writer out) throws IOException {
        // Either flag selects the XML Schema string, which drops milliseconds; the JS form keeps
        // them, e.g. a Date of 1500 ms is written as new Date(1500).
        if (strictJSONMode || writeXMLSchemaDate) {
            // A SimpleDateFormat is made on each call, so no instance is shared between threads
            // using this translater.
            SimpleDateFormat format;
            if (useUTCInXMLSchemaDates) {
                format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            } else {
                // XXX writes the default time zone's offset as +hh:mm, or Z when the offset is
                // zero.
                format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
            }
            writeString(format.format(date), out);
        } else {
            out.write("new Date(" + date.getTime() + ")");
        }
    }

    protected void writeString(String value, Writer out) throws IOException {
        // The initial capacity covers the value plus its two quotes; escapes grow the buffer as
        // needed.
        StringBuffer buf = new StringBuffer(value.length() + 2);
        buf.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"': buf.append("\\\""); break;
                case '\\': buf.append("\\\\"); break;
                case '\n': buf.append("\\n"); break;
                case '\r': buf.append("\\r"); break;
                case '\t': buf.append("\\t"); break;
                case '\b': buf.append("\\b"); break;
                case '\f': buf.append("\\f"); break;
                case '&': buf.append(quoteForTextArea ? "&amp;" : "&"); break;
                case '<': buf.append(quoteForTextArea ? "&lt;" : "<"); break;
                default:
                    // Remaining control characters and U+2028 and U+2029, which JS treats as line
                    // terminators inside string literals, are written as backslash-u escapes
                    // padded to four hex digits, e.g. char 0x1 as backslash-u 0001.
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        String hex = Integer.toHexString(c);
                        buf.append("\\u");
                        for (int j = hex.length(); j < 4; j++) buf.append('0');
                        buf.append(hex);
                    } else {
                        buf.append(c);
                    }
            }
        }
        buf.append('"');
        out.write(buf.toString());
    }

    protected void newLine(Writer out, int level) throws IOException {
        // A no-op without pretty printing, so compact output carries no whitespace at all.
        if (!prettyPrint) return;
        out.write("\n");
        for (int i = 0; i < level; i++) out.write("    ");
    }

    /**
     * The readable bean properties of <code>bean</code>, in declaration order of the
     * introspector, up to (not including) <code>stopClass</code>.
     */
    static Map getBeanProperties(Object bean, Class stopClass) throws Exception {
        // A LinkedHashMap keeps the properties in the order the introspector returned them.
        Map result = new LinkedHashMap();
        PropertyDescriptor[] props = Introspector.getBeanInfo(bean.getClass(), stopClass)
                                                 .getPropertyDescriptors();
        for (int i = 0; i < props.length; i++) {
            Method getter = props[i].getReadMethod();
            // Write-only properties have no getter and are skipped.
            if (getter == null || getter.getParameterTypes().length != 0) continue;
            // setAccessible lets a public getter be invoked even when the bean's class itself is
            // not public, e.g. a private nested class.
            getter.setAccessible(true);
            // An exception thrown by the getter comes out wrapped in InvocationTargetException and
            // propagates to the caller, which wraps it again.
            result.put(props[i].getName(), getter.invoke(bean, new Object[0]));
        }
        return result;
    }

    //-----------------------------------------------------------------------------------------------------
    //
    //                                    JS to Java
    //
    //-----------------------------------------------------------------------------------------------------

    public Object fromJS(String js) throws Exception {
        JSParser parser = new JSParser(js);
        Object result = parser.readValue();
        // Trailing white space and comments are allowed, but any other text after the value is
        // rejected, e.g. "1 2" fails at position 2.
        parser.skipSpace();
        if (parser.pos < js.length()) {
            throw parser.error("unexpected text after the value");
        }
        return result;
    }

    /** A small recursive-descent reader of JSON and JS literals. */
    static class JSParser {
        /**
         * pos is the single cursor: each read method starts at pos and leaves it just past what it
         * consumed, and error reports its current value.
         */
        String text;
        int pos = 0;

        JSParser(String text) {
            this.text = text;
        }

        Exception error(String message) {
            return new Exception("Unable to parse JS at position " + pos + ": " + message);
        }

        /** Skips white space and JS comments. */
        void skipSpace() throws Exception {
            // A line comment stops at the newline, which the next pass skips as white space.
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (Character.isWhitespace(c)) {
                    pos++;
                } else if (text.startsWith("//", pos)) {
                    while (pos < text.length() && text.charAt(pos) != '\n') pos++;
                } else if (text.startsWith("/*", pos)) {
                    // Searching from pos + 2 keeps the slash of the opening marker from also
                    // closing it, as in the three-character text slash-star-slash.
                    int end = text.indexOf("*/", pos + 2);
                    if (end < 0) throw error("unterminated comment");
                    pos = end + 2;
                } else {
                    return;
                }
            }
        }

        Object readValue() throws Exception {
            skipSpace();
            // Running out of text where a value is needed, e.g. in "{a:" or an empty string, is an
            // error.
            if (pos >= text.length()) throw error("value expected");
            char c = text.charAt(pos);
            if (c == '{') return readObject();
            if (c == '[') return readArray();
            if (c == '"' || c == '\'') return readString();
            // A leading '+' or '.' also starts a number: ".5" reads as Double 0.5 and "+5" as Long
            // 5.
            if (c == '-' || c == '+' || c == '.' || Character.isDigit(c)) return readNumber();
            // Anything else is read as an identifier word; a character that cannot start one gives
            // an empty word, reported below as an unexpected character, e.g. the ']' in "{a:]".
            String word = readWord();
            if (word.equals("true")) return Boolean.TRUE;
            if (word.equals("false")) return Boolean.FALSE;
            // undefined is read as null, so JS output that contains it still parses.
            if (word.equals("null") || word.equals("undefined")) return null;
            if (word.equals("new")) {
                skipSpace();
                if (!readWord().equals("Date")) throw error("only 'new Date(...)' is understood");
                expect('(');
                // The argument may be any value that reads as a number; a Double is truncated by
                // longValue, e.g. new Date(1500.9) gives 1500 ms.
                Object ms = readValue();
                expect(')');
                if (!(ms instanceof Number)) throw error("new Date() needs a number of milliseconds");
                return new Date(((Number)ms).longValue());
            }
            throw error(word.length() == 0 ? "unexpected character '" + c + "'" : "unknown word '" + word + "'");
        }

        void expect(char c) throws Exception {
            skipSpace();
            if (pos >= text.length() || text.charAt(pos) != c) throw error("'" + c + "' expected");
            pos++;
        }

        /**
         * Returns an empty string without moving pos when the current character cannot be part of
         * a Java identifier; letters, digits, '_' and '$' are accepted, so a bare key may start
         * with a digit.
         */
        String readWord() {
            int start = pos;
            while (pos < text.length() && (Character.isJavaIdentifierPart(text.charAt(pos)))) pos++;
            return text.substring(start, pos);
        }

        Map readObject() throws Exception {
            Map map = new LinkedHashMap();
            pos++; // '{'
            while (true) {
                skipSpace();
                if (pos >= text.length()) throw error("unterminated object");
                char c = text.charAt(pos);
                if (c == '}') {
                    pos++;
                    return map;
                }
                String key;
                // Keys may use either quote or be bare words.
                if (c == '"' || c == '\'') key = readString();
                else {
                    key = readWord();
                    if (key.length() == 0) throw error("property name expected");
                }
                expect(':');
                // A repeated key replaces the earlier value and keeps the place of its first
                // appearance in the LinkedHashMap.
                map.put(key, readValue());
                skipSpace();
                // After a comma the loop goes round again, so a trailing comma is allowed, e.g.
                // {a:1,} reads as {a=1}; a missing comma, as in {a:1 b:2}, is an error.
                if (pos < text.length() && text.charAt(pos) == ',') pos++;
                else if (pos >= text.length() || text.charAt(pos) != '}') throw error("',' or '}' expected");
            }
        }

        List readArray() throws Exception {
            List list = new ArrayList();
            pos++; // '['
            while (true) {
                skipSpace();
                if (pos >= text.length()) throw error("unterminated array");
                if (text.charAt(pos) == ']') {
                    pos++;
                    return list;
                }
                list.add(readValue());
                skipSpace();
                // As in readObject, [1,] reads as a one-element list, while the leading comma in
                // [,1] fails in readValue.
                if (pos < text.length() && text.charAt(pos) == ',') pos++;
                else if (pos >= text.length() || text.charAt(pos) != ']') throw error("',' or ']' expected");
            }
        }

        String readString() throws Exception {
            // Only the opening quote character ends the string, so the other kind may appear
            // unescaped inside it.
            char quote = text.charAt(pos++);
            StringBuffer buf = new StringBuffer();
            while (true) {
                if (pos >= text.length()) throw error("unterminated string");
                char c = text.charAt(pos++);
                if (c == quote) return buf.toString();
                if (c != '\\') {
                    buf.append(c);
                    continue;
                }
                if (pos >= text.length()) throw error("unterminated string");
                c = text.charAt(pos++);
                switch (c) {
                    case 'n': buf.append('\n'); break;
                    case 'r': buf.append('\r'); break;
                    case 't': buf.append('\t'); break;
                    case 'b': buf.append('\b'); break;
                    case 'f': buf.append('\f'); break;
                    case 'u':
                        if (pos + 4 > text.length()) throw error("bad \\u escape");
                        // Each escape yields one char, so a character outside the Basic
                        // Multilingual Plane arrives as two escapes forming a surrogate pair.
                        buf.append((char)Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default: buf.append(c); // \" \' \\ \/ and any other escaped character
                }
            }
        }

        Object readNumber() throws Exception {
            int start = pos;
            boolean decimal = false;
            while (pos < text.length()) {
                char c = text.charAt(pos);
                // The scan accepts digits, signs, '.', 'e' and 'E' in any order and leaves
                // checking to the parse below; any '.', 'e' or 'E' marks the text as decimal.
                if (c == '.' || c == 'e' || c == 'E') decimal = true;
                else if (!(Character.isDigit(c) || c == '-' || c == '+')) break;
                pos++;
            }
            String number = text.substring(start, pos);
            try {
                if (!decimal) {
                    try {
                        // Integer text is read as a Long; when parseLong fails, e.g. for
                        // 99999999999999999999, the text falls through to Double and becomes
                        // 1.0E20.
                        return Long.valueOf(Long.parseLong(number));
                    } catch (NumberFormatException tooLong) {
                        // integers beyond the range of a long are read as doubles
                    }
                }
                return Double.valueOf(number);
            } catch (NumberFormatException e) {
                // pos goes back to the number's start so the error points at where it began; e.g.
                // "1-2" is scanned whole, fails both parses and is reported at its first
                // character.
                pos = start;
                throw error("bad number '" + number + "'");
            }
        }
    }
}
