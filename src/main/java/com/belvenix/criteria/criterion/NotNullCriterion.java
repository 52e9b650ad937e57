package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;

/**
 * <code>NotNullCriterion</code> matches a record whose field holds a value.
 */
public class NotNullCriterion extends Criterion {

    public NotNullCriterion(String fieldName) {
        // An Evaluator finds the operator for this criterion by the ID "notNull".
        super(fieldName, "notNull");
    }
}
