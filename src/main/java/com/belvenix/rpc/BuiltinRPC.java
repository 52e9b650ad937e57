package com.belvenix.rpc;

import com.belvenix.collections.DataTypeMap;

/**
 * <code>BuiltinRPC</code> holds the server methods of the builtin application
 * (<code>isc_builtin</code>) that scripts in DataSources and RPC DMI run through.
 */
public class BuiltinRPC {

    /** Runs a server script; see {@link Scripting#evalServerScript(DataTypeMap)}. */
    public static RPCResponse evalServerScript(DataTypeMap data) throws Exception {
        // Returns whatever Scripting returns; exceptions from the script pass through to the
        // caller.
        return Scripting.evalServerScript(data);
    }
}
