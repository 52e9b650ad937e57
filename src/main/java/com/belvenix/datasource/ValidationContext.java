package com.belvenix.datasource;

import com.belvenix.rpc.RPCManager;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.ErrorMessage;
import com.belvenix.util.ErrorReport;
import com.belvenix.xml.XML;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.LinkedMap;
import org.w3c.dom.Element;

/**
 * The state of one conversion of data (XML elements or Maps) into validated records: the path
 * of the value being converted, the errors found so far, the types looked up, and the request
 * the conversion runs for.
 * <p>
 * Types are DataSources found by name ({@link #getType}); "Object" is a DataSource without
 * fields, which takes any element or Map as it is and keeps all of its properties.
 */
public class ValidationContext {

    /** Time spent looking up types, in ms. */
    public static long typeLookupTime = 0;

    // the schemaless "Object" type, made on first use (two threads may each make one; either serves)
    private static DataSource objectType;

    protected List path = new ArrayList();
    // path of the record -> ErrorReport of its fields, in the order found
    protected Map errors = new LinkedMap();
    protected Map templateContext = new HashMap();
    // types looked up so far, including names that are no type (null)
    protected Map types = new HashMap();

    protected DSRequest dsRequest;
    protected RPCManager rpcManager;
    protected RequestContext requestContext;
    protected DataSource currentDataSource;
    protected Map currentRecord;
    protected boolean propertiesOnly = false;
    protected boolean idAllowed = false;

    public ValidationContext() {
    }

    /**
     * The DataSource that types the elements named <code>name</code>, or null when there is
     * none: "Object", or the DataSource of that name (found through DataSourceManager, so the
     * framework's schema DataSources and the project's ones).
     */
    public DataSource getType(String name) throws Exception {
        // An empty name answers null without a lookup.
        if (name == null || name.length() == 0) return null;
        // Checked before the cache, so every context shares the one static "Object" type.
        if ("Object".equals(name)) return getObjectType();
        // containsKey, not get: a name found to be no type is cached as null and not looked up
        // again in this context.
        if (types.containsKey(name)) return (DataSource) types.get(name);
        long start = System.currentTimeMillis();
        try {
            DataSource type = DataSourceManager.getDataSource(name, dsRequest);
            types.put(name, type);
            return type;
        } finally {
            // In finally, so a lookup that throws is still timed. The total is shared by all
            // contexts and is not reset here.
            typeLookupTime += System.currentTimeMillis() - start;
        }
    }

    private static DataSource getObjectType() throws Exception {
        if (objectType == null) {
            Map config = new HashMap();
            config.put("ID", "Object");
            // without fields of its own, it keeps every property of the values it types
            config.put("dropExtraFields", Boolean.FALSE);
            objectType = DataSource.fromConfig(config, null);
        }
        return objectType;
    }

    public String getPath() {
        // Path ["list", "item", "name"] gives "/list/item/name". An empty path gives "".
        StringBuffer buf = new StringBuffer();
        for (Iterator i = path.iterator(); i.hasNext();) {
            buf.append('/').append(i.next());
        }
        return buf.toString();
    }

    public void addPath(String segment) {
        path.add(segment);
    }

    public void removePathSegment() {
        // Removing from an empty path does nothing, so unbalanced calls do not throw.
        if (!path.isEmpty()) path.remove(path.size() - 1);
    }

