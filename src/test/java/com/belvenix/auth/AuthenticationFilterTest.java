package com.belvenix.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvenix.EmbeddedWebApp;
import com.belvenix.EmbeddedWebApp.Response;

import java.util.Iterator;
import java.util.List;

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
        return values == null ? "" : values.toString();
    }

    /** The Cookie header that carries the session the response started. */
    private static String session(Response response) {
        for (Iterator i = ((List)response.headers.get("Set-Cookie")).iterator(); i.hasNext();) {
            String cookie = (String)i.next();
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
        String session = session(response);

        response = EmbeddedWebApp.get(LOGIN, "Cookie", session);
        assertEquals(200, response.status);
        assertTrue(response.text().contains("name=\"password\""));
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
        assertEquals(404, EmbeddedWebApp.get("/secure/hidden.html").status);
        // a path no rule matches is private, as the default rule says
        assertEquals(302, EmbeddedWebApp.get("/secure/other.html").status);
    }
}
