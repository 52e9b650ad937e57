package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;

/**
 * <code>SimpleCriterion</code> compares a field with one value, e.g. <code>{fieldName:"name",
 * operator:"iContains", value:"ab"}</code>.
 */
public class SimpleCriterion extends Criterion {

    private Object value;

    public SimpleCriterion(String fieldName, String operatorId, Object value) {
        super(fieldName, operatorId);
        // The value is kept as given and may be null, a list or any other object.
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
