package com.belvenix.criteria;

import com.belvenix.criteria.criterion.RangeCriterion;

import java.util.List;
import java.util.Map;

/**
 * <code>RangeOperator</code> tests a field against the bounds <code>start</code> and
 * <code>end</code> of the client form; either may be left out.
 */
public abstract class RangeOperator extends OperatorBase {

    public boolean isRequiresCriteria() {
        return false;
    }

    /**
     * @param value a Map holding the bounds as "start" and "end"
     */
    public Criterion parseCriterion(String fieldName, Object value, List<Criterion> criteria) {
        // The whole raw criterion arrives as the value (see Evaluator.parseCriterion). A missing
        // start or end gives a null bound.
        Map bounds = (Map)value;
        return new RangeCriterion(fieldName, getID(), bounds.get("start"), bounds.get("end"));
    }

    public Map convertToMap(Criterion criterion) {
        RangeCriterion c = (RangeCriterion)criterion;
        Map result = newCriterionMap(c);
        // min and max go back out as "start" and "end", the keys parseCriterion reads.
        result.put("start", c.getMin());
        result.put("end", c.getMax());
        return result;
    }
}
