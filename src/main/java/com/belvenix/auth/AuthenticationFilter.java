package com.belvenix.auth;

import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;
import com.belvenix.servlet.ServletTools;
import com.belvenix.servlet.URIRegexFilter;
import com.belvenix.util.DataTools;
import com.belvenix.util.RegexRule;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet filter that sends requests for private resources to the login page until the session
 * holds an authenticated user at the configured security level. Rules inherited from
 * URIRegexFilter choose block, match (private) or public per path.
 */
public class AuthenticationFilter extends URIRegexFilter {

    public String loginPage = "/isomorphic/login/iscAuth/login.html";

    public void setLoginPage(String value) {
        loginPage = value;
    }

    public String logoutPage = "/isomorphic/login/iscAuth/logout.html";

    public void setLogoutPage(String value) {
        logoutPage = value;
    }

    /** The URL to redirect to when the number of allowed login attempts has been exceeded */
    public String maxLoginAttemptsExceededPage = "/isomorphic/login/iscAuth/maxLoginAttemptsExceeded.html";

    public void setMaxLoginAttemptsExceededPage(String value) {
        maxLoginAttemptsExceededPage = value;
    }

    /** The URL to redirect to upon login if there was no target link */
    public String defaultLoginRedirect = "/";

    public void setDefaultLoginRedirect(String value) {
        defaultLoginRedirect = value;
    }

    public String initialTargetParam = "initialTarget";

    public void setInitialTargetParam(String value) {
        initialTargetParam = value;
    }

    /**
     * Negative means unlimited login attempts. A positive value caps failed attempts per session.
     * Zero disables both the attempt check and the counter, so no attempt is ever made while
     * credentials are present.
     */
    public int maxTries = -1;

    /** Authentication realm. Defaults to the filter name obtained from FilterConfig */
    public String realm;

    public void setMaxTries(String value) {
        // Throws NumberFormatException on a non-numeric value, which surfaces during filter
        // configuration.
        maxTries = Integer.valueOf(value).intValue();
    }

    public void setRealm(String value) {
        realm = value;
    }

    /**
     * Minimum achieved security level a session needs for private resources. A user below it is
     * sent to login again even when already authenticated.
     */
    public int securityLevel = 0;

    /** User name for the simpleConfig authenticator -- not needed if authenticator is set
     * to a custom authenticator
     */
    public String username;

    /** Password for the simpleConfig authenticator -- not needed if authenticator is set
     * to a custom authenticator
     */
    public String password;

    public void setSecurityLevel(String value) {
        securityLevel = Integer.valueOf(value).intValue();
    }

    public void setUsername(String value) {
        username = value;
    }

    public void setPassword(String value) {
        password = value;
    }

    private IAuthenticator authenticator = null;

    private Logger log;

    /** Looks up the authenticator to use by the given name. */
    public void setAuthenticator(String value) throws Exception {
        // Replaces any authenticator set earlier. init() only auto-selects simpleConfig when no
        // "authenticator" parameter was configured.
        authenticator = Authentication.getAuthenticator(value);
    }

    /** Whether this filter actually authenticates requests; defaults to the global setting. */
    protected boolean enabled = Authentication.enabled;

    private String filterName;

