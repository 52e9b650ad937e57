package com.belvenix.rpc;

/**
 * Notified with the RPCManager once request handling completes. onFailure's flag marks
 * authentication failures.
 */
public interface RPCManagerCompletionCallback {

    public void onSuccess(RPCManager rpc) throws Exception;

    public void onFailure (RPCManager rpc, boolean isAuthFailure) throws Exception;
}
