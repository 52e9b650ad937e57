package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.base.IScriptSource;
import com.belvenix.base.Reflection;
import com.belvenix.base.ReflectionArgument;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.interfaces.ISQLDataSource;
import com.belvenix.interfaces.ISpringBeanFactory;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.rpc.BuiltinRPC;
import com.belvenix.rpc.RPCManager;
import com.belvenix.rpc.RPCResponse;
import com.belvenix.rpc.ServerObject;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;
import com.belvenix.velocity.Velocity;

import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * A utility for DataSource-based DMI usage.
 */
public class DataSourceDMI implements IScriptSource, FreeResourcesHandler {

    private static Logger log = new Logger(DataSourceDMI.class.getName());
    private static Config config = Config.getGlobal();

    DSRequest dsRequest;
    RPCManager rpc;
    RequestContext context;

    /**
     * Execute the DMI logic for the given dsRequest.
     * @throws Exception - if dsRequest does not have a valid operation binding, or any error
     * occurs when trying to pre-process / deliver the results of an operation bound to a
     * serverObject.
     * @return DSResponse formed from the result of invoking the specified serverObject method. If
     * the method returns an instance of DSResponse, this is passed back directly. Otherwise a
     * DSResponse is created and data is passed to the setData() method.<p>
     * May return null if unable to apply DMI for this DSRequest because the DataSource has no
     * operation binding corresponding to the requested operationType, and no default operation
     * binding.
     */
    public static DSResponse execute (DSRequest dsRequest, RPCManager rpc, RequestContext context)
            throws Exception
    {
        return (new DataSourceDMI (dsRequest, rpc, context)).execute ();
    }


    /**
     * Create an instance for the given request; call execute() to run it.
     */
    public DataSourceDMI (DSRequest dsRequest, RPCManager rpc, RequestContext context) {

        this.dsRequest = dsRequest;
        this.rpc = rpc;
        this.context = context;
    }


