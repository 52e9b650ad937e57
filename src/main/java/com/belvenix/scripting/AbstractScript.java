package com.belvenix.scripting;

import com.belvenix.base.Base;
import com.belvenix.base.IScriptSource;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <code>AbstractScript</code> reads the request to run a server script into the fields that each
 * language's script class assembles and runs:
 * <ul>
 * <li>engineName - the language, lowercased, as the script engines know it</li>
 * <li>script, bindings (a Map of name to value) and captureOutput</li>
 * <li>imports - a List, or a String separated by ',', ';' or newlines - turned into the
 *     language's import directives</li>
 * <li>header and footer - the text of the files named by the settings
 *     <code>script.&lt;engineName&gt;.header</code> and <code>.footer</code>, if set</li>
 * <li>scriptSource and scriptSourceContext - where the script was declared, so that errors can
 *     be reported against that file</li>
 * </ul>
 */
public abstract class AbstractScript extends Base implements IScript {

    private static Logger log = new Logger(AbstractScript.class.getName());

    protected String engineName;
    protected String importDirectives;
    protected String header;
    protected String headerFilename;
    protected String script;
    protected String footer;
    protected String footerFilename;
    protected Map bindings;
    protected boolean captureOutput;
    protected IScriptSource scriptSource;
    protected Map scriptSourceContext;
    protected String scriptSourceName;

    /**
     * Emits one import statement per non-blank entry, as Java and Groovy write them; a language
     * with another form overrides this.
     */
    public String getImportDirectives(List imports) throws Exception {
        String ret = "";
        if (imports != null) {
            for (Iterator i = imports.iterator(); i.hasNext();) {
                String imp = (String)i.next();
                // Null and blank entries, such as from "a,,b" or a trailing separator, give no
                // directive.
                if (imp == null) continue;
                imp = imp.trim();
                if (imp.equals("")) continue;

                //strip trailing ';' if they entered one
                if (imp.endsWith(";")) {
                    // Only one trailing ';' is removed: "a.B;" becomes "import a.B;".
                    imp = imp.substring(0, imp.length() - 1);
                }
                ret += "import " + imp + ";\n";
            }
        }
        return ret;
    }

    protected void configure(DataTypeMap data) throws Exception {
        engineName = data.getString("engineName");
        // Lowercased so that "Groovy" and "groovy" read the same settings keys; a null engineName
        // gives the keys script.null.header and script.null.footer.
        if (engineName != null) engineName = engineName.trim().toLowerCase();
        script = data.getString("script");
        bindings = (Map)data.get("bindings");
        captureOutput = data.getBoolean("captureOutput", false);

        Object imports = data.get("imports");
        if (imports instanceof String) {
            // A '\r' left by Windows line ends stays in the entry and is removed by trim in
            // getImportDirectives.
            imports = Arrays.asList(((String)imports).split("[,;\n]"));
        }
        // Null gives no directives; any value that is neither a String nor a List fails the cast.
        importDirectives = getImportDirectives((List)imports);

        headerFilename = config.getPath("script." + engineName + ".header");
        // The header and footer files are read again on every configure, so changes to them apply
        // to the next script.
        if (headerFilename != null) header = new ISCFile(headerFilename).getAsString();
        footerFilename = config.getPath("script." + engineName + ".footer");
        if (footerFilename != null) footer = new ISCFile(footerFilename).getAsString();

        scriptSource = (IScriptSource)data.get("scriptSource");
        scriptSourceContext = (Map)data.get("scriptSourceContext");
        // A given map is changed in place by the put below.
        if (scriptSourceContext == null) scriptSourceContext = new HashMap();
        // the script sources look for the script's text in their file
        scriptSourceContext.put("script", script);
        scriptSourceName = scriptSource == null ? "server script"
                                                : scriptSource.getScriptSourceName(scriptSourceContext);
    }

    /**
     * The error at a line of the script as assembled from import directives, header, script and
     * footer. Each section gets +1 for the newline the assembly appends after it. The footer comes
     * last and has no newline after it, so it gets no +1. For example, with importDirectivesLines 2
     * and headerLines 3, line 6 is script line 1.
     */
    protected ScriptExceptionItem getErrorItem(int line, int column, String message, String stderr) {
        int importDirectivesLines = (importDirectives == null ? 0 : DataTools.countCompleteLines(importDirectives)) + 1;
        int headerLines = (header == null ? 0 : DataTools.countCompleteLines(header)) + 1;
        int scriptLines = (script == null ? 0 : DataTools.countCompleteLines(script)) + 1;
        int footerLines = (footer == null ? 0 : DataTools.countCompleteLines(footer));

        // A line inside the import section is reported with its number unchanged.
        if (line <= importDirectivesLines) {
            return new ScriptExceptionItem("importDirectives", line, -1, column, message, stderr);
        }
        if (line <= importDirectivesLines + headerLines) {
            return new ScriptExceptionItem("header file '" + headerFilename + "'", line - importDirectivesLines, -1, column, message, stderr);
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
            return new ScriptExceptionItem("script", scriptLine, sourceLine, column, message, stderr);
        }
        if (line <= importDirectivesLines + headerLines + scriptLines + footerLines) {
            return new ScriptExceptionItem("footer file '" + footerFilename + "'", line - importDirectivesLines - headerLines - scriptLines, -1, column, message, stderr);
        }
        // A line past the footer keeps its raw line number.
        return new ScriptExceptionItem("script", line, -1, column, message, stderr);
    }
}
