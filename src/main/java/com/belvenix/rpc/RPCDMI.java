/*
 * Runs an RPC DMI call: the request's appID selects an app config, and the config's rpcBindings
 * and visibleMethods decide whether the requested server object and method may run. A permitted
 * method is either evaluated as an inline script through BuiltinRPC.evalServerScript, with
 * request, servlet and manager objects bound by name, or found and invoked by reflection through
 * ServerObject and Reflection.adaptArgsAndInvoke. Whatever comes back is returned as an
 * RPCResponse, wrapping plain data as a success. Each call builds a fresh instance holding the
 * request, manager and context. That instance is also handed to script evaluation as an
 * IScriptSource, so the evaluator can ask for a display name and a line offset inside the app
 * file.
 */
package com.belvenix.rpc;

import com.belvenix.base.Config;
import com.belvenix.base.IScriptSource;
import com.belvenix.base.Reflection;
import com.belvenix.base.ReflectionArgument;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.interfaces.ISpringBeanFactory;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A class for executing RPC DMI requests
 */
public class RPCDMI implements IScriptSource {

    /**
     * Shared by all instances and also exposed to inline scripts under the binding name "log".
     */
    private static Logger log = new Logger(RPCDMI.class.getName());
    /**
     * Global configuration, read for the builtin method whitelist and for the apps directory named
     * in error messages.
     */
    private static Config config = Config.getGlobal();

    /**
     * Request, manager and context are set once by the constructor, then read by execute and by
     * both IScriptSource methods.
     */
    RPCRequest rpcRequest;
    RPCManager rpc;
    RequestContext context;

    // Main entry point - idiom for use as a static utility method
    public static RPCResponse execute (RPCRequest rpcRequest, RPCManager rpc,
                                       RequestContext context) throws Exception {
        // Passing false means an isc_builtin call must also pass the
        // RPCManager.enabledBuiltinMethods whitelist.
        return execute( rpcRequest, rpc, context, false);
    }

    public static RPCResponse execute (RPCRequest rpcRequest, RPCManager rpc,
                                           RequestContext context, boolean allowAnyRPC) throws Exception {
        // A new instance per call; allowAnyRPC true skips the builtin whitelist, as
        // RPCRequest.execute does for dev-mode authorized requests.
        return new RPCDMI(rpcRequest, rpc, context).execute(allowAnyRPC);
    }

    // static method to figure out if we're a DMI request
    public static boolean isDMIRequest (RPCRequest rpcRequest) {
        // Data must be a Map or this cast throws; any non-null is_ISC_RPC_DMI value counts, since
        // the value itself is never inspected.
        Map data = (Map) rpcRequest.getData();
        if (!(data == null || data.get("is_ISC_RPC_DMI") == null)) {
            return true;
        } else {
            return false;
        }
    }

    public RPCDMI (RPCRequest rpcRequest, RPCManager rpc, RequestContext context) {
        this.rpcRequest = rpcRequest;
        this.rpc = rpc;
        this.context = context;
    }

