/*
 * Posts hand-built JSON operations to IDACall of the embedded web app and checks that the response
 * text contains expected fragments. idaCall wraps one operation in a transaction, and execute
 * builds that operation from a DataSource, type, operationId and one payload property. fetch
 * always sends criteria item=pen, and the expected items echo that value. The tests cover how the
 * method is chosen, how arguments are injected, how return values are handled, Spring lookup and
 * inline scripts.
 */
package com.belvenix.datasource;

import static org.junit.Assert.assertTrue;

import com.belvenix.EmbeddedWebApp;
import com.belvenix.io.ISCFile;

import java.net.URLEncoder;

import javax.servlet.ServletContext;

import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * DataSource DMI through IDACall: server objects and methods, their arguments and return values,
 * and inline scripts (dmiOrders, dmiScripts and dmiSpring in src/test/webapp/shared/ds).
 */
public class DmiOrdersTest {

    /** Sends one operation (a JSON object) to IDACall and answers the response text. */
    public static String idaCall(String operation) throws Exception {
        // The transaction always has number 1 and exactly one operation. It is sent form-encoded
        // as the _transaction parameter.
        String transaction = "{\"transactionNum\":1,\"operations\":[" + operation + "]}";
        return EmbeddedWebApp.post("/isomorphic/IDACall?isc_rpc=1&isc_xhr=1",
                                   "_transaction=" + URLEncoder.encode(transaction, "UTF-8"),
                                   "Content-Type", "application/x-www-form-urlencoded").text();
    }

    /** Runs the DataSource's operation (its automatic one when operationId is null). */
    private static String execute(String ds, String type, String operationId, String key, String data)
        throws Exception
    {
        // With a null operationId, the operation name becomes the automatic one, for example
        // "dmiOrders_fetch" for dmiOrders and fetch.
        return idaCall("{\"appID\":\"builtinApplication\",\"operation\":\""
                       + (operationId == null ? ds + "_" + type : operationId)
                       + "\",\"operationConfig\":{\"dataSource\":\"" + ds + "\",\"operationType\":\""
                       + type + "\"},\"" + key + "\":" + data + "}");
    }

    private static String fetch(String ds, String operationId) throws Exception {
        return execute(ds, "fetch", operationId, "criteria", "{\"item\":\"pen\"}");
    }

    private static void assertHas(String response, String... parts) {
        for (int i = 0; i < parts.length; i++) {
            // The whole response is the failure message, so a missing fragment shows what the
            // server actually sent.
            assertTrue(response, response.contains(parts[i]));
        }
    }

    @Test
    public void methodIsChosenAsTheBindingsSay() throws Exception {
        // Status 0 is success. The operationId methodName_fetchAll routes the fetch to fetchAll.
        assertHas(fetch("dmiOrders", "methodName_fetchAll"), "\"status\":0", "\"item\":\"fetchAll\"");
        assertHas(fetch("dmiOrders", "named"), "\"item\":\"fetchNamed\"");
        // the operationBinding's serverObject.methodName wins over its serverMethod
        assertHas(fetch("dmiOrders", "own"), "\"item\":\"fetchOwn\"");
        // the DataSource's serverObject serves CRUD operations only
        assertHas(execute("dmiOrders", "custom", "customCrudOnly", "values", "{}"),
                  "\"status\":-1", "Operation type 'custom' not supported by this DataSource (dmiOrders)");
    }

    @Test
    public void parametersComeByTypeOrAsVelocityExpressions() throws Exception {
        // The expected text traces fetchTyped: pen from the criteria, then session, same
        // RPCManager, DataSource name, response, operationId, same request in the context, and
        // servlet context.
        assertHas(fetch("dmiOrders", "typed"), "\"item\":\"pen true true dmiOrders true typed true true\"");
        assertHas(fetch("dmiOrders", "bean"), "\"item\":\"bean pen\"");
        assertHas(fetch("dmiOrders", "velocity"), "\"item\":\"pen velocity\"");
    }

