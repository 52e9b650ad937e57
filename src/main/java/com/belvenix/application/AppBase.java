package com.belvenix.application;

import com.belvenix.auth.DefaultUserTypeAuthorizer;
import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An application: the operations it declares, its user types, and the constraints and outputs
 * each user type gets per operation.
 *
 * "builtinApplication", the appID of every DSRequest that names none, declares nothing: its
 * requests name their DataSource and operation type themselves. Any other application is read
 * from &lt;appID&gt;.app.xml in the directories of <code>project.apps</code>:
 * <pre>
 *   &lt;Application&gt;
 *     &lt;operations&gt;
 *       &lt;listOrders type="fetch" dataSource="orders"&gt;
 *         &lt;outputs clerk="total"/&gt;
 *       &lt;/listOrders&gt;
 *     &lt;/operations&gt;
 *     &lt;userTypes&gt;&lt;clerk&gt;&lt;requirements type="..."/&gt;&lt;/clerk&gt;&lt;/userTypes&gt;
 *   &lt;/Application&gt;
 * </pre>
 * Operations are keyed by their ID; a user type's requirements are checked by
 * DefaultUserTypeAuthorizer.
 */
public class AppBase {

    private static Logger log = new Logger(AppBase.class.getName());

    private String appID;
    private Map appConfig;
    private Map operations;

    protected AppBase(String appID, Map appConfig) {
        this.appID = appID;
        this.appConfig = appConfig;
        Object ops = appConfig.get("operations");
        // A missing or non-Map "operations" entry becomes an empty Map, so getOperationsMap() and
        // forUserType() never see null.
        operations = ops instanceof Map ? (Map) ops : new HashMap();
    }

    /**
     * The application of that ID. "builtinApplication" (or no ID) always gives the application
     * that declares nothing; another ID whose app file cannot be found throws.
     */
    public static AppBase findByAppID(String appID) throws Exception {
        if (appID == null || appID.equals("builtinApplication")) {
            // A new instance on every call, with an empty config. So userIsOfTypes() returns an
            // empty list and every constraints or outputs lookup returns null.
            return new AppBase("builtinApplication", new HashMap());
        }
        Map appConfig = (Map) DataStructCache.getInstance(appID, "apps", "App");
        // A null result from the cache is reported as the app file not being found.
        if (appConfig == null) {
            throw new Exception("Unable to locate " + appID + ".app.xml - check to make sure it's" +
                                " available in " + Config.getGlobal().getString("project.apps"));
        }
        return new AppBase(appID, appConfig);
    }

    /** The declared operations, keyed by operation ID. */
    public Map getOperationsMap() {
        return operations;
    }

    /**
     * The IDs of the declared user types whose requirements DefaultUserTypeAuthorizer passes.
     * The application knows no request, so requirements are checked without one: with
     * <code>authorization.enabled</code> off, or none declared, every user type applies.
     */
    public List userIsOfTypes() throws Exception {
        List types = new ArrayList();
        // With no userTypes Map the result is empty: no user type applies, rather than all of
        // them.
        if (!(appConfig.get("userTypes") instanceof Map)) return types;
        Map userTypes = (Map) appConfig.get("userTypes");
        DefaultUserTypeAuthorizer authorizer = new DefaultUserTypeAuthorizer();
        for (Iterator i = userTypes.keySet().iterator(); i.hasNext();) {
            String userType = (String) i.next();
            Object declared = userTypes.get(userType);
            // A user type declared without a Map body, or without requirements, is checked with
            // null requirements.
            Object requirements = declared instanceof Map ? ((Map) declared).get("requirements") : null;
            if (authorizer.authorize(null, null,
                    requirements == null ? null : DataTools.makeListIfSingle(requirements))) {
                types.add(userType);
            }
        }
        return types;
    }

    /** The constraints the operation declares for the user type, or null. */
    public Object getConstraintsForUserType(String userType, String operation) {
        return forUserType("constraints", userType, operation);
    }

    /** The outputs the operation declares for the user type, or null. */
    public Object getOutputsForUserType(String userType, String operation) {
        return forUserType("outputs", userType, operation);
    }

    private Object forUserType(String property, String userType, String operation) {
        // Each operation entry is taken to be a Map. An undeclared operation gives null.
        Map operationConfig = (Map) operations.get(operation);
        if (operationConfig == null || !(operationConfig.get(property) instanceof Map)) {
            return null;
        }
        // A user type that the property does not list gives null.
        return ((Map) operationConfig.get(property)).get(userType);
    }

    /**
     * Runs a request that no DMI took: the DataSource's own execute, which holds the built-in
     * operations (validate, loadSchema) and those of a serverConstructor class.
     */
    public DSResponse execute(DSRequest dsRequest, RequestContext context) throws Exception {
        DataSource ds = dsRequest.getDataSource();
        // The message names the DataSource, the operation and the app, so a missing DataSource can
        // be traced to its declaration.
        if (ds == null) {
            throw new Exception("Can't find dataSource '" + dsRequest.getDataSourceName() +
                                "' for operation '" + dsRequest.getOperation() + "' in app '" +
                                appID + "'");
        }
        log.debug("Executing " + dsRequest.getOperationType() + " on DataSource " + ds.getName());
        return ds.execute(dsRequest);
    }
}