    /** Initializes the filter */
    public void init(FilterConfig filterConfig) throws ServletException {

        // Must run first. The superclass applies the filter parameters through the setters, so
        // username, password and realm are only known after it returns.
        super.init(filterConfig);

        // Special handling so the simpleConfig authenticator can be auto-initialized
        // via user name and password parameters in web.xml
        if (username != null && password != null) {
            // Don't use the default authenticator if one was configured in web.xml
            Map configMap = ServletTools.servletOrFilterParametersToMap(filterConfig);
            // Checks the raw parameter map rather than the authenticator field, so an explicitly
            // configured authenticator always wins over the username/password shortcut.
            Object authenticatorConfig = configMap.get("authenticator");

            if (authenticatorConfig == null) {
                try {
                    setAuthenticator("simpleConfig");
                } catch (Exception e) {
                    // the filter's own log is not set up yet at this point
                    new Logger(this.getClass().getName()).error("can't auto-initialize simpleConfig authenticator - check your configuration", e);
                    // Only the message text is kept. The full stack trace was logged on the line
                    // above.
                    throw new ServletException(e.toString());
                }
            }
        }

        // allow one-time setting of username and password on config authenticators
        if (authenticator instanceof ConfigAuthenticator) {
            // Copies only non-null values, so credentials already held by a shared
            // ConfigAuthenticator are kept when the filter omits them.
            if (username != null) {
                ((ConfigAuthenticator) authenticator).username = username;
            }
            if (password != null) {
                ((ConfigAuthenticator) authenticator).password = password;
            }
        }

        // Default realm to filter name
        if (realm == null) {
            // The realm must be settled before the Logger below is built, because the log prefix
            // includes it.
            realm = filterConfig.getFilterName();
        }

        // Set up the log
        log = new Logger (this.getClass().getName(),
                          filterConfig.getFilterName() + " (realm: " + realm + ", securityLevel: " + securityLevel + ")");

        try {
            // If this filter isn't enabled, just return, we won't be doing
            // authentication or pass/block checks etc.
            if (!enabled) {
                log.warn("AuthenticationFilter present in web.xml, but authentication" +
                        " globally disabled in config via authentication.enabled: false." +
                        "  Not initializing, will allow all requests without any checks.");
                // When disabled, the rules are left untouched, and doFilter passes every request
                // straight through.
                return;
            }

            // Paths no rule matches are treated as private.
            setDefaultAction("match");
            if (rules == null) {
                log.info("No rules file defined, treating all intercepted resources as private");
            } else {
                // The login success marker page is always treated as private
                try {
                    // Inserted at index 0 so it wins over every user rule, because the first match
                    // ends the rule scan.
                    rules.add(0, new RegexRule("match:#^/isomorphic/login/loginSuccessMarker.html#", "authFilter default"));
                } catch(Exception e) {
                    log.error("Error initializing known good regex rule", e);
                }
            }
        } catch (Exception e) {
            // Convert Exceptions into ServletExceptions
            log.error("Failed to initialize AuthenticationFilter.", e);
            throw new ServletException(e.getMessage());
        }
    }

