/*
 * Supplies the built-in comparison, text, null, set, cross-field and logical operators that an
 * Evaluator applies to a record map. Each operator is a public static anonymous object whose
 * condition method casts the Criterion to the type it expects, reads field values through
 * Evaluator.getPathValue or straight from the map, and returns a boolean. Operators fed by
 * configured strings go through isEqualToConfiguredValue or rangeCheckToConfiguredValues, which
 * convert the string to the record value's class and then compare numbers as Double, else Float,
 * else BigDecimal. Negated operators call their positive twin and invert it, logical operators
 * recurse through the evaluator, and getDefaultOperatorMap collects every operator field by
 * reflection once and caches it by ID.
 */
package com.belvenix.criteria;

import com.belvenix.criteria.criterion.AndCriterion;
import com.belvenix.criteria.criterion.IsNullCriterion;
import com.belvenix.criteria.criterion.LogicalCriterion;
import com.belvenix.criteria.criterion.NotCriterion;
import com.belvenix.criteria.criterion.NotNullCriterion;
import com.belvenix.criteria.criterion.OrCriterion;
import com.belvenix.criteria.criterion.OtherFieldCriterion;
import com.belvenix.criteria.criterion.RangeCriterion;
import com.belvenix.criteria.criterion.SetCriterion;
import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Holds only static helpers and static operator fields, so every caller shares the same operator
 * instances and the same cached lookup map.
 */
