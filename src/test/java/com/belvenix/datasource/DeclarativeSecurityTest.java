/*
 * Checks declarative security on secOrders operations sent over IDACall. Records are placed
 * straight into the static SecOrdersDMI.records map, keyed by the id as a String. login() takes a
 * session cookie from the login page and posts the form; call() sends one transaction either
 * anonymously or with that cookie; statuses() reduces the answer to its operation statuses in
 * order. roles() builds a custom operation carrying a roles value, which is put ahead of the
 * operation under test in the same transaction. Config flags changed by a test are set back in
 * finally blocks.
 */
package com.belvenix.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvenix.EmbeddedWebApp;
import com.belvenix.EmbeddedWebApp.Response;
import com.belvenix.base.Config;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Declarative security on the operations of the test DataSource secOrders (records in memory,
 * SecOrdersDMI), sent through IDACall: anonymously to /isomorphic/IDACall, or after a form login
 * as admin/secret to /secure/IDACall, behind AuthenticationFilter.
 */
public class DeclarativeSecurityTest {

    private static final String LOGIN = "/isomorphic/login/iscAuth/login.html";

    /**
     * This is the global Config, so every flag a test sets stays in force for later tests unless
     * it is reset.
     */
    private static Config config = Config.getGlobal();

    /** Logs in through the login form; returns the Cookie header of the signed-in session. */
    private static String login() throws Exception {
        // The GET comes first so the server opens a session and sets JSESSIONID, which the form
        // post must carry.
        Response response = EmbeddedWebApp.get(LOGIN);
        String session = null;
        for (Iterator i = ((List)response.headers.get("Set-Cookie")).iterator(); i.hasNext();) {
            String cookie = (String)i.next();
            // Only the name=value part before the first ';' is kept. If several JSESSIONID cookies
            // arrive, the last one wins.
            if (cookie.startsWith("JSESSIONID=")) session = cookie.substring(0, cookie.indexOf(';'));
        }
        // A 302 redirect is what a successful form login answers.
        assertEquals(302, EmbeddedWebApp.post(LOGIN, "username=admin&password=secret", "Cookie", session).status);
        return session;
    }

    /** Sends the operations as one transaction, anonymously when session is null; the answer. */
    private static String call(String session, String... operations) throws Exception {
        // The operations are joined by commas, so several run in one transaction and answer in the
        // same order.
        String transaction = "{\"transactionNum\":1,\"operations\":[" + String.join(",", operations) + "]}";
        String body = "_transaction=" + URLEncoder.encode(transaction, "UTF-8");
        Response response = session == null
            ? EmbeddedWebApp.post("/isomorphic/IDACall?isc_rpc=1&isc_xhr=1", body)
            : EmbeddedWebApp.post("/secure/IDACall?isc_rpc=1&isc_xhr=1", body, "Cookie", session);
        // The HTTP status is 200 even when an operation is refused; refusals show only in each
        // operation's status.
        assertEquals(200, response.status);
        return response.text();
    }

    /** The statuses of the answered operations, e.g. "0,-1". */
    private static String statuses(String answer) {
        StringBuffer result = new StringBuffer();
        // This matches each status, including negative ones. An answer holding 0 then -1 gives
        // "0,-1".
        for (Matcher m = Pattern.compile("\"status\":(-?\\d+)").matcher(answer); m.find();) {
            result.append(result.length() > 0 ? "," : "").append(m.group(1));
        }
        return result.toString();
    }

    private static String op(String operationId, String type, String criteria, String values) {
        return "{\"appID\":\"builtinApplication\",\"operation\":\"" + operationId + "\",\"operationConfig\":"
            + "{\"dataSource\":\"secOrders\",\"operationType\":\"" + type + "\"},"
            + "\"criteria\":" + criteria + ",\"values\":" + values + "}";
    }

    private static String roles(String roles) {
        return op("secOrders_custom", "custom", "{}", "{\"roles\":\"" + roles + "\"}");
    }

