/*
 * Evaluates server-side scripts described by a DataTypeMap and reports which script engines the
 * JVM offers. getAvailableScriptEngines asks the JSR 223 ScriptEngineManager for its factories and
 * falls back to probing for Groovy. evalServerScript picks an IScript implementation from the
 * "engineName" entry and wraps its result in an RPCResponse; devConsoleEvalServerScript first
 * fills the "bindings" map with request context objects and then delegates to it.
 */
package com.belvenix.rpc;

import com.belvenix.base.Base;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.interfaces.ISpringBeanFactory;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.log.Logger;
import com.belvenix.scripting.IScript;
import com.belvenix.scripting.ScriptGroovy;
import com.belvenix.scripting.ScriptJS;
import com.belvenix.scripting.ScriptJava;
import com.belvenix.servlet.RequestContext;

import groovy.lang.GroovyShell;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;

public class Scripting extends Base {

    protected static Logger log = new Logger(Scripting.class.getName());

    /** Looks for a Script Engine <i>Factory</i> for each scripting language.
     * @return a hash of the scripting languages:
     *                  key - the first engine name
     *                  value - the language name
    */
    public static Map getAvailableScriptEngines() throws Exception {
        // Keyed by each factory's first name, so factories sharing a first name leave only the
        // last one's language.
        Map scriptEngines = new HashMap();

        try {
            ScriptEngineManager mgr = new ScriptEngineManager();
            List factories = mgr.getEngineFactories();

            for (int i = 0; i < factories.size(); i++) {
                ScriptEngineFactory factory = (ScriptEngineFactory)factories.get(i);
                String language = factory.getLanguageName();
                String engineName = factory.getNames().get(0);
                scriptEngines.put(engineName, language);
            }

            return scriptEngines;

        } catch (Throwable e) {
            // Any failure while listing factories, including one with no names, lands here;
            // entries already added stay in the returned map.
            try {
                // see if there's a GroovyShell
                new GroovyShell();
                scriptEngines.put("groovy", "Groovy");
                
            } catch (Throwable ee) {

                log.error("Unable to init scripting.  Make sure you're running JDK 1.6+ for JSR223" +
                          " scripting or install Groovy.", e);
            }                 
            return scriptEngines;   
        }
    }

    public static RPCResponse evalGroovyScript(DataTypeMap data) throws Exception {
        ScriptGroovy sg = new ScriptGroovy();
        return new RPCResponse(sg.eval(data));
    }

    public static RPCResponse devConsoleEvalServerScript(RequestContext context,
                                                         DataTypeMap data) throws Exception {

        // populate the script bindings with the request, response and servletContext so the script
        // can manipulate them
        // Also, include the RequestContext and log by default
        Map bindings = (Map)data.get("bindings");
        // A new bindings map is stored back into data so the script evaluated later sees the same
        // map.
        if (bindings == null) {
            bindings = new HashMap();
            data.put("bindings", bindings);
        }

        bindings.put("context", context);
        bindings.put("request", context.request);
        bindings.put("response", context.response);
        bindings.put("servletContext", context.servletContext);
        try {
            // The bean factory binding is optional; any Exception while loading it is ignored and
            // the script runs without "beanFactory".
            ISpringBeanFactory beanFactory = (ISpringBeanFactory)InterfaceProvider.
                                     load("ISpringBeanFactory");

            if (beanFactory != null) {
                bindings.put("beanFactory", beanFactory.
                                getBeanFactory(context.servletContext));
            }
        } catch (Exception ignored) {
        }

        bindings.put("log", log);

        return evalServerScript(data);
    }

    public static RPCResponse evalServerScript(DataTypeMap data) throws Exception {
        IScript script = getScript((String)data.get("engineName"));
        return new RPCResponse(script.eval(data));    
    }

    private static IScript getScript(String engineName) throws Exception {
        // Null or blank names throw; the name is trimmed and lower-cased, so " Groovy " selects
        // ScriptGroovy.
        if (engineName == null || "".equals(engineName.trim()))
            throw new Exception("Script language is not defined.");
        
        engineName = engineName.trim().toLowerCase();

        IScript script;
        if ("groovy".equals(engineName)) {
            script = new ScriptGroovy();
        } else if ("java".equals(engineName)) {
            script = new ScriptJava();
        } else if ("javascript".equals(engineName) || "ecmascript".equals(engineName)) {
            script = new ScriptJS();
        } else {
            throw new Exception("Script '" + engineName + "' is not supported.");
        }
        return script;
    }
}
