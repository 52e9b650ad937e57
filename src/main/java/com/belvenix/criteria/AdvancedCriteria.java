package com.belvenix.criteria;

import com.belvenix.criteria.criterion.LogicalCriterion;
import com.belvenix.criteria.criterion.SimpleCriterion;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * <code>AdvancedCriteria</code> holds parsed criteria: one root Criterion, usually a logical
 * one holding the others.
 *
 * @see Evaluator#parseAdvancedCriteria(Map)
 */
public class AdvancedCriteria {

    private Criterion criterion;

    public AdvancedCriteria(Criterion criterion) {
        this.criterion = criterion;
    }

    /**
     * Combines criteria with a logical operator, e.g. <code>DefaultOperators.And</code>.
     */
    public AdvancedCriteria(Operator operator, Criterion[] criteria) {
        // The operator gets no fieldName or value, only the criteria in array order. The list from
        // Arrays.asList is fixed-size.
        this(operator.parseCriterion(null, null, Arrays.asList(criteria)));
    }

    public Criterion asCriterion() {
        return criterion;
    }

    /**
     * @return the client form, <code>{_constructor:"AdvancedCriteria", operator, ...}</code>,
     * which parseAdvancedCriteria reads back
     */
    public Map getCriteriaAsMap() {
        Map result = Evaluator.convertToMap(criterion);
        // The marker goes on the root map only; parseCriterion ignores it when reading the map
        // back.
        result.put("_constructor", "AdvancedCriteria");
        return result;
    }

    /**
     * @return the value of the first simple criterion on the field, or null
     */
    public Object getFieldValue(String fieldName) {
        return getFieldValue(criterion, fieldName);
    }

    /**
     * The search is depth-first and in order, so the first match wins. A matching criterion whose
     * value is null does not stop the search.
     */
    private static Object getFieldValue(Criterion criterion, String fieldName) {
        if (criterion instanceof LogicalCriterion) {
            for (Iterator i = ((LogicalCriterion)criterion).getCriteria().iterator(); i.hasNext();) {
                Object value = getFieldValue((Criterion)i.next(), fieldName);
                if (value != null) return value;
            }
        } else if (criterion instanceof SimpleCriterion && fieldName.equals(criterion.getFieldName())) {
            return ((SimpleCriterion)criterion).getValue();
        }
        return null;
    }
}