    @Test
    public void returnValuesBecomeTheResponse() throws Exception {
        assertHas(fetch("dmiOrders", "response"), "\"status\":-1", "\"data\":\"refused by fetchResponse\"");
        // The automatic fetch runs DmiOrders.fetch, which answers a List, so data is a JSON array.
        assertHas(fetch("dmiOrders", null), "\"data\":[{");
        // DMI.dropExtraFields, then the DataSource, the serverObject and the operationBinding
        assertHas(fetch("dmiOrders", "methodName_fetchAll"), "\"data\":{\"item\":\"fetchAll\",\"id\":1}");
        // keepExtra and dropExtra differ only in whether "extra" survives, which shows that the
        // operationBinding's setting decides.
        assertHas(fetch("dmiOrders", "keepExtra"), "\"extra\":\"x\"");
        assertHas(fetch("dmiOrders", "dropExtra"), "\"data\":{\"item\":\"fetchAll\",\"id\":1}");
        // a custom operation keeps them unless its binding says otherwise
        assertHas(execute("dmiOrders", "custom", "customAll", "values", "{}"), "\"extra\":\"x\"");
    }

    @Test
    public void newServerObjectIsBuiltWithTheRequest() throws Exception {
        // For the automatic fetch, DmiOrders is constructed with the transaction's RPCManager and
        // this request.
        assertHas(fetch("dmiOrders", null), "\"item\":\"fetch, built with true\"");
    }

    @Test
    public void springServerObjectAndBeanFactoryComeFromTheWebApplicationContext() throws Exception {
        // Until a root WebApplicationContext is published, the Spring-backed DataSource fails with
        // status -1.
        assertHas(fetch("dmiSpring", null), "\"status\":-1", "No WebApplicationContext found");
        EmbeddedWebApp.getBaseURL();
        ServletContext servletContext = ISCFile.servletContext;
        GenericWebApplicationContext spring = new GenericWebApplicationContext(servletContext);
        // The bean comes from the no-argument constructor, so fetch later reports "built with
        // false".
        spring.registerBean("dmiSpringOrders", DmiOrders.class, () -> new DmiOrders());
        spring.refresh();
        // Published under the root attribute, where the lookup finds it. The finally block removes
        // it, so later tests again see no context.
        servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, spring);
        try {
            assertHas(fetch("dmiSpring", null), "\"item\":\"fetch, built with false\"");
            assertHas(fetch("dmiSpring", "dmiSpringScript"), "\"item\":\"fetchOwn\"");
        } finally {
            servletContext.removeAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
            spring.close();
        }
    }

    @Test
    public void inlineScriptsAnswerWithTheirBindings() throws Exception {
        // The inline script answers the criteria's item, the operation type and the DataSource
        // name.
        assertHas(fetch("dmiScripts", null), "\"item\":\"pen fetch dmiScripts\"");
        assertHas(fetch("dmiScripts", "defaultLanguage"), "\"item\":\"pen true true\"");
        assertHas(fetch("dmiScripts", "java"), "\"item\":\"java pen\"");
        // Sends oldValues along with values, so the script can report the old item as "ink was
        // pen".
        assertHas(idaCall("{\"appID\":\"builtinApplication\",\"operation\":\"jsValues\",\"operationConfig\":"
                          + "{\"dataSource\":\"dmiScripts\",\"operationType\":\"update\"},"
                          + "\"criteria\":{\"id\":5},\"values\":{\"id\":5,\"item\":\"ink\"},\"oldValues\":{\"id\":5,\"item\":\"pen\"}}"),
                  "\"item\":\"ink was pen\"");
    }

    /**
     * The nested operation calls DmiOrders.fetchNested with item=fail. The error therefore names
     * dmiScripts and fetch with a null operationId. The \\n is an escaped newline inside the JSON
     * text.
     */
    @Test
    public void scriptErrorNamesDataSourceOperationAndLine() throws Exception {
        // a request made on the server has no operationId
        assertHas(execute("dmiOrders", "fetch", "nested", "criteria", "{\"item\":\"fail\"}"), "\"status\":-1",
                  "Error in DataSource dmiScripts: fetch/null:\\nscript, line 1 (line 17 of the source)");
    }
}
