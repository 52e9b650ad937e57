package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;

import java.util.List;

/**
 * <code>AndCriterion</code> matches when every sub-criterion matches.
 */
public class AndCriterion extends LogicalCriterion {

    public AndCriterion(List<Criterion> criteria) {
        // An Evaluator finds the operator for this criterion by the ID "and".
        super("and", criteria);
    }
}