    /**
     * The key is the id as a String, for example "31", which is how the tests look records up
     * afterwards.
     */
    private static Map store(int id, String owner) {
        Map record = new HashMap(Map.of("id", id, "item", "kept", "owner", owner));
        SecOrdersDMI.records.put(String.valueOf(id), record);
        return record;
    }

    @Test
    public void requiresAuthenticationRefusesNoUserAndLetsTheSignedInOneThrough() throws Exception {
        String fetch = op("secOrders_fetch", "fetch", "{}", "{}");
        String answer = call(null, fetch);
        // An anonymous fetch is refused with status -1 and a message naming the operationId.
        assertEquals("-1", statuses(answer));
        assertTrue(answer, answer.contains("operationId 'secOrders_fetch'.  No authenticated user"));
        assertEquals("0", statuses(call(login(), fetch)));
        // the binding's own setting goes before the DataSource's
        assertEquals("0", statuses(call(null, op("publicFetch", "fetch", "{}", "{}"))));
    }

    @Test
    public void requiresRoleAndRequiresRefuseOrAllow() throws Exception {
        String session = login();
        String managers = op("managerFetch", "fetch", "{}", "{}");
        String answer = call(session, managers);
        assertTrue(answer, answer.contains("requires role(s) 'manager, auditor'. User 'admin'"));
        // By default one of the required roles is enough, so auditor alone lets managerFetch
        // through.
        assertEquals("0,0", statuses(call(session, roles("auditor"), managers)));
        config.put("authentication.requireAllRoles", "true");
        try {
            // With requireAllRoles set, auditor alone is refused, both roles pass, and the
            // superuser role boss passes without either of them.
            assertEquals("0,-1", statuses(call(session, roles("auditor"), managers)));
            assertEquals("0,0", statuses(call(session, roles("manager, auditor"), managers)));
            config.put("authentication.superuserRole", "boss");
            assertEquals("0,0", statuses(call(session, roles("boss"), managers)));
        } finally {
            config.put("authentication.requireAllRoles", "false");
            // Both flags go back to their defaults; an empty superuserRole leaves no superuser
            // configured.
            config.put("authentication.superuserRole", "");
        }
        // requires="$userId == 'admin'"
        String admins = op("adminFetch", "fetch", "{}", "{}");
        // The quotes around requires appear escaped because the message sits inside the JSON
        // answer.
        assertTrue(call(null, admins).contains("Failed the \\\"requires\\\" check."));
        assertEquals("0", statuses(call(session, admins)));
    }

    @Test
    public void creatorOverridesLetsAUserWithoutTheRoleReachOnlyOwnRecords() throws Exception {
        // Record 31 belongs to bob and record 32 to admin, so only 32 is reachable by the
        // signed-in admin through creator rules.
        Map others = store(31, "bob");
        store(32, "admin");
        String session = login();
        String answer = call(session, op("mineFetch", "fetch", "{}", "{}"));
        assertTrue(answer, answer.contains("\"id\":32") && !answer.contains("\"id\":31"));

        // Both updates run in one transaction, but only the record that admin owns is changed.
        call(session, op("secOrders_update", "update", "{\"id\":31}", "{\"id\":31,\"item\":\"changed\"}"),
                      op("secOrders_update", "update", "{\"id\":32}", "{\"id\":32,\"item\":\"changed\"}"));
        assertEquals("kept", others.get("item"));
        assertEquals("changed", ((Map)SecOrdersDMI.records.get("32")).get("item"));

        call(session, op("secOrders_remove", "remove", "{\"id\":31}", "{}"),
                      op("secOrders_remove", "remove", "{\"id\":32}", "{}"));
        assertFalse(SecOrdersDMI.records.containsKey("32"));
        // Record 31 survived the remove, and removing it here cleans up the shared map.
        assertTrue(SecOrdersDMI.records.remove("31") != null);
    }

