package com.belvenix.scripting;

import com.belvenix.collections.DataTypeMap;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;
import org.codehaus.groovy.syntax.SyntaxException;

/**
 * Runs a server script in Groovy through a GroovyShell, with the bindings as the script's
 * variables. When output is captured, the script's <code>println</code> (and its
 * <code>out</code> variable) writes to stdout and its <code>err</code> variable to stderr.
 * A script that does not compile throws a {@link ScriptException} with the section and line of
 * each syntax error.
 */
public class ScriptGroovy extends AbstractScript {

    public Map eval(DataTypeMap data) throws Exception {
        configure(data);

        Binding binding = new Binding();
        if (bindings != null) {
            for (Iterator i = bindings.keySet().iterator(); i.hasNext();) {
                String key = (String)i.next();
                binding.setVariable(key, bindings.get(key));
            }
        }
        StringWriter stdout = null;
        StringWriter stderr = null;
        if (captureOutput) {
            stdout = new StringWriter();
            stderr = new StringWriter();
            // Autoflush is on, so each println reaches the StringWriter at once.
            binding.setVariable("out", new PrintWriter(stdout, true));
            binding.setVariable("err", new PrintWriter(stderr, true));
        }

        //assemble with newlines after so that one doesn't have to worry about putting { or ( on end of lines
        String evalScript = (importDirectives == null ? "" : importDirectives) + "\n" +
                            (header == null ? "" : header) + "\n" +
                            (script == null ? "" : script) + "\n" +
                            (footer == null ? "" : footer);
        Object evalResult;
        try {
            // A new GroovyShell per eval, so nothing a script defines carries over to the next
            // one.
            evalResult = new GroovyShell(binding).evaluate(evalScript);
        } catch (MultipleCompilationErrorsException e) {
            List items = new ArrayList();
            for (Iterator i = e.getErrorCollector().getErrors().iterator(); i.hasNext();) {
                Object error = i.next();
                // Only syntax errors carry a line and column; other errors are dropped, and if
                // none remain the original exception is rethrown.
                if (!(error instanceof SyntaxErrorMessage)) continue;
                SyntaxException se = ((SyntaxErrorMessage)error).getCause();
                // The line is counted in evalScript; getErrorItem maps it to its section and line
                // there.
                items.add(getErrorItem(se.getLine(), se.getStartColumn(), se.getOriginalMessage(), null));
            }
            if (items.isEmpty()) throw e;
            throw new ScriptException(scriptSourceName, items, e);
        }

        Map result = new HashMap();
        result.put("evalResult", evalResult);
        if (captureOutput) {
            // Empty strings, not null, when the script wrote nothing.
            result.put("stdout", stdout.toString());
            result.put("stderr", stderr.toString());
        }
        return result;
    }
}