    /**
     * Execute the server object logic as required by the dsRequest
     * @throws Exception if an error occurs, an operationBinding is explicitly declared and we fail
     * to find a corresponding serverObject bound method in the serverObject for this request.
     */
    public DSResponse execute () throws Exception {

        // store state to indicate that we've been through DMI once
        dsRequest.setBeenThroughDMI (true);

        // Null means DMI does not apply to this request.
        Map operationBinding = validateOperationBinding ();
        if (operationBinding == null) {
            return null;
        }

        dsRequest.getDataSourceName ();
        DataSource ds = dsRequest.getDataSource ();
        String operationType = dsRequest.getOperationType ();
        String operationId = dsRequest.getOperationId ();
        if (operationId == null) {
            operationId = ds.getAutoOperationId (operationType);
        }
        boolean operationIdIsAuto = operationId != null &&
                operationId.equals (ds.getAutoOperationId (operationType));

        String operationBindingString = "operationBinding for DataSource: " + ds.getName() +
                " with operationType: " + operationType +
                ((operationIdIsAuto || operationId == null) ? "" : ", operationId: " +
                operationId);

        Map defaultServerObjectConfig = ds.getServerObjectConfig ();
        // Validate the request according to our DataSource configuration
        DSResponse validationFailure = ds.validateDSRequest (dsRequest);
        if ( validationFailure != null) {
            return validationFailure;
        }

        //
        // Determine serverObject to be used (operation level or default to DS level)
        //

        Map serverObjectConfig = (Map)operationBinding.get ("serverObject");
        // Whether the serverObject came from the operationBinding decides which of methodName or
        // serverMethod wins below.
        boolean opLevelServerObject = false;
        if (serverObjectConfig == null) {
            serverObjectConfig = defaultServerObjectConfig;
        } else {
            opLevelServerObject = true;
        }

        //
        // Figure out what the default for dropExtraFields is
        //

        // global default
        boolean dropExtraFields = config.getBoolean ("DMI.dropExtraFields", true);

        // dataSource-level setting
        if (ds.dropExtraFieldsDefined ()) {
            dropExtraFields = ds.dropExtraFields ();
        }

        // server object gets higher precedence than dataSource
        if (serverObjectConfig != null && serverObjectConfig.get ("dropExtraFields") != null) {
            // Only the string "true", in any case, counts as true; any other value, such as "yes"
            // or "1", sets false. This overrides both the global and DataSource settings.
            dropExtraFields = "true".equals (
                    serverObjectConfig.get ("dropExtraFields").toString ().toLowerCase ());
        }

        // operation binding gets highest precedence
        if (operationBinding.get ("dropExtraFields") != null) {
            // An explicit operationBinding value wins over everything. Without one, a "custom"
            // operation always gets false, even if the DataSource or serverObject set true.
            dropExtraFields =
                "true".equals (operationBinding.get ("dropExtraFields").toString().toLowerCase ());

        } else if ("custom".equals (operationType)) {
            // For custom operations, default dropExtraFields to false unless an explicit
            // dropExtraFields is specified on the operationBinding.
            dropExtraFields = false;
        }

        //
        // execute serverObject method
        //

        Class returnValueClass = null;
        Object returnValue = null;

        // Scripts are used when the operationBinding has one, or when the DataSource has a script
        // and the operation is a CRUD type. A DataSource-level script never applies to custom
        // operations.
        if (operationBinding.get ("script") != null ||
            (ds.getConfig ().get ("script") != null && DataSource.isCrud (operationType)))
        {
            returnValue = evalInlineScript (operationBinding);
            returnValueClass = returnValue == null ? null : returnValue.getClass ();

        } else { // Not a Script

            // These are offered to the serverObject's factory or constructor, which may take the
            // RPCManager and DSRequest.
            ReflectionArgument[] factoryOptionalArgs = new ReflectionArgument[] {

                new ReflectionArgument (RPCManager.class, rpc, false, false),
                new ReflectionArgument (DSRequest.class, dsRequest, false, false)
            };

            ServerObject serverObject = null;
            try {
                try {
                    serverObject = new ServerObject (serverObjectConfig, context,
                            factoryOptionalArgs, operationBindingString);
                } catch (Throwable t) {
                    // Any failure to build the serverObject is retried once with the
                    // DataSource-level config. The retry does not get factoryOptionalArgs. With no
                    // DataSource-level config, the original Throwable is rethrown unchanged.
                    if (defaultServerObjectConfig == null) {
                        throw t;
                    } else {
                        log.warn ("Failed to create serverObject using operation level " +
                                "config. Will try to use DataSource level config instead. " +
                                "Actual error: " + t.getMessage ());
                        serverObject = new ServerObject (defaultServerObjectConfig, context,
                                "Default serverObject for DataSource " + ds.getName ());
                    }
                }
            } catch (Throwable t) {
                // The method only declares Exception, so an Error or other Throwable from
                // construction is wrapped rather than rethrown directly.
                if (t instanceof Exception) {
                    throw (Exception)t;
                } else {
                    throw new Exception (t);
                }
            }

            String methodName = null;
            String explicitMethodName = null;

            if (opLevelServerObject) {
                // serverObject specified on the operationBinding - serverObject.methodName wins;
                // warn if a serverMethod is specified on the operationBinding too.

                explicitMethodName = (String)serverObjectConfig.get ("methodName");
                if (explicitMethodName != null) {
                    if (operationBinding.get ("serverMethod") != null) {
                        log.warn ("DataSource " + ds.getName () + ", operationId " +
                                operationId + ": Found a 'methodName' (" +
                                explicitMethodName +
                                ") on the serverObject AND a 'serverMethod' (" +
                                operationBinding.get ("serverMethod") +
                                ") on the operationBinding. serverObject.methodName takes " +
                                "precedence: calling " +
                                explicitMethodName);
                    }
                } else {
                    explicitMethodName = (String)operationBinding.get ("serverMethod");
                }
            } else {

                // DataSource level serverObject: operationBinding.serverMethod wins, falling back
                // to serverObject.methodName
                explicitMethodName = (String)operationBinding.get ("serverMethod");
                if (explicitMethodName == null && serverObjectConfig != null) {
                    explicitMethodName = (String)serverObjectConfig.get ("methodName");
                }
            }
            methodName = explicitMethodName;

            if (methodName == null) {
                // methodName was not explicitly specified... derive it from operationId and/or
                // operationType.
                String opId = (String)operationBinding.get ("operationId");

                // An operationId of the form "methodName_<name>" names the method to call. For
                // example, "methodName_fetchAll" calls fetchAll. Otherwise the operationType
                // itself is the method name, e.g. "fetch".
                if (opId != null &&
                    opId.indexOf ("methodName_") == 0)
                {
                    methodName = opId.substring ("methodName_".length ());

                } else {
                    methodName = operationType;
                }
            }

            Class serverObjectClass = serverObject._getClass();

            Method method = serverObject.getMethod (methodName);
            // A missing method is only an error when its name was configured explicitly. A name
            // derived from operationType or operationId may legitimately not exist.
            if (method == null) {
                // Without an explicit method name this isn't an error - fall back to the
                // built-in operations.
                if (explicitMethodName == null) {
                    log.debug ("DataSourceDMI: no public method name: " + methodName +
                                " available on class: " + serverObjectClass.getName() +
                                " - defaulting to builtin operations.");
                    // Returning null tells the caller to run the built-in operation instead of
                    // DMI.
                    return null;
                } else {
                    throw new Exception ("DataSourceDMI: operationBinding specifies methodName=\"" +
                        explicitMethodName + "\", but no such public method is available on class: "
                            + serverObjectClass.getName ());
                }
            }

            Object serverObjectInstance = serverObject.getInstance (method);

            //
            // Setup arguments
            //

            String methodArguments =
                    (String)operationBinding.get ("methodArguments");

            ReflectionArgument[] requiredArgs = null, optionalArgs = null;

            // Values take precedence over criteria. Criteria are used only when the request
            // carries no values, so a request with both exposes only its values here.
            Map criteriaOrValues =
                    dsRequest.getValues () == null ? dsRequest.getCriteria () : dsRequest.getValues ();

            Connection sqlConnection = null;
            boolean connectionIsTransactional = true;

            if (methodArguments != null) {

                // comma-separated list of argument expressions
                List methodArgList = DataTools.simpleSplit (methodArguments, ",");
                // Each comma-separated piece is one argument expression, evaluated in order. The
                // resulting array replaces the standard optional arguments entirely.
                requiredArgs = new ReflectionArgument [methodArgList.size ()];

                // if methodArguments specified, use Velocity to evaluate them into args
                VelocityEngine vEngine = Velocity.getEngine ();

                VelocityContext vContext = new VelocityContext (
                        Velocity.getStandardContextMap (dsRequest));

                vContext.put ("dataSource", dsRequest.getDataSource ());
                vContext.put ("rpcManager", dsRequest.getRPCManager ());
                if (context != null) {
                    vContext.put ("context", context);
                    vContext.put ("request", context.request);
                    vContext.put ("response", context.response);
                    vContext.put ("servletContext", context.servletContext);
                }

                if (rpc != null) {
                    vContext.put ("rpc", rpc);
                    vContext.put ("rpcManager", rpc);
                }

                vContext.put ("ds", ds);
                vContext.put ("dataSource", ds);
                vContext.put ("criteriaOrValues", criteriaOrValues);

                // The rendered output is discarded; only the $iscResult variable set by each
                // expression is read back.
                StringWriter out = new StringWriter ();

                for (int i=0; i < requiredArgs.length; i++) {

                    String methodArg = (String)methodArgList.get (i);
                    vEngine.evaluate (vContext, out, "DataSourceDMI",
                                      "#set($iscResult = " + methodArg + ")\n");

                    Object value = vContext.get ("iscResult");
                    log.debug ("assigning: " + methodArg + " type: " +
                       (value == null ? "null" : value.getClass ().getName ()));

                    // The argument's declared type is the value's runtime class. A null value
                    // therefore carries no type.
                    requiredArgs [i] =
                            new ReflectionArgument (value != null ? value.getClass () : null, value);
                }

            } else {

                // if we need a session, get it
                HttpSession session = null;
                // A session is created only when the method declares an HttpSession parameter and
                // a RequestContext exists. Otherwise the HttpSession argument is null.
                if (Reflection.methodTakesArgType (method,
                                                   HttpSession.class) && context != null)
                {
                    // will create the session if it doesn't exist
                    session = context.request.getSession (true);
                }

                // A connection is taken only when the method declares a Connection parameter and
                // the DataSource is an ISQLDataSource. The request's transactional connection is
                // preferred, and a plain pooled one is used otherwise.
                if (Reflection.methodTakesArgType (method, Connection.class) &&
                    ds instanceof ISQLDataSource)
                {
                    sqlConnection =
                            ((ISQLDataSource)ds).getTransactionalConnection (dsRequest);
                    if (sqlConnection == null) {
                        connectionIsTransactional = false;
                        sqlConnection = ((ISQLDataSource)ds).getConnection ();
                    }
                }

                // standard method args if no explicit method arguments were specified
                if (context != null) {
                    // These are matched to the method's parameters by type, so a server method may
                    // declare any subset of them in any order.
                    optionalArgs = new ReflectionArgument [] {

                        new ReflectionArgument (
                                RequestContext.class,     context,                  false, false),
                        new ReflectionArgument (
                                HttpServletRequest.class, context.request,          false, false),
                        new ReflectionArgument (
                                HttpServletResponse.class, context.response,        false, false),
                        new ReflectionArgument (
                                ServletContext.class,     context.servletContext,   false, false),
                        new ReflectionArgument (
                                HttpSession.class,        session,                  false, false),
                        new ReflectionArgument (RPCManager.class,     rpc,          false, false),
                        new ReflectionArgument (DSRequest.class,      dsRequest,    false, false),
                        new ReflectionArgument (DataSource.class,     ds,           false, false),
                        new ReflectionArgument (Connection.class,     sqlConnection,false, false),
                        new ReflectionArgument (Logger.class,         log,          false, false),
                        new ReflectionArgument (Map.class,            criteriaOrValues,
                                                                                    true, true)
                    };
                } else {
                    // servlet context stuff is all null in the non-servlet case
                    optionalArgs = new ReflectionArgument [] {

                        new ReflectionArgument (
                                RequestContext.class,     null,                  false, false),
                        new ReflectionArgument (
                                HttpServletRequest.class, null,                 false, false),
                        new ReflectionArgument (
                                HttpServletResponse.class, null,               false, false),
                        new ReflectionArgument (
                                ServletContext.class,     null,                 false, false),
                        new ReflectionArgument (
                                HttpSession.class,        null,                 false, false),
                        new ReflectionArgument (RPCManager.class,     rpc,          false, false),
                        new ReflectionArgument (DSRequest.class,      dsRequest,    false, false),
                        new ReflectionArgument (DataSource.class,     ds,           false, false),
                        new ReflectionArgument (Connection.class,     sqlConnection,false, false),
                        new ReflectionArgument (Logger.class,         log,          false, false),
                        new ReflectionArgument (Map.class,            criteriaOrValues,
                                                                                    true, true)
                    };

                }
            }

            // The request is marked started before the server method runs, so the flag is already
            // set if the method throws.
            dsRequest.setRequestStarted (true);

            try {
                returnValue = Reflection.adaptArgsAndInvoke (serverObjectInstance, method,
                                                             requiredArgs,
                                                             optionalArgs, ds, dsRequest);
            } catch (InvocationTargetException e) {
                // The reflective wrapper is stripped so callers see the server method's own
                // exception. Errors pass through as Errors, and only other Throwables are wrapped.
                Throwable t = Reflection.getRealTargetException (e);

                log.debug ("Invocation threw exception", t);

                if (t instanceof Exception) {
                    throw (Exception)t;
                } else if (t instanceof Error) {
                    throw (Error)t;
                } else {

                    log.error ("Invocation threw exception", t);

                    throw new Exception ("RPCDMI invocation threw a: " + t.getClass ().getName () +
                            " with error: " + t.getMessage ());
                }
            } finally {
                // Only a connection obtained outside a transaction is freed here; a transactional
                // connection belongs to the request's transaction and is left open for it.
                if (sqlConnection != null && !connectionIsTransactional) {
                    ((ISQLDataSource)ds).freeConnection (sqlConnection);
                }
            }

            returnValueClass = returnValue == null ? null : returnValue.getClass ();
        }

        //
        // check return value, return as-is if it's a DSResponse
        //

        DSResponse dsResponse = null;

        // A DSResponse returned by the method is passed through untouched, including its status.
        // Any other value, null included, is wrapped in a new successful DSResponse.
        if (returnValueClass != null &&
            DSResponse.class.isAssignableFrom (returnValueClass))
        {
            dsResponse = (DSResponse)returnValue;

        } else { // Not a DSResponse - store the value on the DSResponse created for return.

            dsResponse = new DSResponse (ds);
            dsResponse.setData (returnValue);
            dsResponse.setStatus (DSResponse.STATUS_SUCCESS);
        }

        // If no dropExtraFields set on the DSResponse, set it to our determined setting (as
        // detailed above)
        if (dsResponse != null && dsResponse.getDropExtraFields () == null) {
            dsResponse.setDropExtraFields (new Boolean (dropExtraFields));
        }

        return dsResponse;
    }


