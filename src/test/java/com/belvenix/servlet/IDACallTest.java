/*
 * Posts RPC transactions to IDACall and decodes the answers. In the XHR form, the body is JS text
 * between two markers, parsed into one map per operation. Without isc_xhr, the body is an HTML
 * page that carries the same text in a textarea. The helpers build operations the way a client
 * writes them, so each test reads status, data, row counts and errors per operation. The last test
 * reruns PreCache's init with its static started flag cleared and its loggers at FINE, then
 * restores the flag, the levels and the handlers.
 */
package com.belvenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvenix.EmbeddedWebApp;
import com.belvenix.datasource.DSResponse;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSTranslater;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.Test;

/**
 * RPC transactions posted to IDACall, on the test DataSources coreOrders (a DMI server object)
 * and coreCities (a serverConstructor class); and PreCache's start-up load.
 */
public class IDACallTest {

    /**
     * Every XHR answer starts and ends with these markers; responses strips them before parsing.
     */
    private static final String START = "//isc_RPCResponseStart-->";
    private static final String END = "//isc_RPCResponseEnd";

    // an operation as the client writes it; properties: the criteria or values
    private static String op(String dataSource, String type, String properties) {
        // op("coreCities", "fetch", null) gives
        // {"appID":"builtinApplication","operation":"coreCities_fetch","operationConfig":{"dataSource":"coreCities","operationType":"fetch"}};
        // properties, when given, is appended after a comma.
        return "{\"appID\":\"builtinApplication\",\"operation\":\"" + dataSource + "_" + type + "\","
            + "\"operationConfig\":{\"dataSource\":\"" + dataSource + "\",\"operationType\":\"" + type + "\"}"
            + (properties == null ? "" : "," + properties) + "}";
    }

    private static String transaction(String... operations) {
        return "{\"transactionNum\":1,\"operations\":[" + String.join(",", operations) + "]}";
    }

    private static String post(String query, String transaction) throws Exception {
        // query follows isc_rpc=1 directly, so a non-empty query must start with &.
        return EmbeddedWebApp.post("/isomorphic/IDACall?isc_rpc=1" + query,
                                   "_transaction=" + URLEncoder.encode(transaction, "UTF-8"),
                                   "Content-Type", "application/x-www-form-urlencoded").text();
    }

    // the responses of an XHR answer, in transaction order
    private static List responses(String body) throws Exception {
        assertTrue(body, body.startsWith(START) && body.endsWith(END));
        // JSTranslater parses the text between the markers; whole numbers come back as Long, as
        // the row-count checks show.
        return (List)JSTranslater.instance().fromJS(body.substring(START.length(), body.length() - END.length()));
    }

    private static List call(String... operations) throws Exception {
        return responses(post("&isc_xhr=1", transaction(operations)));
    }

    private static int status(Object response) {
        // The status may arrive as any Number type, so it is read as an int.
        return ((Number)((Map)response).get("status")).intValue();
    }

    private static final String FETCH_APPLES = op("coreOrders", "fetch", "\"criteria\":{\"item\":\"apple\"}");

    @Test
    public void fetchThroughServerObjectAnswersFilteredRecordsAlsoInHTMLPage() throws Exception {
        String xhr = post("&isc_xhr=1", transaction(FETCH_APPLES));
        Map response = (Map)responses(xhr).get(0);
        assertEquals(0, status(response));
        // Only the two apple orders match the criteria, so the rows run from 0 to 2 out of 2 in
        // total.
        assertEquals("[{item=apple, quantity=3, orderId=1}, {item=apple, quantity=7, orderId=3}]",
                     response.get("data").toString());
        assertEquals(0L, response.get("startRow"));
        assertEquals(2L, response.get("endRow"));
        assertEquals(2L, response.get("totalRows"));

        String page = post("", transaction(FETCH_APPLES));
        // Without isc_xhr, the same XHR text is embedded in an HTML page inside a readonly
        // textarea.
        assertTrue(page, page.startsWith("<HTML>") && page.contains("<TEXTAREA readonly name='results'>\n" + xhr + "</TEXTAREA>"));

        // the client's callback stays inside the ONLOAD attribute, its quotes and markup escaped
        page = post("", transaction(FETCH_APPLES).replace("{\"transactionNum\"", "{\"jscallback\":\"parent.done('<b>')\",\"transactionNum\""));
        // parent.done('<b>') becomes parent.done(&#39;&lt;b&gt;&#39;) and follows results.value;
        // inside the attribute.
        assertTrue(page, page.contains("results.value;parent.done(&#39;&lt;b&gt;&#39;)'>"));
    }

