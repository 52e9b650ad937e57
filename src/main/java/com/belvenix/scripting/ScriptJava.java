/*
 * Runs Java source through a javax.script engine, and maps the compiler's error output back to the
 * section of the assembled program that caused it. evalScript joins import directives, an optional
 * class wrapper, header, script, footer and wrapper end into one source text, runs it, and reads
 * the result the wrapper stores in the context. prepareContext must run first, since it ensures
 * stderr exists and is the context's error writer. On a ScriptException, extractError scans stderr
 * for ":<line>:" reports and turns each into an item, using line counts of each section in
 * assembly order.
 */
package com.belvenix.scripting;

import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptContext;

public class ScriptJava extends ScriptXBase {

    private static Logger log = new Logger(ScriptJava.class.getName());

    /**
     * Code put around the script when the default wrapper is enabled; set by evalScript and read
     * by extractError to size those sections.
     */
    protected String wrapperStart;
    protected String wrapperEnd;

    
    /**
     * Produces one "import x;" line per non-blank entry, after trimming and dropping one trailing
     * ';', so "java.util.*;" becomes "import java.util.*;". A null list yields an empty string.
     */
    public String getImportDirectives(List imports) throws Exception {

		String ret = "";
		if (imports != null) {
			for (Iterator i = imports.iterator(); i.hasNext();) {
				String imp = (String)i.next();
                if (imp == null) continue;
                imp = imp.trim();
                if (imp.equals("")) continue;

                //strip trailing ';' if they entered one
                if(imp.endsWith(";")) {
                    imp = imp.substring(0, imp.length() - 1);
                }

				ret += "import "+imp+";\n";
			}
		}
        return ret;
    
    }

    protected Exception extractError(javax.script.ScriptException se) {

        List<ScriptExceptionItem> items = new ArrayList<ScriptExceptionItem>();

        // Each count gets +1 for the "\n" evalScript appends after that section; wrapperEnd is
        // last and gets no newline, so it has no +1.
        int importDirectivesLines = (importDirectives == null ? 0 : DataTools.countCompleteLines(importDirectives)) + 1;
        int headerLines = (header == null ? 0 : DataTools.countCompleteLines(header)) + 1;
        int wrapperStartLines = (wrapperStart == null ? 0 : DataTools.countCompleteLines(wrapperStart)) + 1;
        int scriptLines = (script == null ? 0 : DataTools.countCompleteLines(script)) + 1;
        int wrapperEndLines = (wrapperEnd == null ? 0 : DataTools.countCompleteLines(wrapperEnd));
        int footerLines = (footer == null ? 0 : DataTools.countCompleteLines(footer)) + 1;

        //format is <scriptname>:<line>: message
        //pattern is ":<number>"
        Matcher matcher = Pattern.compile(":\\d+:.*\n?").matcher(stderr.getBuffer().toString());
        boolean found = false;
        // Each match is one reported error. For ":14: cannot find symbol", line is 14 and errMsg
        // is " cannot find symbol".
        while (matcher.find()) {
            found = true;
            String s = matcher.group();
            int line = 0; String errMsg;
            try {
                line = Integer.parseInt(s.substring(1, s.indexOf(":", 1)));
                errMsg = s.substring(s.indexOf(":", 1) + 1);
            } catch (Exception ex) {
                line = 0;
                errMsg = s;
            }

            if (line <= importDirectivesLines) {
                items.add(new ScriptExceptionItem("importDirectives", line, -1, errMsg));
            } else if (line <= importDirectivesLines + wrapperStartLines) {
                items.add(new ScriptExceptionItem("wrapperStart", line - importDirectivesLines, -1, errMsg));
            } else if (line <= importDirectivesLines + headerLines + wrapperStartLines) {
                items.add(new ScriptExceptionItem("header file '" + headerFilename + "'", line - importDirectivesLines - wrapperStartLines, -1, errMsg));
            } else if (line <= importDirectivesLines + headerLines + wrapperStartLines + scriptLines) {
                int scriptOffset = -1;
                int scriptLine = line - importDirectivesLines - headerLines - wrapperStartLines;
                int sourceLine = -1;
                // Adds the offset of the script within its source, if one is available and
                // positive, to give a line in that source; otherwise sourceLine stays -1.
                if (scriptSource != null) {
                    try {
                        scriptOffset = scriptSource.getScriptSourceOffset(scriptSourceContext);
                        if (scriptOffset > 0) {
                            sourceLine = scriptLine + scriptOffset;
                        }
                    } catch (Exception soe) {
                        log.warn("Error obtaining script offset: ", soe);
                    }
                }
                items.add(new ScriptExceptionItem("script", scriptLine, sourceLine, -1, errMsg));
            } else if (line <= importDirectivesLines + headerLines + wrapperStartLines + scriptLines + footerLines) {
                items.add(new ScriptExceptionItem("footer file '" + footerFilename + "'", line - importDirectivesLines - headerLines - wrapperStartLines - scriptLines, -1, errMsg));
            } else if (line <= importDirectivesLines + headerLines + wrapperStartLines + scriptLines + wrapperEndLines + footerLines) {
                items.add(new ScriptExceptionItem("wrapperEnd", line - importDirectivesLines - headerLines - wrapperStartLines - scriptLines - footerLines, -1, errMsg));
            } else {
                // A line past every section keeps the compiler's raw line number and the engine's
                // column.
                items.add(new ScriptExceptionItem("script", line, -1, se.getColumnNumber(), errMsg));
            }
        }
        if (found) {
            return new ScriptException(scriptSourceName, items, se);
        } else {
            // Used when stderr holds no ":<number>:" pattern at all.
            return new Exception("Failed to extract error message from stderr: " + stderr, se);
        }
    }


