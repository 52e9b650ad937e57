/*
 * Base for operators testing one field against one value, which is kept unchanged in a
 * SimpleCriterion and written back unchanged, so parsing and converting round-trip.
 */
package com.belvenix.criteria;

import com.belvenix.criteria.criterion.SimpleCriterion;

import java.util.List;
import java.util.Map;

/**
 * <code>SimpleOperator</code> compares a field with one value; a subclass supplies only
 * <code>getID</code> and <code>condition</code>.
 */
public abstract class SimpleOperator extends OperatorBase {

    /**
     * False, so Evaluator.parseCriterion skips any raw criteria list.
     */
    public boolean isRequiresCriteria() {
        return false;
    }

    public Criterion parseCriterion(String fieldName, Object value, List<Criterion> criteria) {
        // The criteria argument is ignored.
        return new SimpleCriterion(fieldName, getID(), value);
    }

    public Map convertToMap(Criterion criterion) {
        Map result = newCriterionMap(criterion);
        result.put("value", ((SimpleCriterion)criterion).getValue());
        return result;
    }
}
