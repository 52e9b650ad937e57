/*
 * Checks the username and password submitted on the request against the single pair held in its
 * fields, returning a one-entry map on a match and null on any mismatch or missing value.
 */
package com.belvenix.auth;

import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;

/**
 * Authenticates against a single configured username and password.
 */
public class ConfigAuthenticator extends Authenticator {

    private static Logger log = new Logger (ConfigAuthenticator.class.getName());

    /** User name and password specified in the config */
    public String username = null;
    /**
     * AuthenticationFilter.init copies its own username and password parameters into these public
     * fields when this authenticator is in use.
     */
    public String password = null;

    public Object authenticate(RequestContext context) throws Exception {

        String submittedUsername = getSubmittedUsername(context);
        String submittedPassword = getSubmittedPassword(context);

        // Without a configured pair, every attempt fails and logs an error.
        if (username == null || password == null) {
            // No username or password configured
            log.error("Configuration error - username or password not specified in config");
            return null;
        } else if (submittedUsername == null) {
            log.debug("attempt to authenticate with a null username");
            return null;
        } else if (submittedPassword == null) {
            log.debug("attempt to authenticate with a null password with username: " + submittedUsername);
            return null;
        } else if (submittedUsername.equals(username) && submittedPassword.equals(password)) {
            // AuthenticationFilter treats any non-null result as a successful login.
            return DataTools.buildMap("username", username);
        } else {
            return null;
        }
    }
}
