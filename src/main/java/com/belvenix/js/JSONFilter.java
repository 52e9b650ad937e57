package com.belvenix.js;

import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.ValidationContext;

import java.util.Map;

/**
 * Wraps a value so that {@link JSTranslater} writes it through a bean filter: a single bean or
 * Map is written as the filter's result, each element of a collection likewise.
 */
public class JSONFilter {

    protected Object obj;
    protected IBeanFilter beanFilter;

    /**
     * A null beanFilter makes the translater write obj unfiltered.
     */
    public JSONFilter(Object obj, IBeanFilter beanFilter) {
        this.obj = obj;
        this.beanFilter = beanFilter;
    }

    /**
     * Filters through the DataSource's fields: each record is written as
     * <code>ds.getProperties(record, dropExtraFields, true, validationContext)</code>.
     */
    public JSONFilter(Object obj, final DataSource ds, final boolean dropExtraFields) {
        // The DataSource and flag are captured by the filter; getProperties runs once per record,
        // with the translater's typeLookupVC as the validation context.
        this(obj, new IBeanFilter() {
            public Map filter(Object record, ValidationContext validationContext) throws Exception {
                return ds.getProperties(record, dropExtraFields, true, validationContext);
            }
        });
    }

    public Object getObj() {
        return obj;
    }

    public IBeanFilter getBeanFilter() {
        return beanFilter;
    }
}
