/*
 * Checks that each requirement Map is checked by calling the subclass method whose name is the
 * requirement's "type", here isUser, and that the global authorization.enabled switch decides
 * whether requirements are checked at all.
 */
package com.belvenix.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvenix.base.Base;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** Job 5: requirements are dispatched by type to methods of a subclass. */
public class DefaultUserTypeAuthorizerTest {

    /** Knows one requirement type: the user named in the requirement's "name". */
    public static class NameAuthorizer extends DefaultUserTypeAuthorizer {
        /**
         * Passes only when userData equals the requirement's "name": with userData "alice" and
         * name "bob" it answers FALSE. A requirement without "name" would throw a
         * NullPointerException at this call.
         */
        public Boolean isUser(RequestContext context, Object userData, Map requirement) {
            return Boolean.valueOf(requirement.get("name").equals(userData));
        }
    }

    /**
     * Turns the switch back off after each test, because Base.config is static and the test below
     * turns it on.
     */
    @After
    public void restore() {
        Base.config.put("authorization.enabled", "false");
    }

    @Test
    public void dispatchesRequirementsByType() throws Exception {
        NameAuthorizer authorizer = new NameAuthorizer();
        RequestContext context = new RequestContext();
        List bob = Collections.singletonList(DataTools.buildMap("type", "isUser", "name", "bob"));

        // The switch is still off here, so alice passes a requirement that names only bob.
        assertTrue("authorization off allows everything", authorizer.authorize(context, "alice", bob));

        Base.config.put("authorization.enabled", "true");
        assertTrue(authorizer.authorize(context, "bob", bob));
        assertFalse(authorizer.authorize(context, "alice", bob));
        try {
            // NameAuthorizer has no isAdmin method, so the call throws an exception naming that
            // type instead of answering false.
            authorizer.authorize(context, "bob", Collections.singletonList(DataTools.buildMap("type", "isAdmin")));
            fail("an unknown requirement type must fail");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Can't invoke authorization method: isAdmin"));
        }
    }
}
