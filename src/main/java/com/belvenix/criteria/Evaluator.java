package com.belvenix.criteria;

import com.belvenix.criteria.criterion.SimpleCriterion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <code>Evaluator</code> tests records in memory against criteria, using the operators of
 * DefaultOperators and those added to it with addSearchOperator.
 */
public class Evaluator {

    // operators by ID
    private Map operators = new HashMap(DefaultOperators.getDefaultOperatorMap());

    public void addSearchOperator(Operator operator) {
        // An operator with an ID already present replaces it, even a default one. This affects
        // only this Evaluator, whose map is its own copy.
        operators.put(operator.getID(), operator);
    }

    /**
     * Parses criteria in the client form: <code>{_constructor:"AdvancedCriteria", operator,
     * criteria:[...]}</code>, or one criterion <code>{fieldName, operator, value}</code> (a range
     * operator takes <code>start</code> and <code>end</code> in place of value).
     */
    public static AdvancedCriteria parseAdvancedCriteria(Map rawCriteria) {
        return new AdvancedCriteria(parseCriterion(rawCriteria));
    }

    static Criterion parseCriterion(Map rawCriterion) {
        String operatorId = (String)rawCriterion.get("operator");
        String fieldName = (String)rawCriterion.get("fieldName");
        // Parsing consults only the default operators, never those added to an Evaluator, so it
        // needs no instance.
        Operator operator = DefaultOperators.getDefaultOperatorMap().get(operatorId);
        // An operator that only an Evaluator knows (see addSearchOperator) is kept as a simple
        // criterion; evaluateCriterion finds its operator by ID.
        if (operator == null) {
            return new SimpleCriterion(fieldName, operatorId, rawCriterion.get("value"));
        }
        List criteria = new ArrayList();
        // A logical operator without a criteria list gets an empty one; sub-criteria are parsed
        // recursively and in order.
        if (operator.isRequiresCriteria() && rawCriterion.get("criteria") != null) {
            for (Iterator i = ((List)rawCriterion.get("criteria")).iterator(); i.hasNext();) {
                criteria.add(parseCriterion((Map)i.next()));
            }
        }
        // a range operator reads its bounds, "start" and "end", from the criterion itself
        Object value = operator instanceof RangeOperator ? rawCriterion : rawCriterion.get("value");
        return operator.parseCriterion(fieldName, value, criteria);
    }

    /**
     * Turns a criterion back into its client form.
     */
    static Map convertToMap(Criterion criterion) {
        Operator operator = DefaultOperators.getDefaultOperatorMap().get(criterion.getOperatorId());
        // parseCriterion keeps a criterion of an operator added to an Evaluator as a simple one
        if (operator == null) operator = DefaultOperators.Equals;
        return operator.convertToMap(criterion);
    }

    public boolean valuesMatchCriteria(Map record, AdvancedCriteria criteria) throws Exception {
        return evaluateCriterion(record, criteria.asCriterion());
    }

    /**
     * Tests a record against simple criteria: each field must match its value, compared as
     * DSRequest.getAdvancedCriteria does for the textMatchStyle ("exact", "substring" or
     * "startsWith").
     */
    public boolean valuesMatchCriteria(Map record, SimpleCriteria criteria, String textMatchStyle)
      throws Exception {
        // Any textMatchStyle other than startsWith or substring, including null, compares with
        // Equals.
        String operatorId = DefaultOperators.Equals.getID();
        if ("startsWith".equals(textMatchStyle)) {
            operatorId = DefaultOperators.StartsWith.getID();
        } else if ("substring".equals(textMatchStyle)) {
            operatorId = DefaultOperators.Contains.getID();
        }
        // Every field must match; the first failing field ends the check, and empty criteria match
        // every record.
        for (Iterator i = criteria.keySet().iterator(); i.hasNext();) {
            String fieldName = (String)i.next();
            if (!evaluateCriterion(record, new SimpleCriterion(fieldName, operatorId, criteria.get(fieldName)))) {
                return false;
            }
        }
        return true;
    }

    public boolean evaluateCriterion(Map record, Criterion criterion) throws Exception {
        Operator operator = (Operator)operators.get(criterion.getOperatorId());
        // Unlike parsing, evaluation treats an unknown ID as an error rather than falling back to
        // a default.
        if (operator == null) {
            throw new Exception("Unknown search operator '" + criterion.getOperatorId() + "'");
        }
        return operator.condition(record, criterion, this);
    }

    /**
     * Returns the record's value for a field name, or, when the record has no such key, for a
     * path of keys through nested Maps, e.g. "address/city".  Returns null when the path is
     * missing.
     */
    public static Object getPathValue(Map record, String fieldName) {
        // An exact key wins over a path, so a key containing "/" is read directly.
        if (fieldName == null || record.containsKey(fieldName)) return record.get(fieldName);
        Object value = record;
        // String.split drops trailing empty parts, so "address/" walks the same path as "address".
        String[] path = fieldName.split("/");
        for (int i = 0; i < path.length; i++) {
            // A non-Map partway along ends the walk with null, e.g. "address/city" when address is
            // a String.
            if (!(value instanceof Map)) return null;
            value = ((Map)value).get(path[i]);
        }
        return value;
    }
}
