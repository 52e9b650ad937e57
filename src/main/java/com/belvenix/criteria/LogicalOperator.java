/*
 * Base for operators that combine sub-criteria; convertToMap rebuilds the client form recursively,
 * turning each sub-criterion back through Evaluator.convertToMap.
 */
package com.belvenix.criteria;

import com.belvenix.criteria.criterion.LogicalCriterion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <code>LogicalOperator</code> combines sub-criteria (and, or, not); a subclass supplies
 * <code>getID</code>, <code>condition</code> and <code>parseCriterion</code>.
 */
public abstract class LogicalOperator extends OperatorBase {

    /**
     * True makes Evaluator.parseCriterion parse the raw criteria list before this operator's
     * parseCriterion runs.
     */
    public boolean isRequiresCriteria() {
        return true;
    }

    public Map convertToMap(Criterion criterion) {
        List criteria = new ArrayList();
        // The cast assumes a LogicalCriterion; any other Criterion throws ClassCastException.
        for (Iterator i = ((LogicalCriterion)criterion).getCriteria().iterator(); i.hasNext();) {
            criteria.add(Evaluator.convertToMap((Criterion)i.next()));
        }
        Map result = new HashMap();
        // No fieldName is written, since a logical criterion tests none.
        result.put("operator", criterion.getOperatorId());
        result.put("criteria", criteria);
        return result;
    }
}
