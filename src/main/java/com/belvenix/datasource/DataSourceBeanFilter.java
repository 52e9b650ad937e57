package com.belvenix.datasource;

import com.belvenix.js.IBeanFilter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Filters a response's records (Maps or beans) through a DataSource's fields, as
 * DataSource.getProperties reads them: only the properties to keep when given, never the
 * dropped ones, no undeclared fields with dropExtraFields, no <code>ignore</code>d fields with
 * dropIgnoredFields.
 */
public class DataSourceBeanFilter implements IBeanFilter {

    protected DataSource dataSource;
    protected Collection propsToKeep;
    protected Collection propsToDrop;
    protected boolean dropExtraFields;
    protected boolean dropIgnoredFields;

    /** Keeps only the given properties (all when null), ignored fields excepted. */
    public DataSourceBeanFilter(DataSource dataSource, Collection propsToKeep) {
        this.dataSource = dataSource;
        this.propsToKeep = propsToKeep;
        // This form drops ignored fields but keeps undeclared ones, and drops no named properties.
        this.dropIgnoredFields = true;
    }

    public DataSourceBeanFilter(DataSource dataSource, List propsToKeep, List propsToDrop,
                                boolean dropExtraFields, boolean dropIgnoredFields) {
        this.dataSource = dataSource;
        this.propsToKeep = propsToKeep;
        this.propsToDrop = propsToDrop;
        this.dropExtraFields = dropExtraFields;
        this.dropIgnoredFields = dropIgnoredFields;
    }

    public Map filter(Object obj, ValidationContext validationContext) throws Exception {
        // The filter keeps no state between calls; its fields are set only by the constructors.
        // One instance can therefore filter every record of a response.
        return dataSource.getProperties(obj, propsToKeep, dropExtraFields, dropIgnoredFields,
                                        validationContext, null, propsToDrop);
    }
}
