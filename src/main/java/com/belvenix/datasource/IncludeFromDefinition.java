package com.belvenix.datasource;

import com.belvenix.log.Logger;

import java.util.Iterator;
import java.util.List;

/**
 * A field a fetch takes from a related DataSource: declared on a field
 * (<code>includeFrom="customer.name"</code>), or asked for dynamically by naming
 * "dataSource.field" in the outputs, criteria or sortBy of a request. The included value is
 * put into the records under {@link #getThisFieldName()}: the declaring field's name, or the
 * "dataSource.field" name a dynamic inclusion was asked for by.
 */
public class IncludeFromDefinition {

    private static Logger log = new Logger(IncludeFromDefinition.class.getName());

    protected DSRequest dsRequest;
    protected String thisFieldName;
    protected String dataSourceName;
    protected String includedFieldName;

    protected DataSource dataSource;
    protected boolean dataSourceLoaded = false;

    protected Relation relation;
    protected IncludeFromDefinition targetIncludeFrom;

    protected boolean dynamic = false;
    protected boolean criteria = false;
    protected boolean sortBy = false;
    protected boolean inError = false;

    /** A dynamic inclusion, named "dataSource.field". */
    public IncludeFromDefinition(String name, DSRequest dsRequest) {
        this.dsRequest = dsRequest;
        setIncludeFrom(name);
        // Set after setIncludeFrom, so a dynamic inclusion keeps its full "dataSource.field" name.
        this.thisFieldName = name;
    }

    /** The inclusion a field declares: <code>includeFrom</code> is "dataSource.field". */
    public IncludeFromDefinition(DSField field, String includeFrom, DSRequest dsRequest) {
        this.dsRequest = dsRequest;
        setIncludeFrom(includeFrom);
        // Must follow setIncludeFrom: an unnamed field falls back to the included field's name.
        this.thisFieldName = field.getName() != null ? field.getName() : includedFieldName;
    }

    // "dataSource.field" is split at its last dot; without a dot the field is one of the
    // request's own DataSource
    private void setIncludeFrom(String includeFrom) {
        if (includeFrom == null) {
            // The names then stay null; callers test isInError before using them.
            inError = true;
            return;
        }
        // The last dot splits the name: "a.b.name" gives DataSource "a.b" and field "name".
        int dot = includeFrom.lastIndexOf('.');
        if (dot < 0) {
            // Without a request there is no own DataSource, so dataSourceName stays null.
            dataSourceName = dsRequest == null ? null : dsRequest.getDataSourceName();
            includedFieldName = includeFrom;
        } else {
            dataSourceName = includeFrom.substring(0, dot);
            includedFieldName = includeFrom.substring(dot + 1);
        }
    }

    /** True when the name asks for a field of another DataSource: "dataSource.field". */
    public static boolean isDynamicInclusion(String name) {
        if (name == null) return false;
        int dot = name.lastIndexOf('.');
        // "customer.name" is one. "name", ".name" and "customer." are not, as both sides must be
        // non-empty.
        return dot > 0 && dot < name.length() - 1;
    }

    /** The definition made for a criteria field of that name, or null. */
    public static IncludeFromDefinition forCriteriaField(List includeFrom, String fieldName) {
        if (includeFrom == null || fieldName == null) return null;
        for (Iterator i = includeFrom.iterator(); i.hasNext();) {
            IncludeFromDefinition incFrom = (IncludeFromDefinition) i.next();
            // Only definitions made for criteria match here, so an output of the same name is not
            // taken.
            if (incFrom.criteria && incFrom.isNamed(fieldName)) return incFrom;
        }
        return null;
    }

    /**
     * The definition made for a sortBy field of that name, or null. Unless
     * <code>undecorated</code>, the name may carry the leading "-" of a descending sort.
     */
    public static IncludeFromDefinition forSortByField(List includeFrom, String fieldName, boolean undecorated) {
        if (includeFrom == null || fieldName == null) return null;
        // For example, "-customer.name" is matched as "customer.name".
        if (!undecorated && fieldName.startsWith("-")) fieldName = fieldName.substring(1);
        for (Iterator i = includeFrom.iterator(); i.hasNext();) {
            IncludeFromDefinition incFrom = (IncludeFromDefinition) i.next();
            if (incFrom.sortBy && incFrom.isNamed(fieldName)) return incFrom;
        }
        return null;
    }

    /**
     * The definition of an output of that name, or null. A name <code>ds</code> declares as a
     * field of its own, not included, is never one.
     */
    public static IncludeFromDefinition forRelatedField(List includeFrom, String fieldName, DataSource ds) {
        if (includeFrom == null || fieldName == null) return null;
        DSField field = ds == null ? null : ds.getField(fieldName);
        // A field the DataSource declares itself, without includeFrom, wins over any inclusion of
        // the same name.
        if (field != null && field.get("includeFrom") == null) return null;
        for (Iterator i = includeFrom.iterator(); i.hasNext();) {
            IncludeFromDefinition incFrom = (IncludeFromDefinition) i.next();
            // Criteria-only definitions are skipped, as they add no value to the records.
            if (!incFrom.criteria && incFrom.isNamed(fieldName)) return incFrom;
        }
        return null;
    }

    // a definition answers to its field name and to "dataSource.field"
    private boolean isNamed(String name) {
        // A definition for field "customerName" from "customer.name" answers to both names.
        return name.equals(thisFieldName) || name.equals(dataSourceName + "." + includedFieldName);
    }

    /** The related DataSource, or null when it does not exist. */
    public DataSource getDataSource() {
        if (!dataSourceLoaded) {
            // Marked before loading, so a failed or missing DataSource is not looked up again. It
            // stays null for this definition.
            dataSourceLoaded = true;
            try {
                dataSource = DataSourceManager.getDataSource(dataSourceName, dsRequest);
            } catch (Exception e) {
                // The failure is logged and answered as null rather than thrown, so one bad
                // inclusion does not fail the lookup.
                log.warn("Could not load DataSource '" + dataSourceName + "' of included field '" +
                         thisFieldName + "': " + e);
            }
        }
        return dataSource;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public String getIncludedFieldName() {
        return includedFieldName;
    }

    /** The included field of the related DataSource, or null when either does not exist. */
    public DSField getIncludedField() {
        DataSource ds = getDataSource();
        return ds == null ? null : ds.getField(includedFieldName);
    }

    public String getThisFieldName() {
        return thisFieldName;
    }

    public Relation getRelation() {
        return relation;
    }

    public void setRelation(Relation relation) {
        this.relation = relation;
    }

    /** The next hop when the included field is itself included from a further DataSource. */
    public IncludeFromDefinition getTargetIncludeFrom() {
        return targetIncludeFrom;
    }

    public void setTargetIncludeFrom(IncludeFromDefinition targetIncludeFrom) {
        this.targetIncludeFrom = targetIncludeFrom;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    /** True for a definition made because the criteria name the field. */
    public boolean isCriteria() {
        return criteria;
    }

    public void setCriteria(boolean criteria) {
        this.criteria = criteria;
    }

    public void setSortBy(boolean sortBy) {
        this.sortBy = sortBy;
    }

    public boolean isInError() {
        return inError;
    }

    public void setInError(boolean inError) {
        this.inError = inError;
    }
}
