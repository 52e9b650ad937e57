package com.belvenix.criteria;

import com.belvenix.criteria.criterion.OtherFieldCriterion;

import java.util.List;
import java.util.Map;

/**
 * <code>OtherFieldOperator</code> compares a field with another field of the same record, which
 * the criterion's value names.
 */
public abstract class OtherFieldOperator extends OperatorBase {

    public boolean isRequiresCriteria() {
        return false;
    }

    public Criterion parseCriterion(String fieldName, Object value, List<Criterion> criteria) {
        // Sub-criteria are ignored. A value that is not a String fails the cast.
        return new OtherFieldCriterion(fieldName, getID(), (String)value);
    }

    public Map convertToMap(Criterion criterion) {
        Map result = newCriterionMap(criterion);
        // The other field's name goes back under "value", the key parseCriterion reads.
        result.put("value", ((OtherFieldCriterion)criterion).getOtherFieldName());
        return result;
    }
}
