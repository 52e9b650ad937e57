package com.belvenix.rpc;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the requests an HTTP request carries, in a format of its own, and adds them to the
 * RPCManager in place of its standard transaction parsing.
 */
public interface HttpServletRequestParser {

    /**
     * Each request read is added to rpc; exceptions propagate unchanged to the caller.
     */
    public void parseRequest(RPCManager rpc, HttpServletRequest request) throws Exception;
}