    private RPCResponse execute () throws Exception {
        return execute(false);
    }
    private RPCResponse execute (boolean allowAnyRPC) throws Exception {
        // Data must be a Map, because the appID, className, methodName and arguments accessors all
        // read keys from it.
        Map data = (Map) rpcRequest.getData();

        if (data == null) {
            throw new Exception("Attempt to execute RPCDMI with null data");
        }

        String appID = rpcRequest.getAppID();
        String className = rpcRequest.getServerObjectID();
        String methodName = rpcRequest.getMethodName();
        List arguments = rpcRequest.getMethodArguments();
        // A missing argument list becomes empty, so the reflection path builds zero required
        // arguments instead of failing on size().
        if (arguments == null) arguments = new ArrayList();

        // Throws when appID is null or no config is found, so appConfig is non-null below.
        Map appConfig = loadAppConfig(appID);
        List rpcBindings = (List) appConfig.get("rpcBindings");

        if (rpcBindings == null) {
            throw new Exception("" + appID + ".app.xml does not define any rpcBindings - please add an" +
                                " rpcBindings section to the file");
        }

        Map serverObjectConfig = null;
        // The first binding whose ID or className equals the requested className wins, so the
        // order of the rpcBindings entries decides between duplicates.
        for (Iterator rpcBindingIterator = rpcBindings.iterator(); rpcBindingIterator.hasNext();) {
            Map rpcBinding = (Map) rpcBindingIterator.next();

            String soID = (String) rpcBinding.get("ID");
            String soClassName = (String) rpcBinding.get("className");
            if ((soID != null && soID.equals(className)) ||
                (soClassName != null && soClassName.equals(className))) {
                serverObjectConfig = rpcBinding;
                break;
            }
        }

        if (serverObjectConfig == null) {
            throw new Exception("" + appID + ".app.xml: the rpcBindings section does not contain a" +
                                " serverObjectConfig with ID|className=\"" + className + "\".");
        }

        // Holds the entries that whitelist callable methods; it can also supply inline script
        // details for a method.
        List visibleMethods = (List) serverObjectConfig.get("visibleMethods");

        if (visibleMethods == null) {
            throw new Exception("" + appID + ".app.xml: serverObjectConfig definition with ID|className=\"" +
                                className + " does not have a visibleMethods block" +
                                " defined - if you intend for this method (" + methodName + ") to be visible," +
                                " please add it to a visibleMethods block");
        }

        //if it's the Builtin RPC check against the whitelist
        if( ("isc_builtin".equals(appID)) && !allowAnyRPC){
            // Only isc_builtin apps without allowAnyRPC reach this; the list defaults to empty, so
            // no builtin runs until a method name or "*" is configured.
            List enabledBuiltinMethods = config.getList("RPCManager.enabledBuiltinMethods", new ArrayList());
            if (!enabledBuiltinMethods.contains(methodName) && !enabledBuiltinMethods.contains("*")){
                throw new Exception("Attempt to execute RPC DMI Builtin '" + methodName + "' DENIED by server.properties configuration." +
                        "  To enable this method, add it to the list of methods" +
                        " under RPCManager.enabledBuiltinMethods in server.properties");
            }
        }

        // This must run before the visibleMethods loop, which calls methodName.equals.
        if (methodName == null) {
            throw new Exception("Method name was not specified in RPC DMI call to \"" + className +
                                "\" in " + appID + ".app.xml");
        }

        boolean methodIsVisible = false;
        String scriptArgs = null;
        String scriptLanguage = null;
        String script = null;
        for (Iterator visibleMethodIterator = visibleMethods.iterator(); visibleMethodIterator.hasNext();) {
            Map method = (Map) visibleMethodIterator.next();

            String name = (String) method.get("name");
            // The first matching entry wins, and a "*" entry matches every method, so its args,
            // language and script then apply to whatever was requested.
            if (methodName.equals(name) || name.equals("*")) {
                methodIsVisible = true;
                scriptArgs = (String) method.get("args");
                scriptLanguage = (String) method.get("language");
                script = (String) method.get("script");
                break;
            }
        }

        // Reaching here without a match means no entry named this method and no "*" entry came
        // first.
        if (!methodIsVisible) {
            throw new Exception("Method: " + methodName + " called on serverObjectConfig ID|className=\"" +
                                className + "\" cannot be executed because it is not" +
                                " listed in the visibleMethods block.");
        }

        Object returnValue = null;
        Class returnValueClass = null;

        // A script attribute on the matched entry selects script evaluation; otherwise a Java
        // method of the bound class is called.
        if (script != null) {
            // an inline script for this method
            Map bindings = new HashMap();

            // These keys are the variable names an inline script can use; servlet objects are
            // bound only when a request context exists.
            bindings.put("rpcRequest", rpcRequest);

            if (context != null) {
                bindings.put("context", context);
                bindings.put("request", context.request);
                bindings.put("response", context.response);
                bindings.put("servletContext", context.servletContext);
                // Failures loading or querying the bean factory are swallowed, so the script
                // simply gets no beanFactory binding.
                try {
                    ISpringBeanFactory beanFactory = (ISpringBeanFactory)
                            InterfaceProvider.load("ISpringBeanFactory");
                    if (beanFactory != null) {
                        bindings.put("beanFactory", beanFactory.getBeanFactory(context.servletContext));
                    }
                } catch (Exception e) {
                    // Spring not found - not a problem
                }
            }

            if (rpc != null) {
                bindings.put("rpc", rpc);
                bindings.put("rpcManager", rpc);
            }

            bindings.put("log", log);

            // Client arguments are bound in order to the comma-separated names, each trimmed; with
            // args "a, b" and arguments [1, 2, 3], a=1 and b=2 are bound and 3 is dropped.
            if (arguments != null && scriptArgs != null) {
                List argNames = DataTools.simpleSplit(scriptArgs, ",");
                Iterator argumentIterator = arguments.iterator();
                Iterator argNameIterator = argNames.iterator();

                while ((argumentIterator.hasNext()) && (argNameIterator.hasNext())) {
                    Object arg = argumentIterator.next();
                    String argName = ((String) argNameIterator.next()).trim();
                    bindings.put(argName, arg);
                }
            }

            // The parameters evalServerScript reads: engine name, script text, bindings and this
            // object as the script source.
            DataTypeMap params = new DataTypeMap();
            params.put("engineName", scriptLanguage);
            params.put("script", script);
            params.put("bindings", bindings);
            params.put("scriptSource", this);

            RPCResponse rpcResponse = BuiltinRPC.evalServerScript(params);
            // The script's value is read from the evalResult key of the response data; its runtime
            // class is used, so a script that returns an RPCResponse is passed through unwrapped.
            Map result = (Map) rpcResponse.getData();
            returnValue = result.get("evalResult");
            returnValueClass = (returnValue == null) ? null : returnValue.getClass();
        } else {
            // using reflection to find Java method to call
            ReflectionArgument[] factoryOptionalArgs = {
                new ReflectionArgument(RPCManager.class, rpc, false, false),
                new ReflectionArgument(RPCRequest.class, rpcRequest, false, false),
            };
            // The manager and request are offered as optional arguments when creating the server
            // object instance.
            ServerObject serverObject =
                new ServerObject(serverObjectConfig, context, factoryOptionalArgs, "");

            serverObject._getClass();
            Method method = serverObject.getMethod(methodName);

            // The instance is obtained for the resolved method before its arguments are prepared.
            Object serverObjectInstance = serverObject.getInstance(method);
            HttpSession session = null;
            // A session is created only when there is a request context and the target method
            // declares an HttpSession parameter, so other methods never start one.
            if (context != null && Reflection.methodTakesArgType(method, HttpSession.class)) {
                session = context.request.getSession(true);
            }
            // When context is null, these request, response and servlet entries carry null values
            // rather than being left out.
            ReflectionArgument[] optionalArgs = // arguments to try passing if the method has
                                                // matching arguments, but NOT an error if the method
                                                // doesn't declare them
             {
                new ReflectionArgument(RequestContext.class, context, false, false),
                new ReflectionArgument(HttpServletRequest.class,
                                       (context == null ? null : context.request), false, false),
                new ReflectionArgument(HttpServletResponse.class,
                                       (context == null ? null : context.response), false, false),
                new ReflectionArgument(ServletContext.class,
                                       (context == null ? null : context.servletContext), false,
                        false),
                new ReflectionArgument(HttpSession.class, session, false, false),
            new ReflectionArgument(RPCManager.class, rpc, false, false),
            new ReflectionArgument(RPCRequest.class, rpcRequest, false, false),

            };
            // Each client argument becomes a required argument typed by its runtime class; a null
            // argument carries a null class.
            ReflectionArgument[] requiredArgs = new ReflectionArgument[arguments.size()];
            for (int i = 0; i < requiredArgs.length; i++) {
                Object arg = arguments.get(i);
                requiredArgs[i] = new ReflectionArgument(arg == null ? null : arg.getClass(), arg);
            }


            try {
                // The client arguments must all be matched, while the optional entries above are
                // supplied only for parameters of matching types.
                returnValue = Reflection.adaptArgsAndInvoke(serverObjectInstance, method, requiredArgs, optionalArgs);
            } catch (InvocationTargetException e) {
                // Java reflection wraps any exceptions thrown by the method it calls - the original
                // exception is available as "getTargetException" and is rethrown here.

                Throwable t = e.getTargetException();
                log.debug("Invocation threw exception", t);
                // Exceptions and Errors are rethrown unchanged; any other Throwable is logged and
                // wrapped in an Exception carrying its class name and message.
                if (t instanceof Exception) {
                    throw (Exception) t;
                } else if (t instanceof Error) {
                    throw (Error) t;
                } else {
                    log.error("Invocation threw exception", t);
                    throw new Exception("RPCDMI infocation threw a: " +
                            t.getClass().getName() + " with error: " + t.getMessage());
                }
            }
            // The reflection path uses the declared return type, so an RPCResponse is passed
            // through only when the method declares RPCResponse or a subtype; one returned from a
            // method declared as Object is wrapped as data.
            returnValueClass = method.getReturnType();
        }

        if ((returnValueClass != null) && RPCResponse.class.isAssignableFrom(returnValueClass)) {
            // returnValue could be an RPCResponse already - in which case, use that, so that we
            // don't wrap data/status
            log.debug("rpc returned RPCResponse");
            // The method's own response is returned as is, keeping its status and data.
            return (RPCResponse) returnValue;
        }
        else {
            log.debug("rpc returned data");
            // Plain data, including null, is wrapped as a successful response.
            RPCResponse rpcResponse = new RPCResponse();
            rpcResponse.setData(returnValue);
            rpcResponse.setStatus(RPCResponse.STATUS_SUCCESS);
            return rpcResponse;
        }
    }