    /**
     * Records an error on a field of the record being converted. Called while the field's
     * value is converted (the path then ends with the field) or after (the path is the
     * record's).
     */
    public void addError(String fieldName, ErrorMessage error) {
        String key = getPath();
        // While the field is converted, its name is the last segment. "/list/item/name" with field
        // "name" is stripped by the name and its slash to "/list/item", so the error is filed
        // under the record.
        if (fieldName != null && fieldName.equals(getFieldName())) {
            key = key.substring(0, key.length() - fieldName.length() - 1);
        }
        // One ErrorReport per record path; errors on the same record add to it.
        ErrorReport report = (ErrorReport) errors.get(key);
        if (report == null) {
            report = new ErrorReport();
            errors.put(key, report);
        }
        report.addError(fieldName, error);
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /** The errors by path of the record (an ErrorReport each), or null when there are none. */
    public Map getErrors() {
        // Null, not an empty Map, so callers can test for no errors by null.
        return errors.isEmpty() ? null : errors;
    }

    // the field whose value is being converted: the last segment of the path
    String getFieldName() {
        // Segments come only from addPath, so each is a String.
        return path.isEmpty() ? null : (String) path.get(path.size() - 1);
    }

    public void addToTemplateContext(String name, Object value) {
        templateContext.put(name, value);
    }

    public DSRequest getDSRequest() {
        return dsRequest;
    }

    public void setDSRequest(DSRequest dsRequest) {
        this.dsRequest = dsRequest;
    }

    RPCManager getRPCManager() {
        return rpcManager;
    }

    public void setRPCManager(RPCManager rpcManager) {
        this.rpcManager = rpcManager;
    }

    RequestContext getRequestContext() {
        return requestContext;
    }

    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    DataSource getCurrentDataSource() {
        return currentDataSource;
    }

    /** The DataSource whose field is being converted. */
    public void setCurrentDataSource(DataSource currentDataSource) {
        this.currentDataSource = currentDataSource;
    }

    /** The record whose field is being converted. */
    public void setCurrentRecord(Map currentRecord) {
        this.currentRecord = currentRecord;
    }

    /** True when only the properties present are checked, so missing required ones pass. */
    public boolean isPropertiesOnly() {
        return propertiesOnly;
    }

    public void setPropertiesOnly() {
        setPropertiesOnly(true);
    }

    public void setPropertiesOnly(boolean propertiesOnly) {
        this.propertiesOnly = propertiesOnly;
    }

    /** True when a text-only element may stand for a plain String (an ID) rather than a JS expression. */
    public boolean idAllowed() {
        return idAllowed;
    }

    public void setIdAllowed() {
        setIdAllowed(true);
    }

    public void setIdAllowed(boolean idAllowed) {
        this.idAllowed = idAllowed;
    }

    /**
     * The type of an element holding a collection (schema files List.ds.xml and
     * ValueMap.ds.xml name it as their serverConstructor). "List": the element's children, each
     * converted as its own element. "ValueMap": the valueMap of a field, from
     * <code>&lt;value&gt;a&lt;/value&gt;...</code> a List of the values, from
     * <code>&lt;value ID="1"&gt;One&lt;/value&gt;...</code> a Map of ID to value, and from
     * attributes (<code>&lt;valueMap a="A"/&gt;</code>) a Map of them. Anything but an element
     * is taken as it is.
     */
    public static class CollectionType extends BasicDataSource {

        public Object toRecords(Object data, ValidationContext context) throws Exception {
            // Only elements are converted; Maps, Lists and plain values pass through.
            if (!(data instanceof Element)) return data;
            Element element = (Element) data;
            List children = XML.getElementChildren(element);
            // Any name but "ValueMap" is handled as a List.
            if (!"ValueMap".equals(getName())) {
                List list = new ArrayList();
                for (Iterator i = children.iterator(); i.hasNext();) {
                    // Each child is converted by its own element name, so children may be of
                    // different types.
                    list.add(DataSource.recordsFromXML(i.next(), context));
                }
                return list;
            }
            // With no children, the element's attributes are the valueMap.
            if (children.isEmpty()) return XML.attributesToMap(element);
            Map map = new LinkedMap();
            List list = new ArrayList();
            for (Iterator i = children.iterator(); i.hasNext();) {
                Element child = (Element) i.next();
                String value = XML.toSimpleValue(child);
                String id = XML.getAttribute(child, "ID");
                // "ID" is tried first; "id" is used only when "ID" is absent.
                if (id == null) id = XML.getAttribute(child, "id");
                // A missing or empty text maps the ID to itself: <value ID="1"/> gives "1" -> "1".
                if (id != null) map.put(id, value == null || value.length() == 0 ? id : value);
                // Every value goes to the List as well, which is answered only if no child had an
                // ID.
                list.add(value);
            }
            // One child with an ID makes the result a Map, and children without an ID are then
            // left out. For example, <value ID="1">One</value><value>Two</value> gives {1: One}.
            return map.isEmpty() ? (Object) list : map;
        }
    }
}
