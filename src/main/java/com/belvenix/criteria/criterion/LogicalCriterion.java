package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;

import java.util.List;

/**
 * <code>LogicalCriterion</code> combines sub-criteria; it tests no field of its own.
 */
public abstract class LogicalCriterion extends Criterion {

    private List criteria;

    protected LogicalCriterion(String operatorId, List<Criterion> criteria) {
        // A logical criterion has no field of its own. The list is kept by reference, not copied,
        // so later changes show through getCriteria.
        super(null, operatorId);
        this.criteria = criteria;
    }

    public List getCriteria() {
        return criteria;
    }
}