    // load the app config
    public static Map loadAppConfig (String appID) throws Exception {
        // The appID is required, because it selects the app config file.
        if (appID == null) {
            throw new Exception("No appID passed, unable to lookup appConfig");
        }
        Map appConfig = null;
        // The builtin app is parsed from a classpath resource on each call, while other apps come
        // from DataStructCache under the "apps" and "App" lookup keys.
        if (appID.equals("isc_builtin")) {
            ISCFile builtinAppConfigFile = getAppFile(appID);
            if (!builtinAppConfigFile.exists()) {
                throw new Exception("Unable to locate " + appID +
                                    ".app.xml - check to make sure it's" +
                                    " in available in the CLASSPATH");
            }
            appConfig = (Map) XML.loadCacheableDSRecords(builtinAppConfigFile);
        } else {
            appConfig = (Map) com.belvenix.store.DataStructCache
                    .getInstance(appID, "apps", "App");

            // A null cache result means no config exists for this appID; the message points at the
            // configured project.apps location.
            if (appConfig == null) {
                throw new Exception("Unable to locate " + appID +
                                    ".app.xml - check to make sure it's" +
                                    " available in " + config.getString("project.apps"));
            }
        }


        // The whole config is pretty-printed at debug level.
        log.debug("appConfig: " + DataTools.prettyPrint(appConfig));
        return appConfig;
    }

