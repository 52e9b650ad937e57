package com.belvenix.criteria;

import java.util.HashMap;
import java.util.Map;

/**
 * <code>SimpleCriteria</code> are a request's plain criteria, field name to value, matched as
 * the request's textMatchStyle says.
 *
 * @see Evaluator#valuesMatchCriteria(Map, SimpleCriteria, String)
 */
public class SimpleCriteria extends HashMap {

    public SimpleCriteria(Map criteria) {
        // The entries are copied, so later changes to the given map are not seen.
        super(criteria);
    }
}