    protected void prepareContext() throws Exception {
        // Must come first: the base sets scriptContext and, when captureOutput is on, already
        // creates stderr.
        super.prepareContext();
        //capture of stderr is always required for errors
        if (stderr == null) {
            stderr = new StringWriter();
        }
        // Set even when output is not captured, because extractError reads the compiler's reports
        // from this buffer.
        scriptContext.setErrorWriter(stderr);

    }


    public Map evalScript() throws Exception {

        String evalScript = null;
        Object evalResult = null;
        try {

            //wrap the script in a class so that it can compile and run
            String useWrapper = config.getPath("script.java.useDefaultScriptWrapper");
            // The wrapper is used when the setting is absent or reads as true. Its main stores
            // what doExec returns as the "evalResult" attribute in engine scope.
            if (useWrapper == null || Boolean.valueOf(useWrapper.trim().toLowerCase())) {
                wrapperStart = "import javax.script.*;\n" +
                               "class iscTmpClass {\n"+
                               "private static ScriptContext ctx;\n"+
                               "public static void setScriptContext(ScriptContext context) {ctx = context;}\n"+
                               "public static void main(String[] args) { Object result = doExec(args); ctx.setAttribute(\"evalResult\",result,ScriptContext.ENGINE_SCOPE);}\n" +
                               "public static Object doExec(String[] args) {";
                wrapperEnd = "}}";
                // doExec is declared to return Object, so a script with no "return " gets "return
                // null;" appended before the closing braces.
                if (script.indexOf("return ") == -1) {
                    wrapperEnd = "\nreturn null;" + wrapperEnd;
                }
            }

            //assemble with newlines after so that one doesn't have to worry about putting { or ( on end of lines
            evalScript = (importDirectives == null ? "" : importDirectives) + "\n" +
                         (wrapperStart == null ? "" : wrapperStart) + "\n" +
                         (header == null ? "" : header) + "\n" +
                         (script == null ? "" : script) + "\n" +
                         (footer == null ? "" : footer) + "\n" +
                         (wrapperEnd == null ? "" : wrapperEnd);

            //for java - we have to explicitly hand the parent classloader
            scriptContext.setAttribute("parentLoader", Thread.currentThread().getContextClassLoader(), ScriptContext.ENGINE_SCOPE);
            engine.eval(evalScript);

            
        } catch(javax.script.ScriptException se) {
            throw extractError(se);
        }
        //the wrapper stores the result in the engine scope
        evalResult = scriptContext.getAttribute("evalResult");


        // Unlike the base class, the result comes from the context attribute the wrapper wrote,
        // not from engine.eval's return value.
        Map result = new HashMap();
        result.put("evalResult", evalResult);
        if (captureOutput) {
            result.put("stdout", stdout.toString());
            result.put("stderr", stderr.toString());
        }
        return result;
    }



}