    /**
     * The caller must pass a non-null appID; isc_builtin resolves through the class loader and
     * other apps through DataStructCache's file lookup.
     */
    public static ISCFile getAppFile (String appID) throws Exception {
        if (appID.equals("isc_builtin")) {
            return new ISCFile(DataTools.resourceFromClassLoader("isc_builtin.app.xml"));
        } else {
            return new ISCFile(com.belvenix.store.DataStructCache
                    .getInstanceFile(appID, "apps", "App"));
        }
    }

    // IScriptSource implementation for RPCDMI scripting
    public int getScriptSourceOffset (Map scriptSourceContext) throws Exception {
        // These are the same request fields execute used, so the offset refers to the script that
        // execute ran.
        String appID = rpcRequest.getAppID();
        String className = rpcRequest.getServerObjectID();
        String methodName = rpcRequest.getMethodName();
        String source = null;
        // Any failure to load the file is treated as having no source, which the check below
        // reports as an exception.
        try {
            ISCFile appFile = getAppFile (appID);
            if (appFile != null) {
                source = appFile.getAsString();
            }
        } catch (Exception e) {
            // no source available - fine
        }
        if (source == null) {
            throw new Exception("" + appID + ".app.xml" +
                                " does not have source - unable to obtain line offset for script code");
        }
        // The script text to locate is taken from the context map supplied by the caller.
        String script = (String) scriptSourceContext.get("script");

        // search by string rather than actually parsing anything
        int idIndex = source.indexOf( className );
        // Plain text search narrows step by step: className, then methodName after it, then the
        // script after that; any miss returns -1. With className at 100, methodName at 250 and the
        // script at 300, the complete lines in the first 300 characters are counted.
        if (idIndex == -1) return -1;

        int methodNameIndex = source.indexOf(methodName, idIndex);
        if (methodNameIndex == -1) return -1;

        int scriptIndex = source.indexOf(script, methodNameIndex);
        if (scriptIndex == -1) return -1;

        // The complete lines before the script start give the offset used to map script line
        // numbers back to the file.
        return DataTools.countCompleteLines(source.substring(0, scriptIndex));
    }
    public String getScriptSourceName (Map scriptSourceContext) throws Exception {
        String appID = rpcRequest.getAppID();
        String className = rpcRequest.getServerObjectID();
        String methodName = rpcRequest.getMethodName();
        // For example, appID myApp, className ts.Greet and methodName welcome give "myApp.app.xml:
        // ts.Greet.welcome()".
        return appID + ".app.xml: " + className + "." + methodName + "()";
    }

}
