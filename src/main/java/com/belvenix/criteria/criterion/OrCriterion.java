package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;

import java.util.List;

/**
 * <code>OrCriterion</code> matches when any sub-criterion matches.
 */
public class OrCriterion extends LogicalCriterion {

    public OrCriterion(List<Criterion> criteria) {
        // An Evaluator finds the operator for this criterion by the ID "or".
        super("or", criteria);
    }
}
