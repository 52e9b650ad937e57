package com.belvenix.criteria;

import java.util.List;
import java.util.Map;

/**
 * <code>Operator</code> is a search operator of AdvancedCriteria, known to an Evaluator by its
 * ID (e.g. "iContains").  It turns the client form of a criterion into a Criterion, tests a
 * record against it, and turns it back into the client form.
 */
public interface Operator {

    /**
     * Evaluation looks up the operator by a criterion's operatorId, so the criteria this operator
     * parses must carry this ID.
     */
    public String getID();

    /**
     * @return true if the record matches the criterion
     */
    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception;

    /**
     * @return true for a logical operator, whose criterion holds sub-criteria
     */
    public boolean isRequiresCriteria();

    /**
     * @param fieldName the criterion's fieldName
     * @param value the criterion's value; for a RangeOperator, a Map holding start and end
     * @param criteria the parsed sub-criteria of a logical operator
     */
    public Criterion parseCriterion(String fieldName, Object value, List<Criterion> criteria);

    /**
     * @return the client form of the criterion, which parseCriterion reads back
     */
    public Map convertToMap(Criterion criterion);
}
