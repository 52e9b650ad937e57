/*
 * Keeps each realm's login state (username, user object, security level, initial target, login
 * counter) in the HTTP session, and hands out named authenticators that are built once and shared.
 * Callers first call setRealm() on the request, because every session key takes the realm from
 * that request attribute; get and set then read or write "isc_auth.<realm>.<name>". Reads never
 * create a session, and clearing a value never creates one either. Authenticators are created
 * under a class-wide lock, configured from server.properties when they are IAutoConfigurable, and
 * cached by name.
 */
package com.belvenix.auth;

import com.belvenix.base.Base;
import com.belvenix.base.IAutoConfigurable;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * The login state of AuthenticationFilter. It is kept in the HTTP session under the realm that
 * setRealm() set for the request, so filters of different realms keep separate logins.
 * Authenticators are handed out by name: <code>simpleConfig</code> is ConfigAuthenticator, any
 * other name is the class that server.properties gives as
 * <code>authentication.authenticators.&lt;name&gt;</code>.
 */
public class Authentication extends Base {

    private static Logger log = new Logger(Authentication.class.getName());

    /** Whether AuthenticationFilters check requests at all (authentication.enabled). */
    public static boolean enabled = config.getBoolean("authentication.enabled", true);

    private static final String REALM_ATTR = "isc_auth_realm";
    private static final String AUTHENTICATOR_ATTR = "isc_auth_authenticator";

    /**
     * Cache of authenticators by name, guarded by the synchronized getAuthenticator.
     */
    private static Map authenticators = new HashMap();

    /**
     * The authenticator of that name, one instance shared by all callers. An IAutoConfigurable
     * one gets the settings under <code>authentication.&lt;name&gt;.</code> applied.
     */
    public static synchronized IAuthenticator getAuthenticator(String name) throws Exception {
        IAuthenticator authenticator = (IAuthenticator) authenticators.get(name);
        if (authenticator != null) return authenticator;

        // For name "ldap", the class comes from authentication.authenticators.ldap; if that
        // setting is absent, the exception below is thrown and nothing is cached.
        String className = "simpleConfig".equals(name) ? ConfigAuthenticator.class.getName()
                                                       : config.getString("authentication.authenticators." + name);
        if (className == null) {
            throw new Exception("Unknown authenticator: " + name
                    + " - set 'authentication.authenticators." + name + "' in server.properties");
        }
        authenticator = (IAuthenticator) Class.forName(className).getDeclaredConstructor().newInstance();
        if (authenticator instanceof IAutoConfigurable) {
            // getSubtree strips the prefix, so "authentication.ldap.host" reaches the
            // authenticator as property "host".
            DataTools.setProperties(config.getSubtree("authentication." + name), authenticator);
        }
        log.debug("Created authenticator " + name + ": " + className);
        // Cached only after creation and configuration succeed, so a failed attempt is tried again
        // on the next call.
        authenticators.put(name, authenticator);
        return authenticator;
    }

    public static void setAuthenticator(RequestContext context, IAuthenticator authenticator) {
        context.request.setAttribute(AUTHENTICATOR_ATTR, authenticator);
    }

    public static void setRealm(RequestContext context, String realm) {
        context.request.setAttribute(REALM_ATTR, realm);
    }

    public static String getInitialTarget(RequestContext context) {
        return (String) get(context, "initialTarget");
    }

    /** null clears it. */
    public static void setInitialTarget(RequestContext context, String initialTarget) {
        set(context, "initialTarget", initialTarget);
    }

    public static int getLoginCounter(RequestContext context) {
        Integer counter = (Integer) get(context, "loginCounter");
        // With no session or no stored value, the count is 0.
        return counter == null ? 0 : counter.intValue();
    }

    public static void setLoginCounter(RequestContext context, int counter) {
        set(context, "loginCounter", Integer.valueOf(counter));
    }

    public static String getUsername(RequestContext context) {
        return (String) get(context, "username");
    }

    public static void setUsername(RequestContext context, String username) {
        set(context, "username", username);
    }

    public static Object getUser(RequestContext context) {
        return get(context, "user");
    }

    public static void setUser(RequestContext context, Object user) {
        set(context, "user", user);
    }

    public static int getAchievedSecurityLevel(RequestContext context) {
        Integer level = (Integer) get(context, "achievedSecurityLevel");
        // An absent level reads as 0.
        return level == null ? 0 : level.intValue();
    }

    public static void setAchievedSecurityLevel(RequestContext context, int level) {
        set(context, "achievedSecurityLevel", Integer.valueOf(level));
    }

    /** Logs the realm's user out; the login counter stays, so a lock-out outlasts a logout. */
    public static void clearAuthInfo(RequestContext context) {
        set(context, "username", null);
        set(context, "user", null);
        set(context, "achievedSecurityLevel", null);
        set(context, "initialTarget", null);
    }

    private static String key(RequestContext context, String name) {
        // If setRealm was not called on this request, the attribute is null and the key becomes
        // "isc_auth.null.<name>", shared by every request without a realm.
        return "isc_auth." + context.request.getAttribute(REALM_ATTR) + "." + name;
    }

    private static Object get(RequestContext context, String name) {
        // Passing false means a request without a session reads null instead of creating one.
        HttpSession session = context.request.getSession(false);
        return session == null ? null : session.getAttribute(key(context, name));
    }

    private static void set(RequestContext context, String name, Object value) {
        // A session is created only to store a non-null value; removing from a request without a
        // session does nothing.
        HttpSession session = context.request.getSession(value != null);
        if (session == null) return;
        if (value == null) session.removeAttribute(key(context, name));
        else session.setAttribute(key(context, name), value);
    }
}
