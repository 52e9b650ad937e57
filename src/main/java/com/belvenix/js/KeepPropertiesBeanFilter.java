package com.belvenix.js;

import com.belvenix.datasource.ValidationContext;
import com.belvenix.util.DataTools;

import java.util.Collection;
import java.util.Map;

/**
 * A bean filter that keeps only the named properties of a bean or Map.
 */
public class KeepPropertiesBeanFilter implements IBeanFilter {

    protected Collection propsToKeep;

    public KeepPropertiesBeanFilter(Collection propsToKeep) {
        // The collection is kept as given, so later changes to it change which properties are
        // kept.
        this.propsToKeep = propsToKeep;
    }

    public Collection getPropsToKeep() {
        return propsToKeep;
    }

    public Map filter(Object obj, ValidationContext validationContext) throws Exception {
        return DataTools.getProperties(obj, propsToKeep);
    }
}