    /** Filters the request according to the authentication rules. */
    public void doFilter (ServletRequest req,
                          ServletResponse res,
                          FilterChain chain)
                          throws ServletException, IOException {

        HttpServletRequest request = (HttpServletRequest)req;
        HttpServletResponse response = (HttpServletResponse) res;
        RequestContext context = null;
        boolean pushedLogContext = false;

        try  {
            // Pass through if not enabled
            if (!enabled) {
                // just pass through
                chain.doFilter(request, response);
                return;

            }

            // Mark the request as handled by authentication
            request.setAttribute("_isc_authenticationEnabled", new Boolean(true));

            // Everything after this point runs only for enabled filters. context stays null
            // otherwise, which skips completeResponse() in the finally block.
            context = RequestContext.instance(servletContext, request, response);

            // Ensure that there is a session out there
            context.session = request.getSession(true);

            // Load our authenticator into the request context
            Authentication.setAuthenticator(context, authenticator);

            // Set up the realm
            Authentication.setRealm(context, realm);

            // Check for the special case of the login page
            // and initialTarget param
            String comparePath = ServletTools.getCanonicalRequestURI(request);

            // Only same-site absolute paths are accepted as redirect targets. Anything else is
            // dropped so the post-login redirect cannot leave the site.
            String initialTarget = request.getParameter(initialTargetParam);
            if (initialTarget != null && !isLocalTarget(initialTarget)) {
                log.warn("Ignoring non-local " + initialTargetParam + " parameter");
                initialTarget = null;
            }
            
            // remember the initialTarget passed to the login page
            if (comparePath.equals(loginPage) && initialTarget != null) {
                // Stored only on requests to the login page itself, so the target survives the
                // form post that carries the credentials.
                Authentication.setInitialTarget(context, initialTarget);
            }
            
            if (initialTarget == null) {
                // Falls back to the target saved in the session when a private resource redirected
                // here earlier.
                initialTarget = Authentication.getInitialTarget(context);
            }

            // Test to see if we have a user, determine the authentication
            // scheme used, and process it.
            Object user = null;

            // We don't try authenticating the user if there are no
            // credentials on the request.
            if (authenticator.containsCredentials(context)) {

                // The counter is read before the try, so the failed-attempt increment below starts
                // from the stored session value.
                int loginCounter = Authentication.getLoginCounter(context);

                // if we either have no maxTries or have not yet
                // maxed out, we can attempt to authenticate the user.
                if (((maxTries > 0) && (loginCounter < maxTries)) || (maxTries < 0)) {

                    // Get the user
                    user = authenticator.authenticate(context);

                    // If the user is not null, we know that they were authenticated
                    if (user != null) {
                        log.info("Authentication attempt succeeded");

                        // Grab the username and store it in session
                        String username = authenticator.getUsername(context, user);
                        Authentication.setUsername(context, username);

                        // only serializable users are saved to the session
                        if (user instanceof Serializable) {
                            Authentication.setUser(context, user);
                        } else {
                            log.debug("User object is not serializeable, will not be available " +
                                                       "in session.  Object is of type: " + user.getClass().getName());
                        }

                        // On successful authentication, clear the loginCounter variable.
                        Authentication.setLoginCounter(context, 0);

                        // If the configured AuthenticationFilter.securityLevel is
                        // higher than the securityLevel that the user has achieved,
                        // update it.
                        if (securityLevel > Authentication.getAchievedSecurityLevel(context)) {
                            Authentication.setAchievedSecurityLevel(context, securityLevel);
                        }
                        
                        // Clear the stored initial target
                        Authentication.setInitialTarget(context, null);
                        
                        // Tell the loginPage that success was reported.
                        ServletTools.clearCookie("loginRedirect", context, loginPage, null);
                        
                        // If we are on the login page, redirect onwards to the initialTarget.
                        if (comparePath.equals(loginPage)) {
                            // The session target and the parameter were both already checked or
                            // built locally. Only the configured default needs the context path
                            // prepended.
                            if (initialTarget == null) {
                                initialTarget = defaultLoginRedirect;
                                initialTarget = ServletTools.adjustForContextPath(initialTarget, request);
                            }
                            log.debug("Sending to initial target: " + initialTarget);
                            response.sendRedirect(initialTarget);

                            // Returns without running the chain, so the login page body is not
                            // rendered after a successful login.
                            return;

                        }
                    } else {

                        // Otherwise, we need to update the attempt count and fall through
                        // to where we send the user to the login page or denied.
                        // Update our login counter if maxtries is set.
                        if (maxTries > 0) {
                            // Example: with maxTries 3, the third failure stores 3, and the check
                            // below then sends the user to the exceeded page.
                            loginCounter++;
                            Authentication.setLoginCounter(context, loginCounter);
                        }
                        log.info("Authentication failed, try # " + loginCounter);
                    }
                }

                // If the maximum attempts have been reached, redirect to the
                // max login attempts exceeded page.
                if (maxTries > 0 && loginCounter >= maxTries) {
                    log.debug("Attempt to authenticate, but maxTries (" + maxTries +
                               ") has been reached");
                    // Reached both when this request used the last try and when requests arrive
                    // after the limit. In the second case the credentials are never checked.
                    maxLoginsExceeded(context, comparePath);

                    return;
                }
            }

            // Served before any rule lookup, so browsers get the icon without a login redirect.
            if (comparePath.equals("/favicon.ico")) {
                chain.doFilter(request, response);

                // We're done
                return;
            }

            // The max login attempts exceeded page is always served.
            else if (comparePath.equals(maxLoginAttemptsExceededPage)) {
                // Render the page since there is no other way to show the error info
                context.setNoCacheHeaders();
                chain.doFilter(request, response);
                return;
            }

            // Check for the special case of the logout page being requested,
            // and satisfy the request for the page, but clear the
            // authentication info.
            else if (comparePath.equals(logoutPage)) {
                // Logout
                log.debug("Logging out (uid: " + Authentication.getUsername(context) + ")");
                // Auth info is cleared before the chain runs, so the logout page renders for an
                // anonymous session.
                Authentication.clearAuthInfo(context);

                //Ensure we get the logout page
                context.setNoCacheHeaders();

                // Forward to the page that they requested
                chain.doFilter(request, response);
                return;
            }

            // The login page itself is requested
            else  if (comparePath.equals(loginPage)) {

                // Pass along the initialTarget
                String loginRedirect = Authentication.getInitialTarget(context);
                
                if (loginRedirect == null) {
                    loginRedirect = ServletTools.adjustForContextPath(defaultLoginRedirect, request);
                }
                
                // An existing cookie means the login page is being refetched mid-login. Keeping
                // the first value preserves the original target.
                String currentRedirect = ServletTools.getCookieValue("loginRedirect", context.request);
                
                // if we aren't mid-refetch of the login page
                if (currentRedirect == null) {
                   
                    // The cookie is scoped to the login page path. A successful login clears it on
                    // that same path.
                    ServletTools.setCookie(context, "loginRedirect", loginRedirect, loginPage);                 
                   
                }

                // Render the page
                chain.doFilter(request, response);
                return;
            }

            // Find the rule matching the URL, using the cache if enabled.
            RegexRule matchedRule = null;
            if (rules != null) { // AuthFilter can have no rules if initializing in an autoconfigured way 
                if (useURICache) {
                    // Cached results hold the rule object, including the default rule. A cache
                    // miss is the null case and forces a full scan.
                    matchedRule = (RegexRule) uriCache.get(comparePath);
                }
                if (matchedRule == null) {
                    // We have to loop over all the Regex rules given.
                    for (Iterator i = rules.iterator(); i.hasNext();) {
                        RegexRule rule = (RegexRule)i.next();
                        boolean match = false;
                        try {
                            match = rule.match(comparePath);
                        }
                        catch (Exception e) {
                            log.warn("Syntax error in rule: " + rule.toString() + " - ignoring rule");
                            // A rule that throws is skipped rather than failing the request, so a
                            // later rule or the default may decide the path.
                            continue;
                        }
                        if (match) {
                            matchedRule = rule;
                            break;
                        }
                    }
                    // If no rule matched, use the default rule
                    if (matchedRule == null) {
                        matchedRule = defaultRule;
                    }

                    // If caching, we need to put this check result to the cache for next time
                    if (useURICache)
                        uriCache.put(comparePath, matchedRule);
                }
            } else {
                // With no rules file, every non-special path gets the default action "match", that
                // is private.
                matchedRule = defaultRule;
            }
            // If the rule declares that the resource is to be blocked then return
            // a "not found" response.
            if (matchedRule.getAction().equals("block")) {
                // Blocked resources answer 404 rather than 403, so their existence is not
                // revealed.
                context.response.sendError(HttpServletResponse.SC_NOT_FOUND);
                log.warn("DENIED to access blocked resource: " + comparePath +
                                  " (matched by rule: " + matchedRule.toString() + ")");
                return;
            }

            // If the rule declares the resource to be a "private" resource
            // then we have to do our checks for authentication.  Authenticated
            // users pass through, others are redirected to the login page.
            else if (matchedRule.getAction().equals("match")) {

                // Make sure that the user has been properly authenticated.  If
                // they have not be authenticated, then we need to redirect them
                // to the login page.
                int achievedSecurityLevel = Authentication.getAchievedSecurityLevel(context);

                // The username is kept for every authenticated user; the user object only when
                // it was Serializable.
                if ((Authentication.getUsername(context)  == null) ||
                    (achievedSecurityLevel < securityLevel)) {

                    context.setNoCacheHeaders();

                    int loginCounter = Authentication.getLoginCounter(context);

                    // If we have a maximum number of logins, see if we've
                    // hit that count yet. If so, redirect to the max login
                    // attempts exceeded page instead of the login page.
                    if ((maxTries > 0) && (loginCounter >= maxTries)) {
                        // Checked before the login redirect, so a locked-out session never sees
                        // the login page again.
                        maxLoginsExceeded(context, comparePath);

                        return;
                    }

                    // Send the user to the login page
                    String redirectPage = null;

                    // We have to store the initial target that the request
                    // was for so that we can redirect the user there
                    // once they have properly logged in.
                    Authentication.setInitialTarget(context, getInitialTarget(context));

                    redirectPage = ServletTools.adjustForContextPath(loginPage, request);
                    response.sendRedirect(redirectPage);
                    String why = "not authenticated for realm: " + realm;

                    if (achievedSecurityLevel < securityLevel) {
                            why = "resource requires securityLevel: " + securityLevel +
                                  ", user has achieved securityLevel: " + achievedSecurityLevel;
                    }

                    log.debug("REDIRECTING user to login page: " + loginPage +
                        " for access to private resource: " + comparePath + " (" + why + ")");

                    return;
                }
                // the resource is private and the user has achieved
                // at least the required security level
                log.debug("ALLOWED authenticated access (uid: " + Authentication.getUsername(context)
                           + ") to private resource: " + comparePath);

            } else {
                // Otherwise the rule declares that the resource is NOT
                // a private resource and we are to pass through and process
                // the request with no further authentication.


                log.debug("ALLOWED access to public resource: " + comparePath + " (matched by rule: " +
                                   matchedRule.toString() + ")");
            }


            // pass through the request/response to the actual resource
            String uid = Authentication.getUsername(context);

            // add the uid to the log context and save it on the request
            if (uid != null && request.getAttribute("isc_auth_uid") == null) {
                // Skipped when the attribute is already set, so a forwarded or included pass
                // through this filter does not push a second uid context.
                Logger.pushContext("uid: " + uid);
                pushedLogContext = true;
                request.setAttribute("isc_auth_uid", uid);

            }

            chain.doFilter(request, response);

        } catch (ServletException se) {

            // Servlet and IO exceptions reach the container. Any other exception is only logged,
            // and the response is still completed in the finally block.
            throw se;
        } catch (IOException ioe) {

            throw ioe;
        } catch (Exception e) {

            // Log any other exception
            log.error("Caught exception in doFilter() - for URI: "
                               + request.getRequestURI() + "\n" + DataTools.getStackTrace (e));

        } finally {
            // Always pop the log context and complete the response
            if (pushedLogContext)
                Logger.popContext();

            if (context != null) {
                try {
                    // Errors here are swallowed so they do not replace the outcome of the request
                    // itself.
                    context.completeResponse();
                } catch (Exception e) {}
                try {
                    response.flushBuffer();
                } catch (Exception ex) {}
            }
        }
    }

