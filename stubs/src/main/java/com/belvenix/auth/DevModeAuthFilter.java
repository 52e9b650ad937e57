/*
 * STAND-IN: development-mode sign-in is not part of this project. This class stands in for the
 * filter that would sign a developer in to the development tools; it never authorizes anyone,
 * so RPCRequest treats every request as not dev-mode authorized. Builtin RPCs are enabled by
 * RPCManager.enableBuiltinRPCs in server.properties instead.
 */
package com.belvenix.auth;

import javax.servlet.http.HttpServletRequest;

public class DevModeAuthFilter {

    /** Always false: no request is signed in for development mode. */
    public static boolean devModeAuthorized(HttpServletRequest request) {
        return false;
    }

    /** Always null: there is no development-mode user. */
    public static String getAuthorizedUserId(HttpServletRequest request) {
        return null;
    }
}
