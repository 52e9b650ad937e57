package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;

import java.util.List;

/**
 * <code>NotCriterion</code> matches when its single sub-criterion does not; the count is
 * checked when it is evaluated.
 */
public class NotCriterion extends LogicalCriterion {

    public NotCriterion(List<Criterion> criteria) {
        // An Evaluator finds the operator for this criterion by the ID "not".
        super("not", criteria);
    }
}
