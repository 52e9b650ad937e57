package com.belvenix.criteria;

import java.util.HashMap;
import java.util.Map;

/**
 * <code>OperatorBase</code> is the base of the operators in DefaultOperators.
 */
public abstract class OperatorBase implements Operator {

    /**
     * Starts the client form of a criterion with its operator and fieldName.
     */
    protected Map newCriterionMap(Criterion criterion) {
        // A null fieldName is stored as a null entry rather than left out. Subclasses add their
        // own value keys.
        Map result = new HashMap();
        result.put("operator", criterion.getOperatorId());
        result.put("fieldName", criterion.getFieldName());
        return result;
    }
}
