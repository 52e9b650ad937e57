package com.belvenix.util;

import java.util.regex.Pattern;

/**
 * One rule of a URIRegexFilter, written <code>action:#regex#</code>: the character after the
 * colon delimits the regular expression, and a path the expression finds a match in takes the
 * rule's action (e.g. <code>block:#^/secure/hidden#</code>).
 */
public class RegexRule {

    private String action;
    private String regex;
    private String rule;
    private String origin;
    private Pattern pattern;

    /** Parses the rule text; origin tells where the rule came from, for the log. */
    public RegexRule(String rule, String origin) throws Exception {
        int colon = rule.indexOf(':');
        // The regex ends at the last delimiter, so it may contain the delimiter: "block:#^/a#"
        // gives colon 5, end 10, regex "^/a".
        int end = colon < 0 || colon + 1 >= rule.length() ? -1 : rule.lastIndexOf(rule.charAt(colon + 1));
        // Rejects a missing colon, nothing after it, or a delimiter with no closing match.
        if (end <= colon + 1) {
            throw new Exception("Rule is not of the form action:#regex#: " + rule + " (" + origin + ")");
        }
        this.action = rule.substring(0, colon).trim();
        this.regex = rule.substring(colon + 2, end);
        this.rule = rule;
        this.origin = origin;
    }

    /** Whether the path matches; throws when the expression does not compile. */
    public boolean match(String path) throws Exception {
        // Compiled on first use, so a bad expression fails here, not in the constructor.
        if (pattern == null) pattern = Pattern.compile(regex);
        // find, not matches: an unanchored expression matches anywhere in the path.
        return pattern.matcher(path).find();
    }

    public String getAction() {
        return action;
    }

    public String toString() {
        return rule + " (" + origin + ")";
    }
}
