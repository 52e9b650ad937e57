package com.belvenix.servlet;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.util.RegexRule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

/**
 * Filter that gives each request path the action of the first rule that matches it (see
 * RegexRule), or of the default rule when none does. The rules come from the rules file, a
 * webRoot-relative path set by the <code>rulesFile</code> parameter, one
 * <code>action:#regex#</code> a line. A subclass's doFilter matches the path and gives the
 * actions their meaning.
 */
public abstract class URIRegexFilter extends BaseFilter {

    private static Logger log = new Logger(URIRegexFilter.class.getName());

    /** The rules in file order; null when no rules file is set. */
    protected List rules = null;

    /** The rule for paths that no rule matches. */
    protected RegexRule defaultRule = null;

    /** Whether the rule found for a path is kept in uriCache. */
    protected boolean useURICache = true;

    /** Request path to the rule that decided it. */
    protected Map uriCache = Collections.synchronizedMap(new HashMap());

    /**
     * A path relative to webRoot. It stays null when no rules file is configured.
     */
    protected String rulesFile = null;

    public void setRulesFile(String value) {
        rulesFile = value;
    }

    /** Makes the default rule a match-all rule with the given action. */
    public void setDefaultAction(String action) throws Exception {
        // The rule text has the same form as a rules-file line. For example, action "x" gives
        // "x:#.*#", and ".*" matches every path.
        defaultRule = new RegexRule(action + ":#.*#", "default action");
    }

    /** Reads the rules file, once the parameters are applied. */
    public void init(FilterConfig filterConfig) throws ServletException {
        super.init(filterConfig);
        // Without a rules file, rules stays null rather than empty.
        if (rulesFile == null) return;

        File file = new File(Config.getGlobal().getPath("webRoot"), rulesFile);
        rules = new ArrayList();
        try {
            // FileReader decodes the file with the platform's default charset.
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                String line;
                for (int lineNumber = 1; (line = reader.readLine()) != null; lineNumber++) {
                    // Blank lines are skipped but still counted, so the line number in each rule's
                    // description matches the file.
                    if (line.trim().length() > 0) {
                        // The line is trimmed, so leading and trailing spaces are not part of the
                        // action or the regex.
                        rules.add(new RegexRule(line.trim(), rulesFile + " line " + lineNumber));
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            // Any read or rule error fails init, and the container then does not put the filter in
            // service.
            throw new ServletException("Can't read rules file " + file + ": " + e.getMessage());
        }
        log.info("Read " + rules.size() + " rules from " + rulesFile);
    }
}
