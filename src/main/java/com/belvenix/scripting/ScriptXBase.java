/*
 * Runs a script through a javax.script engine chosen by name, and returns its result along with
 * any captured output. eval fixes the call order: configure, then init, which looks up the engine,
 * then prepareContext, which uses that engine to copy bindings and attach writers, and last
 * evalScript, which needs both. Subclasses override the error mapping, context setup and assembly
 * steps. The engine, context and writers are fields shared across these steps.
 */
package com.belvenix.scripting;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.log.Logger;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class ScriptXBase extends AbstractScript {

    private static Logger log = new Logger(ScriptXBase.class.getName());

    protected ScriptEngine engine;


    /**
     * Created afresh on every prepareContext call when captureOutput is on; otherwise left as they
     * were.
     */
    protected java.io.StringWriter stdout;
    protected java.io.StringWriter stderr;
    protected ScriptContext scriptContext;

    public Map eval(DataTypeMap data) throws Exception {
        configure(data);
        init();
        prepareContext();
        return evalScript();
    }

    protected void init() throws Exception {
        //load engine manager
        Object factory = null;
        try {
            factory = new ScriptEngineManager();
        } catch(Throwable e) {
            log.error("Unable to init scripting - make sure you are running JDK 1.6+?", e);
            throw new Exception("Unable to init scripting.  Make sure you're running JDK 1.6+");
        }
        log.info("Initializing scripting engine: "+engineName);
        try {
            engine = ((ScriptEngineManager)factory).getEngineByName(engineName);
        } catch(Error e) {
            log.error("Unable to load engine: "+engineName, e);
            throw new Exception("Unable to load engine: "+engineName+".  Please make sure you have the required JARs for this engine in WEB-INF/lib");
        }
        // getEngineByName returns null when no engine registers under that name, so this reports
        // it the same way as a load Error.
        if (engine == null) {
            throw new Exception("Unable to load engine: "+engineName+".  Please make sure you have the required JARs for this engine in WEB-INF/lib");
        }
    }


    protected void prepareContext() throws Exception {
        this.scriptContext = engine.getContext();
        // Each binding is copied into engine scope, so the script sees it as a top-level variable.
        if (bindings != null) {
            for (Iterator i = bindings.keySet().iterator(); i.hasNext();) {
                String key = (String)i.next();
                scriptContext.setAttribute(key, bindings.get(key), ScriptContext.ENGINE_SCOPE);
            }
        }
        if (captureOutput) {
            stdout = new StringWriter();
            stderr = new StringWriter();
            scriptContext.setWriter(stdout);
            scriptContext.setErrorWriter(stderr);
        }
        // Reinstalls the context so the attributes and writers set above apply to the next eval.
        engine.setContext(scriptContext);
    }

	/**
	 * Builds a single item from the engine's line and column (-1 when it does not know them),
	 * attaching any captured stderr text.
	 */
	protected Exception extractError(javax.script.ScriptException se) {
		return new ScriptException(scriptSourceName,
								   new ScriptExceptionItem("script", se.getLineNumber(), -1, se.getColumnNumber(), se.getMessage(), stderr == null ? null : stderr.getBuffer().toString()),
								   se);
	}


    protected Map evalScript() throws Exception {

        String evalScript = null;
        Object evalResult = null;
        try {

            //assemble with newlines after so that one doesn't have to worry about putting { or ( on end of lines
            evalScript = (importDirectives == null ? "" : importDirectives) + "\n" +
                         (header == null ? "" : header) + "\n" +
                         (script == null ? "" : script) + "\n" +
                         (footer == null ? "" : footer);
            evalResult = engine.eval(evalScript);
            
        } catch(javax.script.ScriptException se) {
            // The engine error is converted, logged, and rethrown, so callers only ever see the
            // converted exception.
            Exception ex = extractError(se);
            log.error(ex.getMessage());
            throw ex;
        }
        
        // "stdout" and "stderr" are added only when captureOutput is on; otherwise the map holds
        // only "evalResult".
        Map result = new HashMap();
        result.put("evalResult", evalResult);
        if (captureOutput) {
            result.put("stdout", stdout.toString());
            result.put("stderr", stderr.toString());
        }
        return result;
    }




    
}
