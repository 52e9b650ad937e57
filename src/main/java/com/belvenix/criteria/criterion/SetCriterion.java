package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;

import java.util.Collection;

/**
 * <code>SetCriterion</code> tests whether a field's value is one of a collection of values.
 */
public class SetCriterion extends Criterion {

    private Collection values;

    public SetCriterion(String fieldName, String operatorId, Collection values) {
        super(fieldName, operatorId);
        // The collection is kept by reference, not copied, so later changes show through
        // getValues.
        this.values = values;
    }

    public Collection getValues() {
        return values;
    }
}
