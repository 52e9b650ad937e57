package com.belvenix.scripting;

import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.util.Iterator;
import java.util.List;

public class ScriptJS extends ScriptXBase {

    private static Logger log = new Logger(ScriptJS.class.getName());


    /**
     * Turns each entry into an importPackage(...) line, skipping null or blank entries, so a null
     * list yields "". The ';' is stripped before the '.*', which lets "java.util.*;" become
     * importPackage(java.util).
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

                //strip trailing '.*' if they entered one
                if(imp.endsWith(".*")) {
                    imp = imp.substring(0, imp.length()-2);
                }

				ret += "importPackage("+imp+");\n"; //the 'starstar' isn't allowed with js
			}
		}
        // the engine knows importPackage only once its compatibility script is loaded
        if (!ret.equals("")) ret = "load('nashorn:mozilla_compat.js');\n" + ret;
        return ret;
    
    }

    protected Exception extractError(javax.script.ScriptException se) {
        int line = se.getLineNumber();
        // Each section gets +1 for the newline evalScript appends after it. The footer comes last
        // and has no newline after it, so it gets no +1. For example, with importDirectivesLines 2
        // and headerLines 3, reported line 6 is script line 1.
        int importDirectivesLines = (importDirectives == null ? 0 : DataTools.countCompleteLines(importDirectives)) + 1;
        int headerLines = (header == null ? 0 : DataTools.countCompleteLines(header)) + 1;
        int scriptLines = (script == null ? 0 : DataTools.countCompleteLines(script)) + 1;
        int footerLines = (footer == null ? 0 : DataTools.countCompleteLines(footer));

        if (line <= importDirectivesLines) {
            return new ScriptException(scriptSourceName,
                    new ScriptExceptionItem("importDirectives", line, -1, se.getColumnNumber(), se.getMessage(), stderr == null ? null : stderr.getBuffer().toString()),
                    se);
        }
        if (line <= importDirectivesLines + headerLines) {
            return new ScriptException(scriptSourceName,
                    new ScriptExceptionItem("header file '" + headerFilename + "'", line - importDirectivesLines, -1, se.getColumnNumber(), se.getMessage(), stderr == null ? null : stderr.getBuffer().toString()),
                    se);
        }
        if (line <= importDirectivesLines + headerLines + scriptLines) {
            int scriptOffset = -1;
            int scriptLine = line - importDirectivesLines - headerLines;
            int sourceLine = -1;
            if (scriptSource != null) {
                try {
                    scriptOffset = scriptSource.getScriptSourceOffset(scriptSourceContext);
                    // Only a positive offset is mapped back to the source line; otherwise
                    // sourceLine stays -1. A failed lookup is only logged, so the script error is
                    // still reported.
                    if (scriptOffset > 0) {
                        sourceLine = scriptLine + scriptOffset;
                    }
                } catch (Exception soe) {
                    log.warn("Error obtaining script offset: ", soe);
                }
            }

            return new ScriptException(scriptSourceName,
                    new ScriptExceptionItem("script", scriptLine, sourceLine, se.getColumnNumber(), se.getMessage(), stderr == null ? null : stderr.getBuffer().toString()),
                    se);
        }
        if (line <= importDirectivesLines + headerLines + scriptLines + footerLines) {
            return new ScriptException(scriptSourceName,
                    new ScriptExceptionItem("footer file '" + footerFilename + "'", line - importDirectivesLines - headerLines - scriptLines, -1, se.getColumnNumber(), se.getMessage(), stderr == null ? null : stderr.getBuffer().toString()),
                    se);
        }
        // A line past the footer keeps the engine's raw line number.
        return super.extractError(se);
    }

}
