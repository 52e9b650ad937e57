package com.belvenix.auth;

import com.belvenix.base.Base;
import com.belvenix.base.IAutoConfigurable;
import com.belvenix.servlet.RequestContext;
import com.belvenix.servlet.ServletTools;

import java.util.Map;

import org.apache.commons.fileupload.FileUpload;

/**
 * Base class for authenticators that read credentials from the request.
 */
public abstract class Authenticator extends Base implements IAutoConfigurable, IAuthenticator {

    // User configuration parameters
    public String usernameParameter = "username";
    /**
     * Names of the request parameters that carry the submitted credentials.
     */
    public String passwordParameter = "password";

    /**
     *  This can be overridden for more elaborate ways to check for the presence of credentials
     *  in the request.
     */
    public boolean containsCredentials(RequestContext context) throws Exception {
        // Both parameters must be present. With only one, the filter skips authentication and the
        // attempt counter.
        return (getSubmittedUsername(context) != null) && (getSubmittedPassword(context) != null);
    }

    public abstract Object authenticate(RequestContext context) throws Exception;

    public String getUsername(RequestContext context, Object user) throws Exception {
        // Subclasses can override this to take the name from the user object. By default it
        // returns what was typed, not a stored canonical name.
        return getSubmittedUsername(context);
    }

    /**
     * Fetch the username using the usernameParameter from the given request context.
     * By default, username is retrieved from the credentials that were submitted on
     * the login form.
     */
    protected String getSubmittedUsername(RequestContext context) throws Exception {
        return getRequestParameter(usernameParameter, context);
    }

    /**
     * Fetch the password using the passwordParameter from the given request context.
     * By default, password is retrieved from the credentials that were submitted on
     * the login form.
     */
    protected String getSubmittedPassword(RequestContext context) throws Exception {
        return getRequestParameter(passwordParameter, context);
    }

    /** Gets a parameter from the request; for multipart requests only the query string is used.
    */
    protected String getRequestParameter(String parameterName, RequestContext context) {

        // Multipart bodies are not parsed here, so form fields inside an upload are never seen as
        // credentials.
        if (FileUpload.isMultipartContent(context.request)) {
            // Lookup the param in query parameters instead.
            Map queryParams = null;
            try {
                queryParams = ServletTools.parseQueryString(context.request.getQueryString());
            } catch (Exception e) {
                RequestContext.staticLog.error("Authenticator can't parse queryParams", e);
                return null;
            }
            // Assumes the parser maps each name to a String. Returns null when the parameter is
            // absent.
            return (String) queryParams.get(parameterName);
            
        } else {
           return context.request.getParameter(parameterName);
        }
    }
}
