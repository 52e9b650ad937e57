package com.belvenix.js;

import com.belvenix.datasource.ValidationContext;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bean filter that keeps only the named properties of a bean or Map.
 */
public class KeepPropertiesBeanFilter implements IBeanFilter {

    protected Collection propsToKeep;

    public KeepPropertiesBeanFilter(Collection propsToKeep) {
        this.propsToKeep = propsToKeep;
    }

    public Collection getPropsToKeep() {
        return propsToKeep;
    }

    public Map filter(Object obj, ValidationContext validationContext) throws Exception {
        Map properties = obj instanceof Map ? (Map)obj : JSTranslater.getBeanProperties(obj, Object.class);
        Map result = new LinkedHashMap();
        for (Iterator i = properties.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            if (propsToKeep == null || propsToKeep.contains(key)) result.put(key, properties.get(key));
        }
        return result;
    }
}
