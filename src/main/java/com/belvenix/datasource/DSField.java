package com.belvenix.datasource;

import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.util.HashMap;
import java.util.Map;

/**
 * A field of a DataSource: a Map of the field's properties (name, type, title, primaryKey,
 * valueMap, validators...), copied from its definition, with accessors for the ones the
 * server reads.
 */
public class DSField extends HashMap {

    private static Logger log = new Logger(DSField.class.getName());

    // the DataSource declaring this field, or null
    protected DataSource dataSource;

    public DSField(Map properties) {
        this(properties, null);
    }

    public DSField(Map properties, DataSource dataSource) {
        // The properties are copied into this map, so later edits to the definition do not reach
        // the field.
        super(properties);
        this.dataSource = dataSource;
    }

    public String getName() {
        return getProperty("name");
    }

    public String getType() {
        return getProperty("type");
    }

    /** The title, or the name when the field declares none. */
    public String getTitle() {
        String title = getProperty("title");
        return title != null ? title : getName();
    }

    public String getNativeName() {
        return getProperty("nativeName");
    }

    public String getForeignKey() {
        return getProperty("foreignKey");
    }

    public String getUniqueProperty() {
        return getProperty("uniqueProperty");
    }

    public String getValueXPath() {
        return getProperty("valueXPath");
    }

    /** The path values are written to beans at: valueWriteXPath, else valueXPath. */
    public String getValueWriteXPath() {
        String path = getProperty("valueWriteXPath");
        return path != null ? path : getValueXPath();
    }

    /** The name of the bean property holding this field's value. */
    public String getBeanPropertyName() {
        // This is always the field name; no separate property is read.
        return getName();
    }

    /** The property as a String, or null when it is not set. */
    public String getProperty(String name) {
        Object value = get(name);
        // Values that are not Strings come back through toString, e.g. Boolean true gives "true".
        return value == null ? null : value.toString();
    }

    /** True when the property is Boolean true or the string "true"; false when absent. */
    public boolean getBoolean(String name) {
        return getBoolean(name, false);
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        return DataTools.getBoolean(this, name, defaultValue);
    }

    public boolean isPrimaryKey() {
        return getBoolean("primaryKey");
    }

    public boolean isRequired() {
        return getBoolean("required");
    }

    public boolean isMultiple() {
        return getBoolean("multiple");
    }

    public boolean isDerived() {
        return getBoolean("derived");
    }

    public boolean isPropertiesOnly() {
        return getBoolean("propertiesOnly");
    }

    public boolean canView() {
        // Unlike the other flags here, canView defaults to true, so an absent property leaves the
        // field visible.
        return getBoolean("canView", true);
    }

    public boolean shouldEncodeInResponse() {
        return getBoolean("encodeInResponse");
    }

    /** True for binary content: type binary, or a type inheriting from it (blob, imageFile). */
    public boolean isBinary() {
        String type = getType();
        if (type == null) return false;
        // These three names count as binary without a DataSource; other types need one to resolve
        // their inheritance.
        if (type.equals("binary") || type.equals("blob") || type.equals("imageFile")) return true;
        // Without a BasicDataSource, only the three names above count as binary.
        if (!(dataSource instanceof BasicDataSource)) return false;
        try {
            return ((BasicDataSource) dataSource).simpleTypeInheritsFrom(type, "binary");
        } catch (Exception e) {
            log.warn("Could not resolve the type '" + type + "' of field '" + getName() + "': " + e);
            return false;
        }
    }

    /** The definition of the related field this field is included from, or null. */
    public IncludeFromDefinition getIncludeFrom(DSRequest dsRequest) {
        String includeFrom = getProperty("includeFrom");
        // A field without includeFrom gets null, and no definition is built.
        if (includeFrom == null) return null;
        return new IncludeFromDefinition(this, includeFrom, dsRequest);
    }
}