    /**
     * Looks up the operation binding in the DataSource definition for the passed DSRequest's
     * operationType / operationId, building an implicit one where allowed.
     * @throws Exception if no binding is found for an operationType that requires one, or if a
     * serverObject is required but none can be found.
     * @return the validated operation binding, or null if DMI does not apply to this request.
     */
    public Map validateOperationBinding () throws Exception {

        String dsName = dsRequest.getDataSourceName ();

        if (dsName == null) {
            // It's valid not to have a datasource (for use of operationTypes directly from RPCs)
            return null;
        }

        DataSource ds = dsRequest.getDataSource ();

        // return null if we can't determine the dataSource
        if (ds == null) return null;

        String operationType = dsRequest.getOperationType ();
        String operationId = dsRequest.getOperationId ();
        if (operationId == null) {
            operationId = ds.getAutoOperationId (operationType);
        }
        boolean operationIdIsAuto = operationId != null &&
                operationId.equals (ds.getAutoOperationId (operationType));

        String operationBindingString = "operationBinding for DataSource: " + ds.getName() +
                " with operationType: " + operationType +
                ((operationIdIsAuto || operationId == null) ? "" : ", operationId: " +
                operationId);

        // Get our operationBinding configuration.
        Map operationBindingConfig = ds.getOperationBinding (operationType, operationId);
        boolean haveExplicitBinding = operationBindingConfig != null;

        boolean haveScriptCrudOperationBinding =
            ds.getConfig ().get ("script") != null && DataSource.isCrud (operationType);

        // This warns only when the request named an operationId that is neither defined nor the
        // automatic one. The request still proceeds with default behavior.
        if (!haveExplicitBinding && !operationIdIsAuto) {
            log.warn ("DataSource " + ds.getName() + ": received a request to execute an " +
                    "operation of type '" + operationType + "' named '" + operationId +
                    "', but this operation is not defined to the dataSource.  Falling back to" +
                    " default behavior for operationType '" + operationType + "'");
        }

        // Get a default serverObject
        Map defaultServerObjectConfig = ds.getServerObjectConfig ();

        // No binding, no default serverObject and no DataSource-level CRUD script: DMI doesn't
        // apply, the built-in behavior handles the request
        if (!haveExplicitBinding &&
            ( defaultServerObjectConfig == null && !haveScriptCrudOperationBinding ))
        {
            return null;
        }

        if (!haveExplicitBinding && defaultServerObjectConfig != null &&
            defaultServerObjectConfig.get ("methodName") != null)
        {
            operationBindingConfig = DataTools.buildMap ("operationType", operationType);

            operationBindingConfig.put ("operationId", "methodName_" + defaultServerObjectConfig.get ("methodName"));
        }

        // Without an explicit binding, an operationType must be listed in
        // DMI.operationTypesNotRequiringExplicitBindings. Otherwise the request is rejected.
        if (!haveExplicitBinding) {
            // Without an explicit binding, only configured operation types are allowed
            if (!explicitBindingNotRequired (operationType)) {
                throw new Exception ("Attempt to call unknown operationType: " + operationType);
            }

            // This replaces any map built just above; the implicit binding carries only the
            // operationType and, if present, the operationId.
            operationBindingConfig = DataTools.buildMap ("operationType", operationType);

            // If there's an operationId, set it
            if (operationId != null) {
                operationBindingConfig.put ("operationId", operationId);
            }
        }

        //
        // Determine serverObject to be used (operation level or default to DS level)
        //

        Map serverObjectConfig = (Map)operationBindingConfig.get ("serverObject");
        boolean opLevelServerObject = false;
        if (serverObjectConfig == null) {
            serverObjectConfig = defaultServerObjectConfig;
        } else {
            opLevelServerObject = true;
        }

        // Script bindings are run inline and need no serverObject,
        // skip the serverObject checks in this case.
        if (operationBindingConfig.get ("script") == null &&
            (ds.getConfig ().get ("script") == null || !DataSource.isCrud (operationType)))
        {

            // Explicit bindings without a serverObject that configure built-in features are
            // handled by the built-in logic rather than by DMI

            if (haveExplicitBinding &&
                serverObjectConfig == null)
            {
                if ("sql".equals (ds.getType ())) {

                    if (operationBindingConfig.containsKey ("customSQL") ||
                        operationBindingConfig.containsKey ("selectClause") ||
                        operationBindingConfig.containsKey ("tableClause") ||
                        operationBindingConfig.containsKey ("whereClause") ||
                        operationBindingConfig.containsKey ("valuesClause") ||
                        operationBindingConfig.containsKey ("orderClause"))
                    {
                        return null;

                    } else if (operationBindingConfig.containsKey ("criteria") ||
                               operationBindingConfig.containsKey ("values"))
                    {
                        return null;

                    } else if (operationBindingConfig.containsKey ("exportResults")) {
                        return null;

                    } else if (operationBindingConfig.containsKey ("beanClassName")) {
                        return null;
                    }
                }

                if ("hibernate".equals (ds.getType ())) {

                    if (operationBindingConfig.containsKey ("customSQL") ||
                        operationBindingConfig.containsKey ("customHQL"))
                    {
                        return null;
                    }
                }

                if (operationBindingConfig.containsKey ("criteria") ||
                    operationBindingConfig.containsKey ("values"))
                {
                    return null;

                } else if (operationBindingConfig.containsKey ("exportResults")) {
                    return null;

                } else if (operationBindingConfig.containsKey ("exportAs")) {
                    return null;

                } else if (operationBindingConfig.containsKey ("requiresAuthentication") ||
                           operationBindingConfig.containsKey ("requiresRole") ||
                           operationBindingConfig.containsKey ("requires"))
                {
                    return null;

                } else if (operationBindingConfig.containsKey ("mail")) {
                    return null;

                } else if (operationBindingConfig.containsKey ("allowMultiUpdate")) {
                    return null;

                } else if (operationBindingConfig.containsKey ("outputs")) {
                    return null;

                } else if (operationBindingConfig.containsKey ("autoJoinTransactions")) {
                    return null;

                // This is to handle the case where the user is explicitly declaring something like
                // this (or just has another declared operation with 'custom' type):
                // <operationBindings>
                //     <operationBinding operationType="custom"/>
                // </operationBindings>
                } else if ("custom".equals (operationType)) {
                    return null;
                }

                // A DataSource with a serverConstructor is likewise left to built-in handling when
                // the binding has no serverObject.
                if (ds.getConfig ().get ("serverConstructor") != null) {
                    return null;
                }

            }

            // serverObject bindings are required.  A default is allowed for crud operations only.
            if (serverObjectConfig == null) {
                // Reaching here means neither a script nor a built-in feature covers the binding,
                // so a serverObject is mandatory.
                throw new Exception ("Can't find serverObject for " + operationBindingString +
                        " - you must define a <serverObject> in the <operationBinding> or provide"
                        + " a default one at the same level as the <operationBindings> declaration.");

            } else {
                // A DataSource-level serverObject with no serverMethod on the binding handles only
                // CRUD operations by default. Only the exact string "false" for crudOnly lifts
                // this, so "False" keeps it in force.
                if (!opLevelServerObject &&
                    operationBindingConfig.get ("serverMethod") == null)
                {
                    Object crudOnlyObj = serverObjectConfig.get ("crudOnly");
                    boolean crudOnly = true;
                    if (crudOnlyObj != null && crudOnlyObj.toString ().equals ("false")) {
                        crudOnly = false;
                    }
                    // Returning null here lets a non-CRUD operation fall through to built-in
                    // handling instead of the default serverObject.
                    if (crudOnly && !DataSource.isCrud (operationType)) return null;
                }
            }
        }

        // Do a complete operation binding validation via the DataSource API, and return the result
        return ds.validateOperationBinding (dsRequest, operationBindingConfig);
    }