public class DefaultOperators{

/**
 * Shared by every helper and operator here, and its debug level alone decides whether logDumpValue
 * does any work.
 */
private static Logger log = new Logger(DefaultOperators.class.getName());


// skip building the dump entirely when debug logging is off
static void logDumpValue(String fn, String name, Object o) {
    if (!log.isDebugEnabled()) return;
    StringBuffer sb = new StringBuffer();
    sb.append(name + " ");
    // A LogicalCriterion contributes only its name to the line, so And, Or and Not never
    // pretty-print a whole subtree while tracing.
    if (o instanceof LogicalCriterion) {
      } // logical criteria are not dumped
      else if (o==null)  sb.append("(null)");
      else sb.append("("+ o.getClass().toString() + "): "+ DataTools.prettyPrint(o));
    log.debug(sb.toString(), fn);
}


/*
 * Data type coercion utilities for criteria evaluation
 */


public static boolean isEqualToConfiguredValue(Object value, String operand) throws Exception {
    // Both inputs are dumped before coercion and passedOp after it, so a debug trace shows exactly
    // what the configured string turned into.
    logDumpValue("isEqualToConfiguredValue", "value", value);
    logDumpValue("isEqualToConfiguredValue", "operand", operand);
    
    
    // passedOp keeps the raw string when either side is null, so isEqual still answers null
    // against null as true and a single null as false.
    Object passedOp = operand;
    if (operand  != null && value != null) {
	// The configured text is converted to the record value's own class so that, for example, an
	// Integer field meets an Integer operand. If that conversion throws NumberFormatException or
	// ArithmeticException, the text is converted to Double instead, and isEqual then takes its
	// Double branch and compares both sides as Doubles.
	try { passedOp = DataTools.convertType(value.getClass(), operand); } 
	catch (java.lang.NumberFormatException e) { // see if we can coerce the operand to double 
	    passedOp = DataTools.convertType(Double.class, operand);
	} catch (java.lang.ArithmeticException e) { // see if we can coerce the operand to double 
	    passedOp = DataTools.convertType(Double.class, operand) ;
	}
    }
    logDumpValue("isEqualToConfiguredValue", "passedOp", passedOp);
    // All type reconciliation has happened by now, so isEqual only has to choose a comparison rule
    // for two already-typed objects.
    boolean ret = isEqual(value, passedOp);
    log.debug("isEqualToConfiguredValue returns" + ret);
    return ret;
}

    
/**
 * Picks one comparison rule by the runtime types, checked in this order: nulls, String, two
 * Numbers, a Comparable with an operand of its own class, then plain equals. A String value casts
 * the operand to String, so a non-String operand makes this throw ClassCastException instead of
 * returning false.
 */
public static boolean isEqual(Object value, Object operand) throws Exception {

    if (value == null) return operand == null;
    if (operand == null) return false;
    
    
    // for Strings, just use their equals
    if (value instanceof java.lang.String) 
	return ((String)value).equals((String)operand);

    // Mixed numeric types are widened before comparing. Integer 2 against Long 2 is false under
    // equals but true here, because neither is floating point, so both become BigDecimal and
    // compareTo returns 0.
    if ((value instanceof java.lang.Number) &&
	(operand instanceof java.lang.Number)) {
	// if either arg is a Double, compare as Doubles; otherwise if either is a Float,
	// compare as Floats
	if ((value instanceof java.lang.Double) || (operand instanceof java.lang.Double))
	    return 0 == doubleCompare(value, operand);
	else if ((value instanceof java.lang.Float) || (operand instanceof java.lang.Float))
	    return 0 == floatCompare(value, operand);
	// we'll get here if neither arg is floating point - convert both to BigDecimal
	BigDecimal valueBCD = (BigDecimal)DataTools.convertType(BigDecimal.class, value);
	BigDecimal opBCD = (BigDecimal)DataTools.convertType(BigDecimal.class, operand);
	return valueBCD.compareTo(opBCD) == 0;

    } 
    
    // This branch runs only when the operand is an instance of the value's class, so compareTo
    // never sees a foreign type; anything else falls through to equals.
    if ((value instanceof java.lang.Comparable) &&
	value.getClass().isInstance(operand)) 
	return 0 == ((Comparable)value).compareTo(operand);

    // default
    return value.equals(operand);
}



/**
 * @param value the incoming value
 * @param operand the selection criteria
 * @param isGreaterThan if true, we need an answer greater than
 * @param inclusive if true, also return true if value equals operand
 * @param caseInsensitive if true, do a case insensitive test, if doing a compare on Strings
 * @return true if value is greater than (or less than if "!isGreaterThan") operand,
 * possibly with equality allowed depending on "inclusive"
 * 
 * Numbers are converted to a common type before comparison.
 *
 */
static boolean singleRangeCheck(Object value, Object operand, boolean isGreaterThan, 
				boolean inclusive, boolean caseInsensitive) throws Exception {

  // result follows the compareTo sign convention and is set by exactly one of the four branches
  // below. Trace: value Integer 5, operand Integer 3, isGreaterThan true; neither side is floating
  // point, so both become BigDecimal, result is 1, and the method returns true.
  int result;
  logDumpValue("singleRangeCheck", "value", value);
  logDumpValue("singleRangeCheck", "operand", operand);
  log.debug("singleRangeCheck isGreaterThan:" + isGreaterThan + " inclusive" + inclusive);
  
  
  // rangeCheck relies on this so that a single open-ended bound, such as greaterThan passing a
  // null upper, lets that side pass.
  if (operand == null) { // a missing bound means no restriction, so return true
      return true;
  }

  // With a null value, a lower-bound check (isGreaterThan true) always fails, while an upper-bound
  // check passes only when inclusive. So lessOrEqual matches a missing field and lessThan does
  // not.
  if (value == null) {
	 // A null value counts as less than anything, and also as equal when
	 // the check is inclusive.
	 return (!isGreaterThan) && inclusive;
  }

 

  // The first branch handles pairs in which neither side is a Number or a String; any String (with
  // no Number) takes the text branch, and any Number takes one of the numeric branches.
  if (!((value instanceof java.lang.Number) ||
	(operand instanceof java.lang.Number)) &&
      !((value instanceof java.lang.String) ||
	(operand instanceof java.lang.String))) {
      // if neither is a string or number (ie, both prbly timestamps), for now assume the objects
      // are what they say they are and simply compare them directly.
      if (value instanceof Comparable && value.getClass().isInstance(operand)) {
	  result = ((Comparable)value).compareTo(operand);
      }
      else { // the objects can't be compared to each other
	  return false; 
      }
  }
  else if (!((value instanceof java.lang.Number) ||
	(operand instanceof java.lang.Number))) {
    // neither is a number, but at least one is a string - do a string compare
    String left = value.toString();
    String right = operand.toString();
    // Lowercasing happens after toString, so case-insensitive checks also apply to non-String
    // values paired with a String operand.
    if(caseInsensitive) {
    	left = left.toLowerCase();
    	right = right.toLowerCase();
    }
    // Plain String compareTo is lexicographic by character, so the text "10" is less than "9".
    result = left.compareTo(right);
  }
 // The following comparison code assumes that if one of the arguments is floating
  // point, both must be converted to floating point before comparison.
  else if ((value instanceof java.lang.Double) ||
	(operand instanceof java.lang.Double)) {
    // Double is checked before Float so that a Double paired with a Float is widened to Double and
    // not narrowed to Float.
    result = doubleCompare(value, operand);
    
  } else if ((value instanceof java.lang.Float) ||
	     (operand instanceof java.lang.Float)) {
    result = floatCompare(value, operand);
  } else {
    // otherwise, convert to BigDecimal objects
    // to avoid any problems with precision in the compare.
    BigDecimal valueBCD = (BigDecimal)DataTools.convertType(BigDecimal.class, value);
    BigDecimal operandBCD = (BigDecimal)DataTools.convertType(BigDecimal.class, operand);
    result = valueBCD.compareTo(operandBCD);
  }

  // inclusive only adds equality to the strict test; without it, equal values fail in both
  // directions.
  if ((result == 0) && inclusive) return true; // inclusive is code for equal
  if ((result > 0) && isGreaterThan) return true;
  if ((result < 0) && !isGreaterThan) return true;
  return false;
}


/**
 * Both arguments are converted with DataTools.convertType, so either may be any Number or other
 * input that converter accepts; the result has Double.compareTo semantics.
 */
static int doubleCompare(Object a, Object b) throws Exception {
    Double aDbl = (Double)DataTools.convertType(Double.class, a);
    Double bDbl = (Double)DataTools.convertType(Double.class, b);
    
    return aDbl.compareTo(bDbl);
    
}

/**
 * Same as doubleCompare but at Float precision, reached only when neither side is a Double.
 */
static int floatCompare(Object a, Object b) throws Exception {
    Float aFloat = (Float)DataTools.convertType(Float.class, a);
    Float bFloat = (Float)DataTools.convertType(Float.class, b);
    
    return aFloat.compareTo(bFloat);

}

/**
 * Turns a configured lower and upper string into objects of the record value's class, with the
 * same Double fallback as isEqualToConfiguredValue, then checks both bounds. A null bound stays
 * null and so is unrestricted.
 */
public static boolean rangeCheckToConfiguredValues(Object value, String lower, String upper, boolean inclusive, 
				     boolean caseInsensitive) throws Exception {

    logDumpValue("rangeCheckToConfiguredValues", "lower", lower);
    logDumpValue("rangeCheckToConfiguredValues", "value", value);
    logDumpValue("rangeCheckToConfiguredValues", "upper", upper);
    log.debug("rangeCheckToConfiguredValues inclusive=" + inclusive);
    
    Object passedLower = lower;
    Object passedUpper = upper;
    
    // With a null value there is no class to convert to, so the raw strings pass through, and
    // singleRangeCheck's null-value rule decides the result.
    if (value != null) {
	Class cls = value.getClass();
    	
    	if (lower != null) {
	    try { passedLower = DataTools.convertType(cls, lower); } 
	    catch (java.lang.NumberFormatException e) { // see if we can coerce the lower bound to double
		passedLower = DataTools.convertType(Double.class, lower);
	    }
	    catch (java.lang.ArithmeticException e) { // see if we can coerce the lower bound to double
		passedLower = DataTools.convertType(Double.class, lower);
	    }
	}
	
	if (upper != null) {
	    try { passedUpper = DataTools.convertType(cls, upper); } 
	    catch (java.lang.NumberFormatException e) { // see if we can coerce the upper bound to double
		passedUpper =  DataTools.convertType(Double.class, upper);

	    }
	    catch (java.lang.ArithmeticException e) { // see if we can coerce the upper bound to double
		passedUpper =  DataTools.convertType(Double.class, upper);

	    }
	}

    }
    
    logDumpValue("rangeCheckToConfiguredValues", "passedLower", passedLower);
    logDumpValue("rangeCheckToConfiguredValues", "passedUpper", passedUpper);
    // Coercion is finished here; the flags pass through unchanged, so one inclusive flag applies
    // to both ends.
    boolean returnCode = rangeCheck(value, passedLower, passedUpper, inclusive, caseInsensitive);
    log.debug("rangeCheckToConfiguredValues returns " + returnCode);
    return returnCode;
}

/**
 * Both bounds are always evaluated and must both pass. Example: value 5, lower 1, upper 5,
 * inclusive false gives true for the lower check and false for the upper, so the result is false.
 */
public static boolean rangeCheck(Object value, Object lower, Object upper, boolean inclusive, 
				     boolean caseInsensitive) throws Exception {

    boolean lowerResult = singleRangeCheck(value, lower, true, inclusive, caseInsensitive);
    boolean upperResult = singleRangeCheck(value, upper, false, inclusive, caseInsensitive);
    return lowerResult && upperResult;
}




    

/**
 * Matches when the record field equals the criterion's value after the value is coerced to the
 * field's type, so a numeric field equals the configured text "42" by number.
 */
public static OperatorBase Equals = new SimpleOperator() {
    public String getID() { return "equals"; }

    // A criterion of any other class is reported as a plain Exception with a fixed message, the
    // pattern every operator below repeats.
    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	SimpleCriterion simpleCriterion;
	try {
	    simpleCriterion = (SimpleCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }

	Object recordValue = Evaluator.getPathValue(record, simpleCriterion.getFieldName());
	// String.valueOf turns a null configured value into the text "null", so matchingValue is never
	// null here.
	String matchingValue = String.valueOf(simpleCriterion.getValue());

	return isEqualToConfiguredValue(recordValue, matchingValue);
    }


};




/**
 * Delegates to Equals and negates it, so exceptions and null handling are inherited and a null
 * field with a non-null value reads as not equal.
 */
public static OperatorBase NotEqual = new SimpleOperator() {
    public String getID() { return "notEqual"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {

	return !Equals.condition(record, criterion, evaluator);
    }

};


/**
 * Case-insensitive equality built on isEqualToConfiguredValue; only String record values are
 * lowercased, so numbers still compare numerically.
 */
public static OperatorBase IEquals = new SimpleOperator() {
    public String getID() { return "iEquals"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	SimpleCriterion simpleCriterion;
	try {
	    simpleCriterion = (SimpleCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }

	Object recordValue = Evaluator.getPathValue(record, simpleCriterion.getFieldName());

	String matchingValue = String.valueOf(simpleCriterion.getValue());
	// we'll only lower case non-null values
	if (recordValue != null && recordValue instanceof String) recordValue = recordValue.toString().toLowerCase();
	if (matchingValue != null) matchingValue = matchingValue.toLowerCase();
	return isEqualToConfiguredValue(recordValue, matchingValue);
    }


};

public static OperatorBase INotEqual = new SimpleOperator() {
    public String getID() { return "iNotEqual"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {

	return !IEquals.condition(record, criterion, evaluator);
    }

};




/**
 * Passes the configured value as the lower bound and null as the upper, so only the strict
 * greater-than side is tested.
 */
public static OperatorBase GreaterThan = new SimpleOperator() {
    public String getID() { return "greaterThan"; }

    @SuppressWarnings("unchecked")
    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	SimpleCriterion simpleCriterion;
	try {
	    simpleCriterion = (SimpleCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }

	// The record value must be Comparable or null, otherwise this cast throws ClassCastException
	// before any comparison happens.
	Comparable recordValue = (Comparable)Evaluator.getPathValue(record, simpleCriterion.getFieldName());
	String matchingValue = String.valueOf(simpleCriterion.getValue());

	return rangeCheckToConfiguredValues(recordValue, matchingValue, null, false,
				     false);
    }

};


public static OperatorBase LessThan = new SimpleOperator() {
    public String getID() { return "lessThan"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	SimpleCriterion simpleCriterion;
	try {
	    simpleCriterion = (SimpleCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }

	Comparable recordValue = (Comparable)Evaluator.getPathValue(record, simpleCriterion.getFieldName());
	String matchingValue = String.valueOf(simpleCriterion.getValue());

	// Mirror of GreaterThan: the configured value becomes the upper bound and the lower bound is
	// left open.
	return rangeCheckToConfiguredValues(recordValue, null, matchingValue, false,
				     false);
    }


};

/**
 * Same as GreaterThan with inclusive true, so a value equal to the configured one also matches.
 */
public static OperatorBase GreaterOrEqual = new SimpleOperator() {
    public String getID() { return "greaterOrEqual"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	SimpleCriterion simpleCriterion;
	try {
	    simpleCriterion = (SimpleCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }

	Comparable recordValue = (Comparable)Evaluator.getPathValue(record, simpleCriterion.getFieldName());
	String matchingValue = String.valueOf(simpleCriterion.getValue());

	// Example: field 10 with configured "10" converts the text to Integer 10, the BigDecimal
	// comparison returns 0, and the inclusive flag accepts it.
	return rangeCheckToConfiguredValues(recordValue, matchingValue, null, true, false);
    }

};

/**
 * Same as LessThan with inclusive true; a null field matches here because of the null-value rule
 * in singleRangeCheck.
 */
public static OperatorBase LessOrEqual = new SimpleOperator() {
    public String getID() { return "lessOrEqual"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	SimpleCriterion simpleCriterion;
	try {
	    simpleCriterion = (SimpleCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }

	Comparable recordValue = (Comparable)Evaluator.getPathValue(record, simpleCriterion.getFieldName());
	String matchingValue = String.valueOf(simpleCriterion.getValue());

	return rangeCheckToConfiguredValues(recordValue, null, matchingValue, true, false);
    }

};

/**
 * Exclusive range: the field must be strictly above min and strictly below max, and a missing min
 * or max leaves that side open.
 */
public static OperatorBase Between = new RangeOperator() {
  @Override
	public String getID() { return "between"; }

    @SuppressWarnings("unchecked")
    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	RangeCriterion rangeCriterion;
	try {
	    rangeCriterion = (RangeCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }

	Comparable recordValue = (Comparable)Evaluator.getPathValue(record, rangeCriterion.getFieldName());
	Object minValueObj = rangeCriterion.getMin();
	Object maxValueObj = rangeCriterion.getMax();
	// Bounds are reduced to strings so they travel the same configured-value coercion path as the
	// simple comparison operators.
	String minValue = (minValueObj==null?null:minValueObj.toString());
	String maxValue = (maxValueObj==null?null:maxValueObj.toString());
	return rangeCheckToConfiguredValues(recordValue, minValue, maxValue, false,
				     false);
    }

};

/**
 * Exclusive range with case-insensitive text comparison; with both sides strings, a value "b" with
 * min "A" and max "C" lowercases to "a" < "b" < "c" and matches.
 */
public static OperatorBase IBetween = new RangeOperator() {
  @Override
	public String getID() { return "iBetween"; }

    @SuppressWarnings("unchecked")
    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	RangeCriterion rangeCriterion;
	try {
	    rangeCriterion = (RangeCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }

	Comparable recordValue = (Comparable)Evaluator.getPathValue(record, rangeCriterion.getFieldName());
	Object minValueObj = rangeCriterion.getMin();
	Object maxValueObj = rangeCriterion.getMax();
	String minValue = (minValueObj==null?null:minValueObj.toString());
	String maxValue = (maxValueObj==null?null:maxValueObj.toString());
	return rangeCheckToConfiguredValues(recordValue, minValue, maxValue, false,
				     true);
    }

};

/**
 * Inclusive range: values equal to min or max also match.
 */
public static OperatorBase BetweenInclusive = new RangeOperator() {
  @Override
	public String getID() { return "betweenInclusive"; }

    @SuppressWarnings("unchecked")
    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	RangeCriterion rangeCriterion;
	try {
	    rangeCriterion = (RangeCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }

	Comparable recordValue = (Comparable)Evaluator.getPathValue(record, rangeCriterion.getFieldName());
	Object minValueObj = rangeCriterion.getMin();
	Object maxValueObj = rangeCriterion.getMax();
	String minValue = (minValueObj==null?null:minValueObj.toString());
	String maxValue = (maxValueObj==null?null:maxValueObj.toString());
	return rangeCheckToConfiguredValues(recordValue, minValue, maxValue, true,
				     false);
    }

};


/**
 * Inclusive range with lowercased text comparison, the combination of BetweenInclusive and
 * IBetween.
 */
public static OperatorBase IBetweenInclusive = new RangeOperator() {
  @Override
	public String getID() { return "iBetweenInclusive"; }

    @SuppressWarnings("unchecked")
    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	RangeCriterion rangeCriterion;
	try {
	    rangeCriterion = (RangeCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }

	Comparable recordValue = (Comparable)Evaluator.getPathValue(record, rangeCriterion.getFieldName());
	Object minValueObj = rangeCriterion.getMin();
	Object maxValueObj = rangeCriterion.getMax();
	String minValue = (minValueObj==null?null:minValueObj.toString());
	String maxValue = (maxValueObj==null?null:maxValueObj.toString());
	return rangeCheckToConfiguredValues(recordValue, minValue, maxValue, true,
				     true);
    }

};

   


/**
 * Case-insensitive substring test; both sides are lowercased before indexOf, so "Hello" contains
 * "ELL".
 */
public static OperatorBase IContains = new SimpleOperator() {
    public String getID() { return "iContains"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	SimpleCriterion simpleCriterion;
	try {
	    simpleCriterion = (SimpleCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }

	// The field must hold a String or null; any other type throws ClassCastException at this cast.
	String s = (String)Evaluator.getPathValue(record, simpleCriterion.getFieldName());
	String substr = String.valueOf(simpleCriterion.getValue());
	// A missing field never contains anything, so the negated INotContains matches records that
	// lack the field.
	if (s == null) return false;
	return -1 != s.toLowerCase().indexOf(substr.toLowerCase());
    }

};



/**
 * Case-insensitive prefix test, built like IContains with startsWith.
 */
public static OperatorBase IStartsWith = new SimpleOperator() {
    public String getID() { return "iStartsWith"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	SimpleCriterion simpleCriterion;
	try {
	    simpleCriterion = (SimpleCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }

	String s = (String)Evaluator.getPathValue(record, simpleCriterion.getFieldName());
	String substr = String.valueOf(simpleCriterion.getValue());
	if (s == null) return false;
	return s.toLowerCase().startsWith(substr.toLowerCase());
    }

};

   
/**
 * Case-insensitive suffix test, built like IContains with endsWith.
 */
public static OperatorBase IEndsWith = new SimpleOperator() {
    public String getID() { return "iEndsWith"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	SimpleCriterion simpleCriterion;
	try {
	    simpleCriterion = (SimpleCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }

	String s = (String)Evaluator.getPathValue(record, simpleCriterion.getFieldName());
	String substr = String.valueOf(simpleCriterion.getValue());
	if (s == null) return false;
	return s.toLowerCase().endsWith(substr.toLowerCase());
    }

};

/**
 * Case-sensitive substring test; an empty configured value matches every non-null string, since
 * indexOf of "" is 0.
 */
public static OperatorBase Contains = new SimpleOperator() {
    public String getID() { return "contains"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	SimpleCriterion simpleCriterion;
	try {
	    simpleCriterion = (SimpleCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }

	String s = (String)Evaluator.getPathValue(record, simpleCriterion.getFieldName());
	String substr = String.valueOf(simpleCriterion.getValue());
	if (s == null) return false;
	return -1 != s.indexOf(substr);
    }

};


/**
 * Case-sensitive prefix test with the same null and cast rules as Contains.
 */
public static OperatorBase StartsWith = new SimpleOperator() {
    public String getID() { return "startsWith"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	SimpleCriterion simpleCriterion;
	try {
	    simpleCriterion = (SimpleCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }

	String s = (String)Evaluator.getPathValue(record, simpleCriterion.getFieldName());
	String substr = String.valueOf(simpleCriterion.getValue());
	if (s == null) return false;
	return s.startsWith(substr);
    }

};

   
/**
 * Case-sensitive suffix test with the same null and cast rules as Contains.
 */
public static OperatorBase EndsWith = new SimpleOperator() {
    public String getID() { return "endsWith"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	SimpleCriterion simpleCriterion;
	try {
	    simpleCriterion = (SimpleCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }

	String s = (String)Evaluator.getPathValue(record, simpleCriterion.getFieldName());
	String substr = String.valueOf(simpleCriterion.getValue());
	if (s == null) return false;
	return s.endsWith(substr);
    }

};


/**
 * Negates IContains, so a null field yields true here.
 */
public static OperatorBase INotContains = new SimpleOperator() {
    public String getID() { return "iNotContains"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	return !IContains.condition(record, criterion, evaluator);
    }

};



/**
 * Negates IStartsWith, including its false result for a null field.
 */
public static OperatorBase INotStartsWith = new SimpleOperator() {
    public String getID() { return "iNotStartsWith"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	return !IStartsWith.condition(record, criterion, evaluator);
    }

};


/**
 * Negates IEndsWith, including its false result for a null field.
 */
public static OperatorBase INotEndsWith = new SimpleOperator() {
    public String getID() { return "iNotEndsWith"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	return !IEndsWith.condition(record, criterion, evaluator);
    }

};


/**
 * Negates Contains, so a null field yields true here.
 */
public static OperatorBase NotContains = new SimpleOperator() {
    public String getID() { return "notContains"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	return !Contains.condition(record, criterion, evaluator);
    }

};


 
/**
 * Negates StartsWith, so a null field yields true here.
 */
public static OperatorBase NotStartsWith = new SimpleOperator() {
    public String getID() { return "notStartsWith"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	return !StartsWith.condition(record, criterion, evaluator);
    }

};

   
/**
 * Negates EndsWith, so a null field yields true here.
 */
public static OperatorBase NotEndsWith = new SimpleOperator() {
    public String getID() { return "notEndsWith"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	return !EndsWith.condition(record, criterion, evaluator);
    }

};


/**
 * Extends OperatorBase directly and declares its own metadata: it needs a field name but no value
 * and no subcriteria.
 */
public static OperatorBase IsNull = new OperatorBase() {
    public String getID() { return "isNull"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception	
    {
	IsNullCriterion nullCriterion;
	try {
	    nullCriterion = (IsNullCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }
	Object o = Evaluator.getPathValue(record, nullCriterion.getFieldName());
	// A key that is present with a null value and a path that resolves to null both match, since
	// only the returned value is tested.
	return o == null;
    }



    public boolean isRequiresFieldName() {
	return true;
    }

    public boolean isRequiresValue() {
	return false;
    }

    public boolean isRequiresCriteria() {
	return false;
    }

    // The value and criteria arguments are ignored; only the field name is kept.
    public Criterion parseCriterion(String fieldName, 
				    Object value, List<Criterion> criteria) 
    {
	return new IsNullCriterion(fieldName);
    }



    // Produces the map form with just operator and fieldName, the inverse of parseCriterion, with
    // no value key.
    public Map convertToMap(Criterion criterion) {
	IsNullCriterion c = (IsNullCriterion)criterion;
	Map result = new HashMap();
	result.put("operator", getID());
	result.put("fieldName", c.getFieldName());
	return result;
    }

};



/**
 * Exact complement of IsNull, with the same metadata, parsing and map form but its own criterion
 * class.
 */
public static OperatorBase NotNull = new OperatorBase() {
    public String getID() { return "notNull"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception	
    {
	NotNullCriterion notNullCriterion;
	try {
	    notNullCriterion = (NotNullCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }
	Object o = Evaluator.getPathValue(record, notNullCriterion.getFieldName());

	return o != null;
    }

    public boolean isRequiresFieldName() {
	return true;
    }

    public boolean isRequiresValue() {
	return false;
    }

    public boolean isRequiresCriteria() {
	return false;
    }

    public Criterion parseCriterion(String fieldName, 
				    Object value, List<Criterion> criteria) 
    {
	return new NotNullCriterion(fieldName);
    }



    public Map convertToMap(Criterion criterion) {
	NotNullCriterion c = (NotNullCriterion)criterion;
	Map result = new HashMap();
	result.put("operator", getID());
	result.put("fieldName", c.getFieldName());
	return result;
    }

};




/**
 * Case-sensitive regular expression test; find() succeeds on a match anywhere in the field, so the
 * pattern "b" matches "abc" unless it is anchored.
 */
public static OperatorBase Regexp = new SimpleOperator() {
    public String getID() { return "regexp"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	SimpleCriterion simpleCriterion;
	try {
	    simpleCriterion = (SimpleCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }

	String s = (String)Evaluator.getPathValue(record, simpleCriterion.getFieldName());
	// The pattern is compiled on every evaluation from the criterion's value, which must be a
	// String for this cast to succeed.
	Pattern re = Pattern.compile((String)simpleCriterion.getValue());
	return re.matcher(s).find();
    }

};



/**
 * Same as Regexp but compiled with Pattern.CASE_INSENSITIVE.
 */
public static OperatorBase Iregexp = new SimpleOperator() {
    public String getID() { return "iregexp"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	SimpleCriterion simpleCriterion;
	try {
	    simpleCriterion = (SimpleCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }

	String s = (String)Evaluator.getPathValue(record, simpleCriterion.getFieldName());
	Pattern re =
	    Pattern.compile((String)simpleCriterion.getValue(), Pattern.CASE_INSENSITIVE);

	return re.matcher(s).find();
    }

};

  

/**
 * Set membership: the field value must be found in the criterion's collection.
 */
public static OperatorBase InSet = new OperatorBase() {
    public String getID() { return "inSet"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	SetCriterion setCriterion;
	try {
	    setCriterion = (SetCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }
	Object o = Evaluator.getPathValue(record, setCriterion.getFieldName());
	// Membership uses the collection's contains, which relies on equals without the coercion
	// Equals applies, so Integer 1 is not found in a set holding Long 1.
	return setCriterion.getValues().contains(o);

    }



    public boolean isRequiresFieldName() {
	return true;
    }

    public boolean isRequiresValue() {
	return true;
    }

    public boolean isRequiresCriteria() {
        return false;
    }

    // Accepts either a Collection, used as given, or a single value passed through
    // DataTools.buildList, so one scalar still forms a set.
    public Criterion parseCriterion(String fieldName, 
				    Object value, List<Criterion> criteria) 
    {
	if (value instanceof Collection) 
	    return new SetCriterion(fieldName, getID(), (Collection)value);
	else return new SetCriterion(fieldName, getID(), DataTools.buildList(value));
    }



    // Uses the operator ID stored on the criterion, and returns null when the criterion holds no
    // values, so callers must handle a null map.
    public Map convertToMap(Criterion criterion) {
	SetCriterion lc = (SetCriterion)criterion;
	if (lc.getValues()!=null) {
	    Map res = new HashMap();
	    res.put("operator", lc.getOperatorId());
	    res.put("fieldName", lc.getFieldName());
	    res.put("value", lc.getValues());
	    return res;
	}
	else return null;
    }




};

/**
 * Negates InSet and parses its value the same way, tagging each criterion with its own ID.
 */
public static OperatorBase NotInSet = new OperatorBase() {
    public String getID() { return "notInSet"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	return !InSet.condition(record, criterion, evaluator);
    }


    public boolean isRequiresFieldName() {
        return true;
    }

    public boolean isRequiresValue() {
        return true;
    }

    public boolean isRequiresCriteria() {
	return false;
    }

    public Criterion parseCriterion(String fieldName, 
				    Object value, List<Criterion> criteria) 
    {
	if (value instanceof Collection) 
	return new SetCriterion(fieldName, getID(), (Collection)value);
	else return new SetCriterion(fieldName, getID(), DataTools.buildList(value));
    }



    public Map convertToMap(Criterion criterion) {
	SetCriterion lc = (SetCriterion)criterion;
	if (lc.getValues()!=null) {
	    Map res = new HashMap();
	    res.put("operator", lc.getOperatorId());
	    res.put("fieldName", lc.getFieldName());
	    res.put("value", lc.getValues());
	    return res;
	}
	else return null;
    }



};



/**
 * Compares two fields of the same record with each other instead of with a configured value.
 */
public static OperatorBase EqualsField = new OtherFieldOperator() {
    public String getID() { return "equalsField"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	OtherFieldCriterion otherFieldCriterion;
	try {
	    otherFieldCriterion = (OtherFieldCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }
	Object value1 = Evaluator.getPathValue(record, otherFieldCriterion.getFieldName());
	Object value2 = Evaluator.getPathValue(record, otherFieldCriterion.getOtherFieldName());
	// Two nulls are equal here; otherwise plain equals is used, with no numeric widening, so
	// Integer 5 and Long 5 differ.
	return value1 == null ? value2 == null : value1.equals(value2);
    }

};

/**
 * Negation of EqualsField, so one null and one non-null field read as not equal.
 */
public static OperatorBase NotEqualField = new OtherFieldOperator() {
    public String getID() { return "notEqualField"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	return !EqualsField.condition(record, criterion, evaluator);
    }

};


/**
 * Conjunction over the subcriteria, each evaluated through the evaluator so it can nest any
 * operator.
 */
public static OperatorBase And = new LogicalOperator() {
    public String getID() { return "and"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	AndCriterion andCriterion;
	try {
	    andCriterion = (AndCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }

	// The size is read once; the list is then indexed on each pass, and an empty list skips the
	// loop and returns true.
	int numCriteria = andCriterion.getCriteria().size();
	for (int i = 0; i < numCriteria; i++) {
	    Criterion c = (Criterion)andCriterion.getCriteria().get(i);
	    logDumpValue("And", "criterion", c);
	    boolean returnCode = evaluator.evaluateCriterion(record, c);
	    log.debug("And " + i + "/" + (numCriteria -1) + ": " + returnCode);
	    // Stops at the first false, so later subcriteria are not evaluated for that record.
	    if (!returnCode) return false;
	}
	return true;
    }


    public Criterion parseCriterion(String fieldName, 
				    Object value, List<Criterion> criteria) 
    {
	return new AndCriterion(criteria);
    }


};


/**
 * Inverts its only subcriterion; more or fewer subcriteria raise an exception at evaluation time,
 * not at parse time.
 */
public static OperatorBase Not = new LogicalOperator() {
    public String getID() { return "not"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	NotCriterion notCriterion;
	try {
	    notCriterion = (NotCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }

	if (notCriterion.getCriteria().size() != 1)
	    throw new Exception("\"not\" criterion requres exactly one subcriterion");
	boolean returnCode = !evaluator.evaluateCriterion(record, (Criterion)notCriterion.getCriteria().get(0));
	log.debug("Not:" + returnCode);
	return returnCode;
    }

    // Wraps the parsed list as given; the one-subcriterion count is only checked in condition.
    public Criterion parseCriterion(String fieldName, 
				    Object value, List<Criterion> criteria) 
    {
	return new NotCriterion(criteria);
    }


};

/**
 * Disjunction that stops at the first true subcriterion.
 */
public static OperatorBase Or = new LogicalOperator() {
    public String getID() { return "or"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	OrCriterion orCriterion;
	try {
	    orCriterion = (OrCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }
	int numCriteria = orCriterion.getCriteria().size();
	for (int i = 0; i < numCriteria; i++) {
	    Criterion c = (Criterion)orCriterion.getCriteria().get(i);
	    boolean returnCode = evaluator.evaluateCriterion(record, c);
	    log.debug("Or " + i + "/" + (numCriteria -1) + ": " + returnCode);
	    if (returnCode) return true;
	}
	// Reached when no subcriterion matched, including an empty list, so an empty Or is always
	// false.
	return false;
    }


    public Criterion parseCriterion(String fieldName, 
				    Object value, List<Criterion> criteria) 
    {
	return new OrCriterion(criteria);
    }


};

/**
 * Orders two fields of the same record using the first field's compareTo.
 */
public static OperatorBase GreaterThanField = new OtherFieldOperator() {
    public String getID() { return "greaterThanField"; }

    @SuppressWarnings("unchecked")
    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	OtherFieldCriterion otherFieldCriterion;
	try {
	    otherFieldCriterion = (OtherFieldCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }

	// Both values come from record.get on the map itself, not from Evaluator.getPathValue, so the
	// names are looked up as plain keys.
	Comparable v1 = (Comparable)record.get(otherFieldCriterion.getFieldName());
	Comparable v2 = (Comparable)record.get(otherFieldCriterion.getOtherFieldName());
	return v1.compareTo(v2) > 0;
    }
};


/**
 * Same as GreaterThanField with the comparison reversed.
 */
public static OperatorBase LessThanField = new OtherFieldOperator() {
    public String getID() { return "lessThanField"; }

    @SuppressWarnings("unchecked")
    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	OtherFieldCriterion otherFieldCriterion;
	try {
	    otherFieldCriterion = (OtherFieldCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }

	Comparable v1 = (Comparable)record.get(otherFieldCriterion.getFieldName());
	Comparable v2 = (Comparable)record.get(otherFieldCriterion.getOtherFieldName());
	return v1.compareTo(v2) < 0;
    }
};

/**
 * Same as GreaterThanField, also true when compareTo reports equality.
 */
public static OperatorBase GreaterOrEqualField = new OtherFieldOperator() {
    public String getID() { return "greaterOrEqualField"; }

    @SuppressWarnings("unchecked")
    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	OtherFieldCriterion otherFieldCriterion;
	try {
	    otherFieldCriterion = (OtherFieldCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }
	Comparable v1 = (Comparable)record.get(otherFieldCriterion.getFieldName());
	Comparable v2 = (Comparable)record.get(otherFieldCriterion.getOtherFieldName());
	return v1.compareTo(v2) >= 0;
    }
};

/**
 * Same as LessThanField, also true when compareTo reports equality.
 */
public static OperatorBase LessOrEqualField = new OtherFieldOperator() {
    public String getID() { return "lessOrEqualField"; }

    @SuppressWarnings("unchecked")
    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	OtherFieldCriterion otherFieldCriterion;
	try {
	    otherFieldCriterion = (OtherFieldCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }
	Comparable v1 = (Comparable)record.get(otherFieldCriterion.getFieldName());
	Comparable v2 = (Comparable)record.get(otherFieldCriterion.getOtherFieldName());
	return v1.compareTo(v2) <= 0;
    }
};



/**
 * Tests whether the first field's text contains the second field's text, both read as plain map
 * keys and cast to String.
 */
public static OperatorBase ContainsField = new OtherFieldOperator() {
    public String getID() { return "containsField"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	OtherFieldCriterion otherFieldCriterion;
	try {
	    otherFieldCriterion = (OtherFieldCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }
	String s1 = (String)record.get(otherFieldCriterion.getFieldName());
	String s2 = (String)record.get(otherFieldCriterion.getOtherFieldName());
	// A missing first field yields false before indexOf is reached.
	if (s1 == null) return false;
	return -1 != s1.indexOf(s2);
    }
};



/**
 * Prefix test between two fields, with the same lookup and null rule as ContainsField.
 */
public static OperatorBase StartsWithField = new OtherFieldOperator() {
    public String getID() { return "startsWithField"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	OtherFieldCriterion otherFieldCriterion;
	try {
	    otherFieldCriterion = (OtherFieldCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }
	String s1 = (String)record.get(otherFieldCriterion.getFieldName());
	String s2 = (String)record.get(otherFieldCriterion.getOtherFieldName());
	if (s1 == null) return false;
	return s1.startsWith(s2);
    }
};


   
/**
 * Suffix test between two fields, with the same lookup and null rule as ContainsField.
 */
public static OperatorBase EndsWithField = new OtherFieldOperator() {
    public String getID() { return "endsWithField"; }

    public boolean condition(Map record, Criterion criterion, Evaluator evaluator) throws Exception
    {
	OtherFieldCriterion otherFieldCriterion;
	try {
	    otherFieldCriterion = (OtherFieldCriterion)criterion;
	} catch (ClassCastException e) { throw new Exception("invalid Criterion for operator"); }
	String s1 = (String)record.get(otherFieldCriterion.getFieldName());
	String s2 = (String)record.get(otherFieldCriterion.getOtherFieldName());
	if (s1 == null) return false;
	return s1.endsWith(s2);
    }
};







/**
 * Filled once by getDefaultOperatorMap and then handed out unchanged; it stays null until the
 * first call.
 */
private static Map<String, Operator> defaultOperatorMap;

/**
 * synchronized ensures only one thread runs the reflective fill, and every caller gets the same
 * map instance.
 */
public static synchronized Map<String, Operator> getDefaultOperatorMap() {
    if (defaultOperatorMap == null) {
	defaultOperatorMap = new HashMap<String, Operator>();

	try
	{
	    // collect every Operator-typed static field of this class
	    Field[] thisFields = DefaultOperators.class.getDeclaredFields();
	  
	    for (Field field : thisFields) {
	     
		// Only static fields whose declared type is assignable to Operator are picked up, so the
		// logger and this map field are skipped, and any operator field added to the class is
		// registered.
		if (Operator.class.isAssignableFrom(field.getType())) {
		    // Passing null to Field.get works because these fields are static.
		    Operator o = (Operator)field.get(null);
		    // Keys are the getID strings; if two fields shared an ID, the one reached later in the
		    // reflection order would replace the earlier one.
		    defaultOperatorMap.put(o.getID(), o);
		}

	    }
	} catch (Exception e) {
	    // The failure is only logged; the map keeps any operators added before it, and since the
	    // field is already non-null the fill is never retried.
	    com.belvenix.log.Logger.global.warn("Exception " + e.toString() + " at DefaultOperators.getDefaultOperatorMap(): " + DataTools.getStackTrace(e));
	}
    }
    
    // The cached HashMap itself is returned, so any change a caller makes is seen by every later
    // caller.
    return defaultOperatorMap;
}


}