    // a query parameter without "=" leaves the others readable: here the document domain
    @Test
    public void queryParameterWithoutValueKeepsTheOthers() throws Exception {
        String page = post("&isc_dd=example.com&isc_flag", transaction(FETCH_APPLES));
        assertTrue(page, page.startsWith("<HTML>\n<SCRIPT>document.domain = 'example.com';</SCRIPT>"));
    }

    @Test
    public void xmlTransactionAnswersAsJSON() throws Exception {
        String xml = "<transaction xmlns:xsi=\"http://www.w3.org/2000/10/XMLSchema-instance\" xsi:type=\"xsd:Object\">"
            + "<transactionNum xsi:type=\"xsd:long\">1</transactionNum><operations xsi:type=\"xsd:List\">"
            + "<elem xsi:type=\"xsd:Object\"><appID>builtinApplication</appID><operation>coreOrders_fetch</operation>"
            + "<operationConfig xsi:type=\"xsd:Object\"><dataSource>coreOrders</dataSource><operationType>fetch</operationType></operationConfig>"
            + "<criteria xsi:type=\"xsd:Object\"><item>apple</item></criteria></elem></operations></transaction>";
        // The typed XML form of the same transaction must give an XHR answer identical to the JSON
        // one.
        assertEquals(post("&isc_xhr=1", transaction(FETCH_APPLES)), post("&isc_xhr=1", xml));
    }

    @Test
    public void badValuesAnswerValidationErrorsPerField() throws Exception {
        // One transaction with three operations: an add with three bad values, a validate that
        // passes, and a validate failing only on quantity.
        List responses = call(op("coreOrders", "add", "\"values\":{\"orderId\":\"x\",\"quantity\":500}"),
                              op("coreOrders", "validate", "\"values\":{\"orderId\":4,\"item\":\"fig\",\"quantity\":50}"),
                              op("coreOrders", "validate", "\"values\":{\"orderId\":4,\"item\":\"fig\",\"quantity\":0}"));
        // The exact code is not pinned down, only that it lies strictly between -9 and -1, so it
        // differs from the -1 of a plain failure.
        assertTrue(DSResponse.STATUS_VALIDATION_ERROR < -1 && DSResponse.STATUS_VALIDATION_ERROR > -9);
        assertEquals(DSResponse.STATUS_VALIDATION_ERROR, status(responses.get(0)));
        // errors is a list whose first map is keyed by field name, each entry holding an
        // errorMessage.
        Map errors = (Map)((List)((Map)responses.get(0)).get("errors")).get(0);
        assertEquals("{errorMessage=Must be a whole number.}", errors.get("orderId").toString());
        assertEquals("{errorMessage=Field is required}", errors.get("item").toString());
        // 500 breaks the coreQuantity range of 1 to 100, and the missing item fails its required
        // check.
        assertEquals("{errorMessage=Must be no more than 100.}", errors.get("quantity").toString());

        assertEquals(0, status(responses.get(1)));
        assertEquals(DSResponse.STATUS_VALIDATION_ERROR, status(responses.get(2)));
        // A quantity of 0 breaks only the minimum of 1, so quantity is the only field reported.
        assertEquals("[quantity]", ((Map)((List)((Map)responses.get(2)).get("errors")).get(0)).keySet().toString());
    }

    @Test
    public void loadSchemaAnswersClientSafeDefinition() throws Exception {
        // a validation first builds the local type, which its definition then caches
        List responses = call(op("coreOrders", "validate", "\"values\":{\"quantity\":0}"),
                              op("coreOrders", "loadSchema", null));
        // The second response's data is a list whose first entry carries dsName and the definition
        // as JS text in dsData.
        Map result = (Map)((List)((Map)responses.get(1)).get("data")).get(0);
        assertEquals("coreOrders", result.get("dsName"));
        String dsData = (String)result.get("dsData");
        // The definition sent to the client must not mention the server object, its DMI class, or
        // any name containing a double underscore.
        assertFalse(dsData, dsData.contains("serverObject") || dsData.contains("CoreOrdersDMI") || dsData.contains("__"));
        Map definition = (Map)JSTranslater.instance().fromJS(dsData);
        assertEquals("coreOrders", definition.get("ID"));
        assertEquals(3, ((List)definition.get("fields")).size());
        // A TreeMap sorts the keys so the comparison does not depend on map order; coreQuantity
        // inherits from integer and carries a 1 to 100 range.
        assertEquals("{ID=coreQuantity, inheritsFrom=integer, validators=[{max=100.0, min=1.0, type=integerRange}]}",
                     new TreeMap((Map)((Map)definition.get("types")).get("coreQuantity")).toString());
    }

