/*
 * Sends RPC DMI requests through the idaCall helper of DmiOrdersTest and checks each answer's JSON
 * text by substring. call builds the request body and leaves out the arguments member when it is
 * null. assertHas prints the whole response when the expected part is missing. The builtin test
 * changes two keys of the global Config and restores them in finally, so the tests after it see
 * the old settings.
 */
package com.belvenix.rpc;

import static org.junit.Assert.assertTrue;

import com.belvenix.base.Config;
import com.belvenix.datasource.DmiOrdersTest;

import org.junit.Test;

/**
 * RPC DMI through IDACall: dmiApp.app.xml (src/test/webapp/shared/app) and the builtin
 * application isc_builtin.
 */
public class DmiRpcTest {

    private static String call(String appID, String className, String methodName, String arguments)
        throws Exception
    {
        // The DMI flag comes last, so the optional arguments member can end with a comma;
        // call("dmiApp", "greeter", "hidden", "[]") gives
        // {"appID":"dmiApp","className":"greeter","methodName":"hidden","arguments":[],"is_ISC_RPC_DMI":true}.
        return DmiOrdersTest.idaCall("{\"appID\":\"" + appID + "\",\"className\":\"" + className
                                     + "\",\"methodName\":\"" + methodName + "\","
                                     + (arguments == null ? "" : "\"arguments\":" + arguments + ",")
                                     + "\"is_ISC_RPC_DMI\":true}");
    }

    private static void assertHas(String response, String part) {
        assertTrue(response, response.contains(part));
    }

    @Test
    public void visibleMethodsRunAndOthersAreRefused() throws Exception {
        // Only two arguments are sent, yet the expected text shows the RPCRequest, reporting
        // method name welcome, and a non-null servlet request, both filled in by the server. The
        // className may be the server object ID or a fully qualified class name.
        assertHas(call("dmiApp", "greeter", "welcome", "[2,\"me\"]"), "{\"data\":\"welcome 2 me welcome true\",\"status\":0}");
        assertHas(call("dmiApp", "com.belvenix.rpc.DmiGreeter", "add", "[2,3]"), "{\"data\":5,\"status\":0}");
        assertHas(call("dmiApp", "greeter", "hidden", "[]"), "\"data\":\"Method: hidden called on serverObjectConfig"
                  + " ID|className=\\\"greeter\\\" cannot be executed because it is not listed in the visibleMethods block.\","
                  + "\"status\":-1");
    }

    @Test
    public void groovySyntaxErrorNamesTheAppFileAndLine() throws Exception {
        // The message names the app file and the method, and gives both the line within the script
        // and the line within the source file.
        assertHas(call("dmiApp", "greeter", "broken", "[]"),
                  "Error in dmiApp.app.xml: greeter.broken():\\nscript, line 2 (line 11 of the source), column 3:");
    }

    @Test
    public void builtinMethodsRunOnlyWhenEnabled() throws Exception {
        // Before any Config change, builtin calls are refused outright.
        assertHas(call("isc_builtin", "scripting", "getAvailableScriptEngines", null),
                  "Received Builtin RPC request, but they are disabled in config");
        Config config = Config.getGlobal();
        String enabled = config.getString("RPCManager.enableBuiltinRPCs");
        String methods = config.getString("RPCManager.enabledBuiltinMethods");
        config.put("RPCManager.enableBuiltinRPCs", "true");
        try {
            // Turning builtins on is not enough: the method must also appear in
            // enabledBuiltinMethods, which is set next as a comma-separated list.
            assertHas(call("isc_builtin", "scripting", "getAvailableScriptEngines", null),
                      "Attempt to execute RPC DMI Builtin 'getAvailableScriptEngines' DENIED");
            config.put("RPCManager.enabledBuiltinMethods", "getAvailableScriptEngines, evalServerScript");
            assertHas(call("isc_builtin", "scripting", "getAvailableScriptEngines", null), "\"groovy\":\"Groovy\"");
            assertHas(call("isc_builtin", "builtin", "evalServerScript", "[{\"engineName\":\"groovy\",\"script\":\"6*7\"}]"),
                      "{\"data\":{\"evalResult\":42},\"status\":0}");
        } finally {
            // Both keys are put back even when an assertion fails, because the global Config is
            // shared with later tests.
            config.put("RPCManager.enableBuiltinRPCs", enabled);
            config.put("RPCManager.enabledBuiltinMethods", methods);
        }
    }
}
