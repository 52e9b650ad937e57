package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;

/**
 * <code>IsNullCriterion</code> matches a record whose field is null or absent.
 */
public class IsNullCriterion extends Criterion {

    public IsNullCriterion(String fieldName) {
        // An Evaluator finds the operator for this criterion by the ID "isNull".
        super(fieldName, "isNull");
    }
}
