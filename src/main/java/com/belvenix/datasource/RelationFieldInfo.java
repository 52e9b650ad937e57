package com.belvenix.datasource;

/**
 * A field of a DataSource that handles relations, holding the related record(s) of another
 * DataSource (or their keys).
 */
public class RelationFieldInfo {

    protected String fieldName;
    protected String type;
    protected String relatedDSName;
    protected String relatedFieldName;
    // true when the field holds the related records themselves, false when it holds their keys
    protected boolean holdsRecords;
    protected boolean multiple;

    public RelationFieldInfo(String fieldName, String type, String relatedDSName,
                             String relatedFieldName, boolean holdsRecords, boolean multiple) {
        this.fieldName = fieldName;
        this.type = type;
        this.relatedDSName = relatedDSName;
        this.relatedFieldName = relatedFieldName;
        this.holdsRecords = holdsRecords;
        this.multiple = multiple;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRelatedDSName() {
        return relatedDSName;
    }

    /** True when the field holds a list of related records (one-to-many). */
    public boolean isMultiple() {
        return multiple;
    }
}
