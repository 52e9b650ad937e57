package com.belvenix.datasource;

/**
 * A relation between two DataSources, established by a foreignKey: the field of the
 * DataSource it starts from and the field it points to in the related DataSource.
 */
public class Relation {

    /**
     * Each end is set separately through the setters. Any of them stays null until set, as the
     * constructor sets nothing.
     */
    protected DataSource fromDataSource;
    protected DataSource toDataSource;
    protected DSField fromField;
    protected DSField toField;

    public Relation() {
    }

    public void setFromDataSource(DataSource fromDataSource) {
        this.fromDataSource = fromDataSource;
    }

    public void setToDataSource(DataSource toDataSource) {
        this.toDataSource = toDataSource;
    }

    /** The field holding the foreign key. */
    public DSField getFromField() {
        // Null until setFromField is called.
        return fromField;
    }

    public void setFromField(DSField fromField) {
        this.fromField = fromField;
    }

    /** The field of the related DataSource the foreign key points to. */
    public DSField getToField() {
        return toField;
    }

    public void setToField(DSField toField) {
        this.toField = toField;
    }
}