    @Test
    public void fieldLevelSecurityDropsFieldsTheUserMayNotViewOrEdit() throws Exception {
        Map record = store(41, "admin");
        record.putAll(Map.of("code", "c7", "supplier", "acme", "cost", 7));
        String session = login();
        // The flag is set only inside try and turned off in finally, together with removing record
        // 41.
        config.put("security.fieldLevelSecurityEnabled", "true");
        try {
            // the criterion on cost (viewRequiresRole) is dropped, so record 41 matches
            String answer = call(session, op("secOrders_fetch", "fetch", "{\"id\":41,\"cost\":9}", "{}"));
            // The supplier is visible, while cost and code are left out of the answer.
            assertTrue(answer, answer.contains("acme") && !answer.contains("\"cost\"") && !answer.contains("c7"));
            // An anonymous caller on publicFetch does not see the supplier.
            assertFalse(call(null, op("publicFetch", "fetch", "{\"id\":41}", "{}")).contains("acme"));
            // signed in by the application, without roles: the field that needs a role stays out
            answer = call(null, op("signIn", "custom", "{}", "{}"), op("publicFetch", "fetch", "{\"id\":41}", "{}"));
            assertTrue(answer, answer.contains("acme") && !answer.contains("\"cost\""));

            // discount needs the manager role to edit, stock to update
            call(session, op("secOrders_add", "add", "{}", "{\"id\":42,\"discount\":5,\"stock\":3}"));
            // The update succeeds with status 0, while the fields the user may not change are
            // dropped silently.
            assertEquals("0", statuses(call(session, op("secOrders_update", "update", "{\"id\":42}",
                                                        "{\"id\":42,\"item\":\"cup\",\"discount\":6,\"stock\":8}"))));
            Map added = (Map)SecOrdersDMI.records.remove("42");
            assertEquals("cup", added.get("item"));
            // stock stays at the 3 it was added with rather than the 8 sent, and discount was
            // never stored.
            assertEquals(3, ((Number)added.get("stock")).intValue());
            assertFalse(added.containsKey("discount"));

            // an editRequires that gives no boolean leaves the field not editable
            DataSource notes = DataSource.fromConfig(new HashMap(Map.of("ID", "secNotes", "fields",
                new ArrayList(List.of(new HashMap(Map.of("name", "note", "editRequires", "'maybe'")))))), null);
            DeclarativeSecurity.annotateDataSourceFields(notes, null);
            // After fromConfig, the config's fields are read as a map keyed by field name, even
            // though they were given as a list.
            assertEquals(false, ((Map)((Map)notes.getConfig().get("fields")).get("note")).get("canEdit"));
        } finally {
            config.put("security.fieldLevelSecurityEnabled", "false");
            SecOrdersDMI.records.remove("41");
        }
    }

    @Test
    public void creatorModifierHashedAndUnsavedFieldsOnAddAndUpdate() throws Exception {
        String session = login();
        // The values try to set owner to bob and include a note field and a plain pin.
        call(session, op("secOrders_add", "add", "{}",
                         "{\"id\":51,\"owner\":\"bob\",\"pin\":\"1234\",\"note\":\"not kept\"}"));
        Map record = (Map)SecOrdersDMI.records.get("51");
        // The owner and editor are both set to the signed-in user, whatever the values said.
        assertEquals("admin", record.get("owner"));
        assertEquals("admin", record.get("editor"));
        assertTrue(record.get("created") instanceof Date && record.get("edited") instanceof Date);
        // The pin is stored in hashed form rather than as "1234", and note is not saved at all.
        assertEquals("81dc9bdb52d04dc20036dbd8313ed055", record.get("pin"));
        assertFalse(record.containsKey("note"));

        // The stored editor is changed directly, so the update must set it back to admin while
        // owner stays admin despite the owner bob in the values.
        record.put("editor", "bob");
        call(session, op("secOrders_update", "update", "{\"id\":51}", "{\"id\":51,\"owner\":\"bob\"}"));
        assertEquals("admin", record.get("owner"));
        assertEquals("admin", record.get("editor"));
        // This cleans up, because the shared map outlives the test.
        SecOrdersDMI.records.remove("51");
    }
}
