package com.belvenix.auth;

import com.belvenix.servlet.RequestContext;

/**
 * Decides whether a user meets a set of authorization requirements.
 */
public interface IUserTypeAuthorizer {

    /** Whether userData meets every requirement in authData. */
    public boolean authorize(RequestContext context, Object userData, Object authData) throws Exception;
}
