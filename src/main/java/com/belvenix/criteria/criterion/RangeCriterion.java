package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;

/**
 * <code>RangeCriterion</code> tests a field against the bounds given as <code>start</code> and
 * <code>end</code>; a null bound leaves that end open.
 */
public class RangeCriterion extends Criterion {

    private Object min;
    private Object max;

    public RangeCriterion(String fieldName, String operatorId, Object min, Object max) {
        // The bounds are stored unchecked: either may be null, and a min above the max is not
        // rejected.
        super(fieldName, operatorId);
        this.min = min;
        this.max = max;
    }

    public Object getMin() {
        return min;
    }

    public Object getMax() {
        return max;
    }
}
