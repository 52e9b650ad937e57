package com.belvenix.rpc;

/**
 * Notified with the RPCManager once request handling completes. onFailure's flag marks
 * transactional failures: a failed request was, or would have been, part of a transaction.
 */
public interface RPCManagerCompletionCallback {

    public void onSuccess(RPCManager rpc) throws Exception;

    public void onFailure (RPCManager rpc, boolean transactionFailed) throws Exception;
}
