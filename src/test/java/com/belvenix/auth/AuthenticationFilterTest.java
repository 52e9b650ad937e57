package com.belvenix.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvenix.EmbeddedWebApp;
import com.belvenix.EmbeddedWebApp.Response;
import com.belvenix.base.Config;
import com.belvenix.io.ISCFile;
import com.belvenix.servlet.RequestContext;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

/**
 * Jobs 1-4 through web.xml's AuthenticationFilter over /secure/* and /isomorphic/login/*
 * (user admin, password secret, maxTries 3, WEB-INF/authRules.txt blocking /secure/hidden).
 */
public class AuthenticationFilterTest {

    private static final String LOGIN = "/isomorphic/login/iscAuth/login.html";

    /** The values of a header that may be repeated, such as Set-Cookie. */
    private static String cookies(Response response) {
        List values = (List)response.headers.get("Set-Cookie");
        // No Set-Cookie header gives "", so the contains assertions fail with this text as their
        // message.
        return values == null ? "" : values.toString();
    }

    /** The Cookie header that carries the session the response started. */
    private static String session(Response response) {
        for (Iterator i = ((List)response.headers.get("Set-Cookie")).iterator(); i.hasNext();) {
            String cookie = (String)i.next();
            // Keeps just "JSESSIONID=value", dropping attributes like Path, for use as a Cookie
            // header.
            if (cookie.startsWith("JSESSIONID=")) return cookie.substring(0, cookie.indexOf(';'));
        }
        throw new AssertionError("no session cookie in " + response.headers);
    }

    @Test
    public void loginRoundTrip() throws Exception {
        // 1. a protected page sends to the login page, which remembers the target
        Response response = EmbeddedWebApp.get("/secure/index.html");
        assertEquals(302, response.status);
        assertTrue(response.header("Location").endsWith(LOGIN));
        // Every later step sends this cookie, so all of them act in the session the redirect
        // started.
        String session = session(response);

        response = EmbeddedWebApp.get(LOGIN, "Cookie", session);
        assertEquals(200, response.status);
        assertTrue(response.text().contains("name=\"password\""));
        // The cookie list is the assertion message, shown when it fails.
        assertTrue(cookies(response), cookies(response).contains("loginRedirect=/secure/index.html"));

        // 2. wrong credentials get the login page again, the right ones go on to the target
        response = EmbeddedWebApp.post(LOGIN, "username=admin&password=wrong", "Cookie", session);
        assertEquals(200, response.status);
        assertTrue(response.text().contains("name=\"password\""));

        response = EmbeddedWebApp.post(LOGIN, "username=admin&password=secret", "Cookie", session);
        assertEquals(302, response.status);
        assertTrue(response.header("Location").endsWith("/secure/index.html"));
        response = EmbeddedWebApp.get("/secure/index.html", "Cookie", session);
        assertEquals(200, response.status);
        assertTrue(response.text().contains("Protected page"));

        // 3. the logout page ends the login
        response = EmbeddedWebApp.get("/isomorphic/login/iscAuth/logout.html", "Cookie", session);
        assertEquals(200, response.status);
        response = EmbeddedWebApp.get("/secure/index.html", "Cookie", session);
        assertEquals(302, response.status);
        assertTrue(response.header("Location").endsWith(LOGIN));
    }

    @Test
    public void maxTriesLocksTheSessionOut() throws Exception {
        Response response = EmbeddedWebApp.get(LOGIN);
        String session = session(response);
        // Two wrong tries still get the login page; the third reaches maxTries 3 and is
        // redirected.
        for (int i = 1; i < 3; i++) {
            response = EmbeddedWebApp.post(LOGIN, "username=admin&password=wrong", "Cookie", session);
            assertEquals(200, response.status);
        }
        response = EmbeddedWebApp.post(LOGIN, "username=admin&password=wrong", "Cookie", session);
        assertEquals(302, response.status);
        assertTrue(response.header("Location").endsWith("/maxLoginAttemptsExceeded.html"));

        // past the limit even the right password is not checked
        response = EmbeddedWebApp.post(LOGIN, "username=admin&password=secret", "Cookie", session);
        assertEquals(302, response.status);
        assertTrue(response.header("Location").endsWith("/maxLoginAttemptsExceeded.html"));
    }

    @Test
    public void blockRuleAnswers404() throws Exception {
        // A path matched by the block rule answers 404, not a redirect to the login page.
        assertEquals(404, EmbeddedWebApp.get("/secure/hidden.html").status);
        // a path no rule matches is private, as the default rule says
        assertEquals(302, EmbeddedWebApp.get("/secure/other.html").status);
    }

    /** Takes the configured password, but gives back a user object that is not Serializable. */
    public static class PlainUserAuthenticator extends ConfigAuthenticator {
        public Object authenticate(RequestContext context) throws Exception {
            // A plain Object is not Serializable; null keeps a failed login a failure.
            return super.authenticate(context) == null ? null : new Object();
        }
    }

    @Test
    public void nonSerializableUserStaysSignedIn() throws Exception {
        // a filter of its own (no rules file: all private) with that authenticator
        EmbeddedWebApp.getBaseURL();
        // Restored in the finally block so later tests in this JVM see the web app's own context
        // again.
        ServletContext webAppContext = ISCFile.servletContext;
        // Registers the authenticator under the name "plainUser" that the filter's init parameter
        // refers to.
        Config.getGlobal().put("authentication.authenticators.plainUser", PlainUserAuthenticator.class.getName());
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        // SESSIONS gives the handler sessions; without them the login could not outlast its
        // request.
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        FilterHolder filter = handler.addFilter(AuthenticationFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        filter.setInitParameter("authenticator", "plainUser");
        filter.setInitParameter("username", "admin");
        filter.setInitParameter("password", "secret");
        handler.addServlet(new ServletHolder(new HttpServlet() {
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.getWriter().print("private");
            }
        }), "/*");
        server.setHandler(handler);
        try {
            server.start();
            String url = "http://127.0.0.1:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + "/page";
            // Credentials in the query string log in on the spot; the 200 shows the request passed
            // straight through to the servlet.
            HttpURLConnection login = (HttpURLConnection)new URL(url + "?username=admin&password=secret").openConnection();
            login.setInstanceFollowRedirects(false);
            assertEquals(200, login.getResponseCode());
            // Built only so session() can read the Set-Cookie header.
            Response response = new Response();
            response.headers = login.getHeaderFields();

            // the next private request of that session is let through, not sent to the login page
            HttpURLConnection next = (HttpURLConnection)new URL(url).openConnection();
            next.setInstanceFollowRedirects(false);
            next.setRequestProperty("Cookie", session(response));
            // 200 rather than a redirect shows the non-Serializable user was kept in the session.
            assertEquals(200, next.getResponseCode());
        } finally {
            server.stop();
            ISCFile.servletContext = webAppContext;
        }
    }
}
