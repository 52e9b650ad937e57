package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;

/**
 * <code>OtherFieldCriterion</code> compares a field with another field of the same record; in
 * the client form the criterion's <code>value</code> names the other field.
 */
public class OtherFieldCriterion extends Criterion {

    private String otherFieldName;

    public OtherFieldCriterion(String fieldName, String operatorId, String otherFieldName) {
        // Nothing is checked here: either name may be null, and the other field need not exist.
        super(fieldName, operatorId);
        this.otherFieldName = otherFieldName;
    }

    public String getOtherFieldName() {
        return otherFieldName;
    }
}