    @Test
    public void serverConstructorClassAnswersItsRecords() throws Exception {
        Map response = (Map)call(op("coreCities", "fetch", "\"criteria\":{}")).get(0);
        assertEquals(0, status(response));
        assertEquals("[{city=Lyon}, {city=Turin}]", response.get("data").toString());
    }

    @Test
    public void failuresAnswerPerOperationAndEmptyTransactionAsksResubmit() throws Exception {
        // Operations fail independently: the add with item fail fails, the fetch still succeeds,
        // and the bare data map, which names no DataSource or DMI, is refused with -1.
        List responses = call(op("coreOrders", "add", "\"values\":{\"orderId\":9,\"item\":\"fail\"}"),
                              op("coreCities", "fetch", null),
                              "{\"data\":{\"a\":1}}");
        assertEquals(DSResponse.STATUS_FAILURE, status(responses.get(0)));
        assertEquals("no orders for fail", ((Map)responses.get(0)).get("data"));
        assertEquals(0, status(responses.get(1)));
        assertEquals(2, ((List)((Map)responses.get(1)).get("data")).size());
        assertEquals(-1, status(responses.get(2)));
        assertTrue(((String)((Map)responses.get(2)).get("data")).startsWith("Received non-DMI RPCRequest in IDACall"));

        // An empty body gets a page asking the client's RPCManager to retry the operation.
        assertEquals("<HTML><BODY><SCRIPT>parent.isc.RPCManager.retryOperation(window.name);</SCRIPT></BODY></HTML>",
                     post("&isc_xhr=1", ""));
    }

    @Test
    public void preCacheLogsAndLoadsShippedSchemas() throws Exception {
        // The returned URL is unused; the call brings up the embedded app so that
        // ISCFile.servletContext can be read next.
        EmbeddedWebApp.getBaseURL();
        final ServletContext context = ISCFile.servletContext;
        final List lines = new ArrayList();
        Handler handler = new Handler() {
            public void publish(LogRecord record) { lines.add(record.getMessage()); }
            public void flush() {}
            public void close() {}
        };
        Logger preCacheLog = Logger.getLogger(PreCache.class.getName());
        Logger repoLog = Logger.getLogger("com.belvenix.datasource.DSRepoRegistry");
        Level preCacheLevel = preCacheLog.getLevel(), repoLevel = repoLog.getLevel();
        // The static started flag is read by reflection, cleared before init and put back in
        // finally, so the app's flag ends up as it was.
        Field started = PreCache.class.getDeclaredField("started");
        started.setAccessible(true);
        Object wasStarted = started.get(null);
        try {
            // At FINE, the loading messages reach the handler, which records only each message's
            // text.
            preCacheLog.setLevel(Level.FINE);
            repoLog.setLevel(Level.FINE);
            preCacheLog.addHandler(handler);
            repoLog.addHandler(handler);
            started.set(null, false);
            // A minimal ServletConfig that supplies the running app's context and no init
            // parameters.
            new PreCache().init(new ServletConfig() {
                public String getServletName() { return "PreCache"; }
                public ServletContext getServletContext() { return context; }
                public String getInitParameter(String name) { return null; }
                public Enumeration getInitParameterNames() { return Collections.emptyEnumeration(); }
            });
        } finally {
            started.set(null, wasStarted);
            preCacheLog.removeHandler(handler);
            repoLog.removeHandler(handler);
            preCacheLog.setLevel(preCacheLevel);
            repoLog.setLevel(repoLevel);
        }
        String log = String.join("\n", lines);
        // The loading message comes first and the completion message last, with the four schema
        // loads logged in between.
        assertTrue(log, lines.get(0).equals("Isomorphic PreCache servlet loading"));
        assertTrue(log, ((String)lines.get(lines.size() - 1)).startsWith("Isomorphic PreCache complete ("));
        for (String schema : new String[] {"DataSource", "DataSourceField", "Validator", "ValueMap"}) {
            assertTrue(log, log.contains("Loading DataSource '" + schema + "' from "));
        }
        // the names that are no shipped DataSource do not stop the ones after them
        assertTrue(log, log.contains("Preloading DataSource: isomorphicXML"));
        assertFalse(log, log.contains("Problem during PreCache"));
    }
}