    /**
     * Returns a Velocity Engine set up to log through Log4J.
     * @return a fully initialized Velocity engine
     */
    protected VelocityEngine getVelocityEngine () throws Exception {

        // The Velocity engine is configured to send its own log output to the Log4J category
        // "org.apache.Velocity".
        VelocityEngine vEngine = new VelocityEngine ();

        Properties properties = new Properties ();
        properties.put ("runtime.log.logsystem.class",
                        "org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
        properties.put ("runtime.log.logsystem.log4j.category", "org.apache.Velocity");

        vEngine.init (properties);

        return vEngine;
    }

    /**
     * The list is read from config once per instance. The default is empty, so without
     * configuration every operationType needs an explicit binding.
     */
    private List operationTypesNotRequiringExplicitBindings =
        config.getList ("DMI.operationTypesNotRequiringExplicitBindings",
                        new ArrayList ());

    protected boolean explicitBindingNotRequired (String operationType) {
        return operationTypesNotRequiringExplicitBindings.contains (operationType);
    }

    public int getScriptSourceOffset (Map scriptSourceContext) throws Exception {

        String source = null;
        DataSource ds = dsRequest.getDataSource ();
        try {
            String dsConfigFile = ds.getConfigFilename ();
            if (dsConfigFile != null) {
                source = new ISCFile (dsConfigFile).getAsString ();
            }
        } catch (Exception e) { /*not found - not an error - reported below */}

        if (source == null) {
            throw new Exception ("DataSource " + ds.getName () +
                    " does not have source - unable to obtain line offset for script code");
        }

        String script = (String)scriptSourceContext.get ("script");
        String operationType = dsRequest.getOperationType ();
        String operationId = dsRequest.getOperationId ();
        // The script is searched for after whichever of operationType or operationId appears later
        // in the file. This skips an identical script text belonging to an earlier operation.
        // Returns -1 if it cannot be located.
        int operationTypeIndex = source.indexOf (operationType);
        if (operationTypeIndex == -1) {
            return -1;
        }
        int operationIdIndex = operationId == null ? -1 : source.indexOf (operationId);
        int maxIndex = Math.max (operationIdIndex, operationTypeIndex);
        int scriptIndex = source.indexOf (script, maxIndex);
        if (scriptIndex == -1) {
            // The script text may have been normalized to "\n" while the file uses "\r\n", so a
            // second search uses CRLF line endings.
            scriptIndex = source.indexOf (script.replace ("\n", "\r\n"), maxIndex);
            if (scriptIndex == -1) return -1;
        }
        // The result is the number of complete lines before the script's start, used as the
        // script's line offset in the source file.
        return DataTools.countCompleteLines (source.substring (0, scriptIndex));
    }

    public String getScriptSourceName (Map scriptSourceContext) throws Exception {

        DataSource ds = dsRequest.getDataSource ();
        // For example, "DataSource orders: fetch/fetchOpen". If the request has no operationId,
        // "null" appears after the slash.
        return "DataSource " + ds.getName() + ": " +
                dsRequest.getOperationType() + "/" + dsRequest.getOperationId();
    }

    public Object evalInlineScript (Map operationBinding) throws Exception {

        Object returnValue = null;

        DataSource ds = dsRequest.getDataSource ();

        Object scriptObject = operationBinding.get ("script");
        String script = null;
        String scriptLanguage = null;
        String scriptArgs = null;
        Object imports = null;

        // Use operationBinding script if avail, falling back to dataSource definition
        if (scriptObject != null) {

            imports = operationBinding.get ("scriptImport");

            if (scriptObject instanceof String) {

                script = (String) scriptObject;
                scriptLanguage = (String)operationBinding.get ("language");
                scriptArgs = (String)operationBinding.get ("args");

            } else { // XML node

                Map map = (Map) scriptObject;
                script = (String)map.get ("#text");
                scriptLanguage = (String)map.get ("language");
                if (scriptLanguage == null) {
                    scriptLanguage = (String)operationBinding.get ("language");
                }
                scriptArgs = (String)map.get ("args");
                if (scriptArgs == null) {
                    scriptArgs = (String)operationBinding.get ("args");
                }
            }

        } else { // Fall back to ds definition

            imports = ds.getConfig ().get ("scriptImport");
            scriptObject = ds.getConfig ().get ("script");

            if (scriptObject instanceof String) {

                // A DataSource-level script given as a plain string has no language or args of its
                // own, so the configured default language applies.
                script = (String) scriptObject;

            } else { // XML node

                Map map = (Map) scriptObject;
                script = (String)map.get ("#text");
                scriptLanguage = (String)map.get ("language");
                scriptArgs = (String)map.get ("args");
            }
        }

        if (scriptLanguage == null) {
            scriptLanguage = (String)Config.getProperty ("script.defaultLanguage");
        }

        Map criteriaOrValues =
            dsRequest.getValues () == null ? dsRequest.getCriteria () : dsRequest.getValues ();

        Map bindings = new HashMap ();
        if (context != null) {
            bindings.put ("context", context);
            bindings.put ("request", context.request);
            bindings.put ("response", context.response);
            if (context.request != null) {
                // Unlike the server-method path, this never creates a session; "session" is null
                // if none exists.
                bindings.put ("session", context.request.getSession (false));
            }
            bindings.put ("servletContext", context.servletContext);

            // put the beanFactory in, if available
            try {
                ISpringBeanFactory beanFactory = (ISpringBeanFactory)
                        InterfaceProvider.load ("ISpringBeanFactory");

                if (beanFactory != null) {
                    bindings.put ("beanFactory",
                                  beanFactory.getBeanFactory (context.servletContext));
                }
            } catch (Throwable t) {}
        }

        if (rpc != null) {
            bindings.put ("rpc", rpc);
            bindings.put ("rpcManager", rpc);
        }

        bindings.put ("ds", ds);
        bindings.put ("dataSource", ds);

        bindings.put ("dsRequest", dsRequest);

        bindings.put ("criteria", dsRequest.getCriteria ());
        bindings.put ("values", dsRequest.getValues ());
        bindings.put ("oldValues", dsRequest.getOldValues ());
        bindings.put ("criteriaOrValues", criteriaOrValues);

        bindings.put ("log", log);

        DataTypeMap params = new DataTypeMap ();
        params.put ("engineName", scriptLanguage);
        params.put ("script", script);
        params.put ("bindings", bindings);
        params.put ("imports", imports);

        Map scriptSourceContext = new HashMap ();
        scriptSourceContext.put ("operationType", dsRequest.getOperationType ());
        scriptSourceContext.put ("operationId", dsRequest.getOperationId ());

        params.put ("scriptSource", this);
        params.put ("scriptSourceContext", scriptSourceContext);

        Connection sqlConnection = null;
        boolean connectionIsTransactional = true;

        // For a SQL DataSource a connection is always obtained and bound as "sqlConnection",
        // whether or not the script uses it.
        if (ds instanceof ISQLDataSource) {

            sqlConnection = ((ISQLDataSource)ds).getTransactionalConnection (dsRequest);
            if (sqlConnection == null) {
                connectionIsTransactional = false;
                sqlConnection = ((ISQLDataSource)ds).getConnection ();
            }
            bindings.put ("sqlConnection", sqlConnection);
        }

        try {
            RPCResponse rpcResponse = BuiltinRPC.evalServerScript (params);
            Map result = (Map)rpcResponse.getData ();
            // The script's result is the "evalResult" entry of the response data. It is then
            // treated like a server method's return value.
            returnValue = result.get ("evalResult");
        } finally {
            // Free a non-transactional connection now; otherwise register our 'freeResources'
            // callback to be called after dsRequest execution so as to give us the opportunity
            // to free resources such as a transactional connection.
            if (sqlConnection != null && !connectionIsTransactional) {
                ((ISQLDataSource)ds).freeConnection (sqlConnection);
            } else {
                // This branch also runs when no connection was obtained at all, as for a non-SQL
                // DataSource. freeResources() ends a transaction only if one holds a connection,
                // so registering here is harmless in that case.
                dsRequest.registerFreeResourcesHandler (this);
            }
        }

        return returnValue;
    }


    /**
     * FreeResourcesHandler implementation.  Ends the SQL transaction, if any.
     * @param req DSRequest
     */
    public void freeResources (DSRequest req) {

        log.debug ("Freeing resources in DataSourceDMI...");
        try {
            // The transaction is ended only when the request has an RPCManager and
            // getFreeOnExecute() is false. It also requires SQLTransaction to report a connection
            // for that RPCManager, so nothing is ended when none was opened.
            if (req != null && req.getRPCManager () != null && !req.getFreeOnExecute ()) {
                // SQLTransaction is invoked reflectively by class name
                String sqlTrx = "com.belvenix.sql.SQLTransaction";
                if (Reflection.invokeStaticMethod (sqlTrx, "getConnection",
                                                   req.getRPCManager ()) != null)
                {
                    Reflection.invokeStaticMethod (sqlTrx, "endTransaction",
                                                   req.getRPCManager ());
                }
            }
        } catch (Exception e) {
            // Failures while ending the transaction are logged and swallowed, so freeing resources
            // never throws back to the caller.
            log.warn ("Exception while ending transaction connection form DataSourceDMI", e);
        }
    }


}
