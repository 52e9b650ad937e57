/*
 * Echoes its arguments and call context for the DMI tests: welcome(2, "me", ...), called as
 * welcome with a servlet request, yields "welcome 2 me welcome true".
 */
package com.belvenix.rpc;

import javax.servlet.http.HttpServletRequest;

/**
 * The server object of dmiApp.app.xml.
 */
public class DmiGreeter {

    public String welcome(Long times, String name, RPCRequest rpcRequest, HttpServletRequest request) {
        return "welcome " + times + " " + name + " " + rpcRequest.getMethodName() + " " + (request != null);
    }

    public String hidden() {
        return "hidden";
    }
}
