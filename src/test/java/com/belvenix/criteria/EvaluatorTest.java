/*
 * Tests the criteria Evaluator by building raw criteria as plain Maps (fieldName, operator and
 * value; start and end for ranges; nested criteria lists for and, or and not), parsing them with
 * Evaluator.parseAdvancedCriteria and matching them against a record Map. The tests cover value
 * comparisons, text and regexp operators, set and null checks, and comparisons with another field
 * of the same record. They also cover logical nesting, round trips through getCriteriaAsMap, a
 * search operator added to one Evaluator, and SimpleCriteria under different text match styles.
 * The helpers hold no state, and each call of matches uses a new Evaluator.
 */
package com.belvenix.criteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvenix.criteria.criterion.SimpleCriterion;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class EvaluatorTest {

    /**
     * Pairs up alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException at
     * the last key, and a repeated key keeps its last value. HashMap accepts null values, which
     * range relies on for an open end.
     */
    private static Map map(Object... keysAndValues) {
        Map result = new HashMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            result.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return result;
    }

    /**
     * For example, crit("n", "equals", 5) gives {fieldName=n, operator=equals, value=5}.
     */
    private static Map crit(String fieldName, String operator, Object value) {
        return map("fieldName", fieldName, "operator", operator, "value", value);
    }

    /**
     * start and end take the place of value for the between operators; a null end leaves the range
     * open at the top.
     */
    private static Map range(String fieldName, String operator, Object start, Object end) {
        return map("fieldName", fieldName, "operator", operator, "start", start, "end", end);
    }

    /**
     * The _constructor entry marks the Map as AdvancedCriteria; the sub-criteria keep the order
     * given.
     */
    private static Map logical(String operator, Map... criteria) {
        return map("_constructor", "AdvancedCriteria", "operator", operator, "criteria",
                   Arrays.asList(criteria));
    }

    /**
     * Parses first, then evaluates with a new Evaluator that knows only the built-in operators;
     * the custom-operator test builds its own Evaluator.
     */
    private static boolean matches(Map record, Map rawCriteria) throws Exception {
        return new Evaluator().valuesMatchCriteria(record, Evaluator.parseAdvancedCriteria(rawCriteria));
    }

    @Test
    public void valueComparisons() throws Exception {
        // An Integer, a Double and a String let one record test integer, mixed and string
        // ordering.
        Map record = map("n", 5, "d", 2.5, "s", "b");
        assertTrue(matches(record, crit("n", "equals", 5)));
        assertFalse(matches(record, crit("n", "equals", 6)));
        assertTrue(matches(record, crit("n", "notEqual", 6)));
        // equals is case-sensitive, so "B" does not equal "b"; the i-prefixed operators below
        // ignore case.
        assertFalse(matches(map("s", "B"), crit("s", "equals", "b")));
        // exact decimals are equal whatever their scale
        assertTrue(matches(map("m", new BigDecimal("2.50")), crit("m", "equals", "2.5")));
        assertTrue(matches(map("s", "B"), crit("s", "iEquals", "b")));
        assertFalse(matches(map("s", "B"), crit("s", "iNotEqual", "b")));

        assertTrue(matches(record, crit("n", "greaterThan", 4)));
        // greaterThan is strict: 5 is not greater than 5.
        assertFalse(matches(record, crit("n", "greaterThan", 5)));
        // an Integer value against a decimal operand is compared as doubles
        assertTrue(matches(record, crit("n", "greaterThan", "4.5")));
        assertFalse(matches(record, crit("n", "lessThan", "4.5")));
        // d is 2.5 and the operand is the Integer 3, so 2.5 < 3 holds.
        assertTrue(matches(record, crit("d", "lessThan", 3)));
        assertTrue(matches(record, crit("n", "greaterOrEqual", 5)));
        assertFalse(matches(record, crit("n", "lessOrEqual", 4)));
        // Strings compare in natural order, and "b" sorts after "a".
        assertTrue(matches(record, crit("s", "greaterThan", "a")));
        assertFalse(matches(record, crit("s", "lessThan", "a")));

        // between is exclusive at both ends, betweenInclusive is not
        assertFalse(matches(record, range("n", "between", 1, 5)));
        // 5 lies strictly inside 1..6, while 1..5 failed because 5 is an end.
        assertTrue(matches(record, range("n", "between", 1, 6)));
        assertTrue(matches(record, range("n", "betweenInclusive", 5, 5)));
        // With a null end only the start counts: 5 > 4.
        assertTrue(matches(record, range("n", "between", 4, null)));
        // Case-sensitive order puts lowercase "b" after uppercase "C", so "b" falls outside A..C;
        // ignoring case, b lies between a and c.
        assertFalse(matches(record, range("s", "between", "A", "C")));
        assertTrue(matches(record, range("s", "iBetween", "A", "C")));
        // Ignoring case, b sorts before c, so it is outside C..D.
        assertFalse(matches(record, range("s", "iBetweenInclusive", "C", "D")));

        // GregorianCalendar counts months from zero, so this Date is day 2 of the first month, one
        // day after the "-01-01" operand below.
        Map dated = map("d", new GregorianCalendar(2024, 0, 2).getTime());
        // A year-month-day string operand is compared as a date against the record's Date.
        assertTrue(matches(dated, crit("d", "greaterThan", "2024-01-01")));
        assertFalse(matches(dated, crit("d", "equals", "2024-01-01")));
        assertTrue(matches(dated, range("d", "betweenInclusive", "2024-01-02", "2024-02-01")));
        // An open range that starts the day after the value leaves it out.
        assertFalse(matches(dated, range("d", "between", "2024-01-03", null)));
        // a Date criterion value, as a client's JSON date arrives
        assertTrue(matches(dated, crit("d", "lessThan", new GregorianCalendar(2024, 0, 3).getTime())));
    }

    @Test
    public void textOperators() throws Exception {
        Map record = map("s", "Hello World");
        assertTrue(matches(record, crit("s", "contains", "lo W")));
        // contains is case-sensitive: "lo W" is found but "lo w" is not.
        assertFalse(matches(record, crit("s", "contains", "lo w")));
        assertTrue(matches(record, crit("s", "iContains", "lo w")));
        assertTrue(matches(record, crit("s", "startsWith", "Hell")));
        assertFalse(matches(record, crit("s", "startsWith", "hell")));
        assertTrue(matches(record, crit("s", "iStartsWith", "hell")));
        assertTrue(matches(record, crit("s", "endsWith", "World")));
        // This fails on the letters, not on case: the text ends in "World", not "Word".
        assertFalse(matches(record, crit("s", "iEndsWith", "word")));

        // The not-forms invert the result: the text contains "World", so notContains fails.
        assertFalse(matches(record, crit("s", "notContains", "World")));
        assertTrue(matches(record, crit("s", "iNotContains", "xyz")));
        assertTrue(matches(record, crit("s", "notStartsWith", "World")));
        assertFalse(matches(record, crit("s", "iNotStartsWith", "HELLO")));
        assertTrue(matches(record, crit("s", "notEndsWith", "Hello")));
        assertFalse(matches(record, crit("s", "iNotEndsWith", "WORLD")));
        // a null value does not start with, end with or contain anything
        assertTrue(matches(map(), crit("s", "notStartsWith", "a")));
        assertFalse(matches(map(), crit("s", "iContains", "a")));
        assertTrue(matches(map(), crit("s", "notContains", "a")));
        assertFalse(matches(map(), crit("s", "iStartsWith", "a")));
        assertTrue(matches(map(), crit("s", "notEndsWith", "a")));
        assertFalse(matches(map(), crit("s", "iEndsWith", "a")));

        // regexp finds a match anywhere in the text ("o", whitespace, "W"); "^world" is anchored
        // at the start and also differs in case.
        assertTrue(matches(record, crit("s", "regexp", "o\\sW")));
        assertFalse(matches(record, crit("s", "regexp", "^world")));
        // iregexp ignores case, so "^hello" matches "Hello".
        assertTrue(matches(record, crit("s", "iregexp", "^hello")));
    }

    @Test
    public void setAndNullOperators() throws Exception {
        // address holds a nested Map that a slash-separated path reaches.
        Map record = map("n", 2, "address", map("city", "Oslo"));
        assertTrue(matches(record, crit("n", "inSet", Arrays.asList(1, 2))));
        assertFalse(matches(record, crit("n", "inSet", Arrays.asList(1, 3))));
        // inSet also takes a single value in place of a List.
        assertTrue(matches(record, crit("n", "inSet", 2)));
        assertFalse(matches(record, crit("n", "notInSet", Arrays.asList(2))));

        // A field missing from the record counts as null.
        assertTrue(matches(record, map("fieldName", "x", "operator", "isNull")));
        assertFalse(matches(record, map("fieldName", "n", "operator", "isNull")));
        // address/city descends into the nested Map; address/zip is not there.
        assertTrue(matches(record, map("fieldName", "address/city", "operator", "notNull")));
        assertFalse(matches(record, map("fieldName", "address/zip", "operator", "notNull")));
        // a literal key comes before a path
        assertTrue(matches(map("a/b", 1), crit("a/b", "equals", 1)));
    }

    @Test
    public void otherFieldOperators() throws Exception {
        // The field operators read the operand as the name of another field of the same record, so
        // "b" means field b, not the literal text.
        Map record = map("a", 5, "b", 5, "c", 7, "s", "foobar", "t", "foo", "u", "bar");
        assertTrue(matches(record, crit("a", "equalsField", "b")));
        assertFalse(matches(record, crit("a", "equalsField", "c")));
        // a missing field equals only another missing one, and contains nothing
        assertTrue(matches(record, crit("x", "equalsField", "y")));
        // The missing x is not equal to a's 5.
        assertTrue(matches(record, crit("x", "notEqualField", "a")));
        assertFalse(matches(record, crit("x", "containsField", "u")));
        assertTrue(matches(record, crit("a", "notEqualField", "c")));
        assertTrue(matches(record, crit("c", "greaterThanField", "a")));
        // greaterThanField is strict, and a and b are both 5.
        assertFalse(matches(record, crit("a", "greaterThanField", "b")));
        assertTrue(matches(record, crit("a", "lessThanField", "c")));
        assertTrue(matches(record, crit("a", "greaterOrEqualField", "b")));
        assertFalse(matches(record, crit("c", "lessOrEqualField", "a")));
        // "foobar" contains u's "bar", starts with t's "foo" and ends with u's "bar".
        assertTrue(matches(record, crit("s", "containsField", "u")));
        assertTrue(matches(record, crit("s", "startsWithField", "t")));
        assertFalse(matches(record, crit("s", "startsWithField", "u")));
        assertTrue(matches(record, crit("s", "endsWithField", "u")));
        assertFalse(matches(record, crit("s", "endsWithField", "t")));
    }

    @Test
    public void logicalNestingAndRoundTrip() throws Exception {
        // Reads as (n == 1 or 3 <= n <= 4) and not (s in [x]) and n < m.
        Map raw = logical("and",
                          logical("or", crit("n", "equals", 1), range("n", "betweenInclusive", 3, 4)),
                          map("operator", "not", "criteria", Arrays.asList(crit("s", "inSet", Arrays.asList("x")))),
                          crit("n", "lessThanField", "m"));
        assertTrue(matches(map("n", 3, "m", 9, "s", "y"), raw));
        // n = 2 fails the or branch.
        assertFalse(matches(map("n", 2, "m", 9, "s", "y"), raw));
        // n = 1 passes the or branch, but s = x fails the not.
        assertFalse(matches(map("n", 1, "m", 9, "s", "x"), raw));
        // n = 4 passes the or and the not, but 4 < 4 fails the field comparison.
        assertFalse(matches(map("n", 4, "m", 4, "s", "y"), raw));

        // The Map form parses back to an equal Map and matches the same records as the raw form.
        Map asMap = Evaluator.parseAdvancedCriteria(raw).getCriteriaAsMap();
        assertEquals("AdvancedCriteria", asMap.get("_constructor"));
        assertEquals(asMap, Evaluator.parseAdvancedCriteria(asMap).getCriteriaAsMap());
        assertTrue(matches(map("n", 3, "m", 9, "s", "y"), asMap));
        assertFalse(matches(map("n", 1, "m", 9, "s", "x"), asMap));

        // as DSRequest.setCriteriaValue adds a criterion to the request's criteria
        AdvancedCriteria ac = new AdvancedCriteria(DefaultOperators.And, new Criterion[] {
            new SimpleCriterion("s", "equals", "y"), Evaluator.parseAdvancedCriteria(raw).asCriterion()});
        // The value of s comes from the equals criterion at the top level of the And.
        assertEquals("y", ac.getFieldValue("s"));
        asMap = ac.getCriteriaAsMap();
        assertTrue(matches(map("n", 3, "m", 9, "s", "y"), asMap));
        assertFalse(matches(map("n", 3, "m", 9, "s", "z"), asMap));

        // not inverts its one sub-criterion, so n equals 3 becomes false for n = 3.
        assertFalse(matches(map("n", 3), map("operator", "not", "criteria", Arrays.asList(crit("n", "equals", 3)))));
        try {
            // A not with an empty criteria list fails with a message asking for exactly one
            // sub-criterion.
            matches(map("n", 3), map("operator", "not", "criteria", Arrays.asList()));
            fail("not without a sub-criterion");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("exactly one"));
        }
    }

    @Test
    public void searchOperatorAddedToEvaluator() throws Exception {
        // The operator is registered on this Evaluator only.
        Evaluator evaluator = new Evaluator();
        evaluator.addSearchOperator(new SimpleOperator() {
            public String getID() { return "multipleOf"; }

            public boolean condition(Map record, Criterion criterion, Evaluator evaluator) {
                SimpleCriterion c = (SimpleCriterion)criterion;
                // Reads n through its path and tests divisibility; a missing field or a
                // non-Integer operand would throw at this point.
                return ((Integer)Evaluator.getPathValue(record, c.getFieldName())) % (Integer)c.getValue() == 0;
            }
        });
        AdvancedCriteria ac = Evaluator.parseAdvancedCriteria(logical("or", crit("n", "multipleOf", 3)));
        // 9 % 3 is 0 and 10 % 3 is 1.
        assertTrue(evaluator.valuesMatchCriteria(map("n", 9), ac));
        assertFalse(evaluator.valuesMatchCriteria(map("n", 10), ac));
        // The custom operator's id survives a round trip through the Map form.
        assertEquals(ac.getCriteriaAsMap(), Evaluator.parseAdvancedCriteria(ac.getCriteriaAsMap()).getCriteriaAsMap());

        try {
            // Parsing accepted multipleOf without any registration, but a new Evaluator does not
            // know it, so evaluation fails with a message naming it.
            new Evaluator().valuesMatchCriteria(map("n", 9), ac);
            fail("an Evaluator without the operator");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("multipleOf"));
        }
    }

    @Test
    public void simpleCriteriaByTextMatchStyle() throws Exception {
        Evaluator evaluator = new Evaluator();
        // SimpleCriteria take a field-to-value Map; every field must match under the text match
        // style passed to valuesMatchCriteria.
        SimpleCriteria criteria = new SimpleCriteria(map("name", "Ann", "n", 1));
        assertTrue(evaluator.valuesMatchCriteria(map("name", "Ann", "n", 1), criteria, "exact"));
        // With a null style, "Anna" does not match "Ann", as under exact.
        assertFalse(evaluator.valuesMatchCriteria(map("name", "Anna", "n", 1), criteria, null));
        // n = 2 fails even though the name matches.
        assertFalse(evaluator.valuesMatchCriteria(map("name", "Ann", "n", 2), criteria, "exact"));

        criteria = new SimpleCriteria(map("name", "Ann"));
        // substring finds "Ann" inside "MaryAnne".
        assertTrue(evaluator.valuesMatchCriteria(map("name", "MaryAnne"), criteria, "substring"));
        assertFalse(evaluator.valuesMatchCriteria(map("name", "Bob"), criteria, "substring"));
        // startsWith needs the value at the start: "Anna" has it, "MaryAnne" does not.
        assertTrue(evaluator.valuesMatchCriteria(map("name", "Anna"), criteria, "startsWith"));
        assertFalse(evaluator.valuesMatchCriteria(map("name", "MaryAnne"), criteria, "startsWith"));
    }
}
