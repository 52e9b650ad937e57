package com.belvenix.rpc;

import com.belvenix.auth.DevModeAuthFilter;
import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;

import java.util.List;
import java.util.Map;

/**
 * Represents the intersection of two requests, an RPC request and an HTTP request. Used as the
 * first argument when calling an RPC DMI method.
 *
 * An object in RPC format:
 *    { arguments: [
 *         0,
 *         "me!"
 *     ],
 *     className: "ts.Greet",
 *     methodName: "welcome",
 *     appID: "myApp",
 *     is_ISC_RPC_DMI: true
 * }
 */
public class RPCRequest {
    private static Logger log = new Logger(RPCRequest.class.getName());
    private static Config config = Config.getGlobal();

    /**
     * The data or payload associated with this request.
     */
    private Object data;

    /**
     * May be null; execute then treats dev mode as not authorized.
     */
    public RequestContext context;

    /**
     * Handed to the DMI call; when null, scripts get no rpc or rpcManager binding.
     */
    public RPCManager rpc;

    public RPCRequest () {
    }

    public RPCRequest (Object data, RequestContext context) {
        this(data);
        this.context = context;
    }

    public RPCRequest (Object data) {
        this();
        setData(data);
    }

    public RequestContext getRequestContext () {
        return context;
    }

    /**
     * Get data associated with this request.
     */
    public Object getData () {
        return data;
    }

    public RPCRequest setData (Object data) {
        this.data = data;
        return this;
    }

    public boolean isDMI () {
        return RPCDMI.isDMIRequest(this); 
    }

    /**
     * These accessors return null for null data and assume a Map payload otherwise.
     */
    public String getAppID () {
        if (data == null) return null;
        return (String) ((Map) data).get("appID");
    }

    public String getServerObjectID () {
        if (data == null) return null;
        return (String) ((Map) data).get("className");
    }

    public String getMethodName () {
        if (data == null) return null;
        return (String) ((Map) data).get("methodName");
    }

    public List getMethodArguments () {
        if (data == null) return null;
        return (List) ((Map) data).get("arguments");
    }

    /**
     * Only DMI requests run; anything else always throws. Builtin app requests need
     * RPCManager.enableBuiltinRPCs or dev mode authorization. Dev mode authorization also becomes
     * allowAnyRPC, which skips the enabledBuiltinMethods list.
     */
    public RPCResponse execute () throws Exception {
        RPCResponse rpcResponse = null;
        if (isDMI()) {
            String appID = getAppID();

            // This is false when there is no context or no servlet request.
            boolean devModeAuthorized = context != null && context.request != null
                    ? DevModeAuthFilter.devModeAuthorized (context.request) : false;

            // if this is the BuiltinRPC AND we're not enabled, check against DevModeAuthFilter
            // if neither are enabled, return error that builtin rpc are disabled
            if( "isc_builtin".equals(appID) && !config.getBoolean("RPCManager.enableBuiltinRPCs" , false) && !devModeAuthorized){
                throw new Exception ("Received Builtin RPC request, but they are disabled in config - ignoring request." +
                                     "  To enable BuiltinRPCs, set RPCManager.enableBuiltinRPCs: true in server.properties, but note that these are " +
                                     "development-only tools not audited from a security standpoint for production use." );
            } else if (devModeAuthorized) {
                // Runs for any DMI app once dev mode is authorized, not only for isc_builtin.
                String userId = DevModeAuthFilter.getAuthorizedUserId (context.request);
                log.info("DevMode Authorized for userId: " + userId + " enabling BuiltinRPC execution.");
            }

            // we're authorized to be here - let's go!
            rpcResponse = RPCDMI.execute(this, rpc, context, devModeAuthorized);

        } else {
            // non-DMI requests are rejected - generic RPC requests should use actionURL instead
            throw new Exception("Received non-DMI RPCRequest in IDACall" +
                                " - ignoring.  To send generic RPCRequests," +
                                " you should override the actionURL property either on" +
                                " the RPCRequest or globally via RPCManager.actionURL.");
        }
        return rpcResponse;
    }
}
