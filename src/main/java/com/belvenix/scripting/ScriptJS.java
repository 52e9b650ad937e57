package com.belvenix.scripting;

import com.belvenix.log.Logger;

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
        String stderrText = stderr == null ? null : stderr.getBuffer().toString();
        // Only an error in the script itself ("<eval>" to the engine) is mapped to a section. One in
        // a file that the script loads (such as the compatibility script for importPackage) keeps
        // that file's name and line.
        if (se.getFileName() != null && !se.getFileName().equals("<eval>")) {
            return new ScriptException(scriptSourceName,
                    new ScriptExceptionItem("file '" + se.getFileName() + "'", se.getLineNumber(), -1, se.getColumnNumber(), se.getMessage(), stderrText),
                    se);
        }
        return new ScriptException(scriptSourceName,
                getErrorItem(se.getLineNumber(), se.getColumnNumber(), se.getMessage(), stderrText),
                se);
    }

}