    /**
     * Accepts only paths starting with a single "/". "//host" and "/\host" are rejected because
     * browsers treat them as other hosts, and control characters are rejected so no header or URL
     * splitting can happen.
     */
    private static boolean isLocalTarget(String target) {
        if (!target.startsWith("/")) return false;
        if (target.length() > 1 && (target.charAt(1) == '/' || target.charAt(1) == '\\')) return false;
        for (int i = 0; i < target.length(); i++) {
            if (target.charAt(i) < 0x20 || target.charAt(i) == 0x7f) return false;
        }
        return true;
    }

    private String getInitialTarget (RequestContext context) {
        // Determine the target of this request so that we can redirect
        // to it after the user authenticates.
        String queryString = context.request.getQueryString();
        String initialTarget = context.requestPath;

        if ((queryString != null) && (queryString.length() > 0))  {
            // Adds "?" only when the query string lacks one. Example: path "/app/x" and query
            // "a=1" give "/app/x?a=1".
            if (!queryString.startsWith("?"))
               initialTarget += "?";
            initialTarget += queryString;
        }

        return initialTarget;
    }

    /**
     * Redirects to the maxLoginAttemptsExceeded page once the user has exceeded
     * the maximum number of login attempts.
     */
    private void maxLoginsExceeded(RequestContext context, String comparePath) throws Exception {

       // Set the TOO_MANY_LOGIN_ATTEMPTS variable on the request's
       // attributes so that pages can use it.
       context.request.setAttribute("isc.TOO_MANY_LOGIN_ATTEMPTS",
                  new Integer(maxTries));

       String maxTriesURL = maxLoginAttemptsExceededPage;

       // Never true with the shipped default. It only happens when the page is explicitly set to
       // null.
       if (maxTriesURL == null) {
           log.warn("maxTries is set, but maxLoginAttemptsExceededPage is not defined, " +
                    "defaulting to loginPage");
           maxTriesURL = loginPage;
       }

       log.debug("REDIRECTING user to: " + maxTriesURL +
                 " for access to private resource: " + comparePath +
                 " (user exceeded maximum login attempts limit of " + maxTries + ")");

       // redirect to the page
       context.response.sendRedirect(ServletTools.adjustForContextPath(maxTriesURL, context.request));
    }
}
