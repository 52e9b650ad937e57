package com.belvenix.auth;

import com.belvenix.servlet.RequestContext;

/**
 * Checks the credentials a request carries, for AuthenticationFilter.
 */
public interface IAuthenticator {

    /** Whether the request carries credentials to check. */
    public boolean containsCredentials(RequestContext context) throws Exception;

    /** The authenticated user, or null when the credentials are refused. */
    public Object authenticate(RequestContext context) throws Exception;

    /** The name of a user that authenticate() returned. */
    public String getUsername(RequestContext context, Object user) throws Exception;
}
