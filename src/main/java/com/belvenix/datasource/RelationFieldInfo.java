package com.belvenix.datasource;

/**
 * A field of a DataSource that handles relations, holding the related record(s) of another
 * DataSource (or their keys).
 */
public class RelationFieldInfo {

    protected String fieldName;
    protected String relatedDSName;
    protected boolean multiple;

    /**
     * Instances are fixed once made: there are no setters.
     */
    public RelationFieldInfo(String fieldName, String type, String relatedDSName,
                             String relatedFieldName, boolean holdsRecords, boolean multiple) {
        this.fieldName = fieldName;
        this.relatedDSName = relatedDSName;
        // Decides isMultiple, which is true for a field holding a list of related records.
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
