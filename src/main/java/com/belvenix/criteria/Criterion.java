package com.belvenix.criteria;

/**
 * <code>Criterion</code> is one parsed node of an AdvancedCriteria: the id of the operator that
 * evaluates it and, unless it is a logical criterion, the field it tests.
 */
public abstract class Criterion {

    protected String operatorId;
    protected String fieldName;

    /**
     * The parameter order is fieldName, then operatorId. Logical criteria pass a null fieldName.
     */
    protected Criterion(String fieldName, String operatorId) {
        this.fieldName = fieldName;
        this.operatorId = operatorId;
    }

    public String getOperatorId() {
        return operatorId;
    }

    /**
     * @return the field this criterion tests, or null for a logical criterion
     */
    public String getFieldName() {
        return fieldName;
    }
}
