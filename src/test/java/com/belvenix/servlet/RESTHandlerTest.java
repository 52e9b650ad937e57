/*
 * Drives the RESTHandler servlet of the embedded web app over HTTP against the restItems
 * DataSource. It checks fetch, add and update in JSON and in XML, queued transactions, a
 * value-less criterion, validation errors and a non-ASCII body. The private helpers build the URLs
 * and request bodies. Records added by one test stay in the shared store for the tests that
 * follow, so each test uses names with its own prefix (j1-, j2-, ...) and queries by name, which
 * keeps the assertions independent of test order.
 */
package com.belvenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvenix.EmbeddedWebApp;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** RESTHandler over the test DataSource restItems (src/test/webapp/shared/ds). */
public class RESTHandlerTest {

    /**
     * The servlet answers every request at this one path; the data source and operation come from
     * the query string or from the body.
     */
    private static final String URL = "/isomorphic/RESTHandler";
    /**
     * START and END enclose a JSON answer when the request lacks isc_xhr=1; the first test strips
     * them to compare with the bare answer.
     */
    private static final String START = "<SCRIPT>//'\"]]>>isc_JSONResponseStart>>";
    private static final String END = "//isc_JSONResponseEnd";

    /**
     * With isc_xhr=1 the JSON comes back without the START/END wrapper, so callers can search it
     * directly.
     */
    private static String postJSON(String body) throws Exception {
        return EmbeddedWebApp.post(URL + "?isc_dataFormat=json&isc_xhr=1", body, "Content-Type", "application/json").text();
    }

    /**
     * No query parameters: the text/xml body alone selects the operation, and the answer is XML.
     */
    private static String postXML(String body) throws Exception {
        return EmbeddedWebApp.post(URL, body, "Content-Type", "text/xml").text();
    }

    /**
     * Answers the raw add response; callers pass names no other test uses, because records persist
     * between tests.
     */
    private static String add(String data) throws Exception {
        return postJSON("{\"dataSource\":\"restItems\",\"operationType\":\"add\",\"data\":" + data + "}");
    }

    /**
     * The data is inserted unescaped, so it must already be element markup such as <name>x</name>.
     */
    private static String xmlRequest(String operationType, String data) {
        return "<request><dataSource>restItems</dataSource><operationType>" + operationType
            + "</operationType><data>" + data + "</data></request>";
    }

    @Test
    public void fetchAnswersJSONWithTheCriteriaAndTextMatchStyle() throws Exception {
        add("{\"name\":\"j1-pear\"}");
        add("{\"name\":\"j1-plum\"}");

        // startsWith with name=j1-pe matches j1-pear but not j1-plum, so exactly one row comes
        // back.
        String query = "?_dataSource=restItems&_operationType=fetch&_textMatchStyle=startsWith&isc_dataFormat=json&name=j1-pe";
        String wrapped = EmbeddedWebApp.get(URL + query).text();
        assertTrue(wrapped, wrapped.startsWith(START + "{\"response\":{") && wrapped.endsWith(END));
        // One row from 0 gives startRow 0, endRow 1 and totalRows 1.
        assertTrue(wrapped, wrapped.contains("\"status\":0,\"data\":[{\"name\":\"j1-pear\",\"id\":")
                   && wrapped.contains("\"startRow\":0,\"endRow\":1,\"totalRows\":1"));
        assertFalse(wrapped, wrapped.contains("j1-plum"));

        // The same query with isc_xhr=1 answers exactly the inner text, so the wrapper is the only
        // difference.
        assertEquals(wrapped.substring(START.length(), wrapped.length() - END.length()),
                     EmbeddedWebApp.get(URL + query + "&isc_xhr=1").text());
    }

    @Test
    public void fetchAnswersXMLByDefault() throws Exception {
        add("{\"name\":\"j2-fig\",\"qty\":4}");

        // The request has no isc_dataFormat, so the answer falls back to XML.
        EmbeddedWebApp.Response response = EmbeddedWebApp.get(URL + "?_dataSource=restItems&_operationType=fetch&name=j2-fig");
        assertTrue(response.header("Content-Type").startsWith("text/xml"));
        String xml = response.text();
        assertTrue(xml, xml.startsWith("<?xml version=\"1.0\"?>\n<response>\n<status>0</status>"));
        assertTrue(xml, xml.contains("<totalRows>1</totalRows>\n<data>\n<record>"));
        assertTrue(xml, xml.contains("<name>j2-fig</name>") && xml.contains("<qty>4</qty>"));
        assertTrue(xml, xml.endsWith("</record>\n</data>\n</response>\n"));
    }

    @Test
    public void addsInJSONAndXMLThenUpdatesByPrimaryKeyOnly() throws Exception {
        String added = add("{\"name\":\"j3-apple\",\"qty\":1}");
        // Captures the generated id of the JSON add for the later update by key.
        Matcher id = Pattern.compile("\"id\":(\\d+)").matcher(added);
        assertTrue(added, added.contains("\"status\":0") && id.find());
        // A second j3-apple with qty 2, added through XML, shows later that the update changed
        // only the keyed record.
        String xml = postXML(xmlRequest("add", "<name>j3-apple</name><qty>2</qty>"));
        assertTrue(xml, xml.contains("<status>0</status>") && xml.contains("<name>j3-apple</name>"));

        // The update carries only id and qty, yet the answer holds the full stored record, name
        // included.
        String updated = postJSON("{\"dataSource\":\"restItems\",\"operationType\":\"update\",\"data\":{\"id\":"
                                  + id.group(1) + ",\"qty\":9}}");
        assertTrue(updated, updated.contains("\"status\":0") && updated.contains("\"totalRows\":1")
                   && updated.contains("\"qty\":9,\"name\":\"j3-apple\",\"id\":" + id.group(1) + "}"));

        // Without the primary key the update answers status -9; the fetch below confirms that
        // neither record took qty 5.
        String withoutKey = postJSON("{\"dataSource\":\"restItems\",\"operationType\":\"update\",\"data\":{\"name\":\"j3-apple\",\"qty\":5}}");
        assertTrue(withoutKey, withoutKey.contains("\"status\":-9"));
        String stored = EmbeddedWebApp.get(URL + "?_dataSource=restItems&_operationType=fetch&isc_dataFormat=json&isc_xhr=1&name=j3-apple").text();
        // Both j3-apple records are found: the keyed one at 9 and the XML one still at 2.
        assertTrue(stored, stored.contains("\"qty\":9") && stored.contains("\"qty\":2") && !stored.contains("\"qty\":5"));
    }

    @Test
    public void queueAnswersOneResponsePerRequestInOrder() throws Exception {
        // An add followed by a fetch in one post; the answer is a JSON array holding one response
        // per operation, in the same order.
        String json = postJSON("{\"transaction\":{\"operations\":["
            + "{\"dataSource\":\"restItems\",\"operationType\":\"add\",\"data\":{\"name\":\"j4-kiwi\"}},"
            + "{\"dataSource\":\"restItems\",\"operationType\":\"fetch\",\"data\":{\"name\":\"j4-kiwi\"}}]}}");
        // [^\]]* keeps each prefix inside its own response object; the fetch must already see the
        // record the add just stored.
        assertTrue(json, json.matches("\\[\\{\"response\":\\{[^\\]]*\"operationType\":\"add\",\"status\":0,.*\\}\\},"
                                      + "\\{\"response\":\\{[^\\]]*\"operationType\":\"fetch\",\"status\":0,\"data\":\\[\\{\"name\":\"j4-kiwi\".*\\}\\}\\]"));

        // j4-none is never added, so the second response shows that an empty fetch still answers
        // status 0 with totalRows 0.
        String xml = postXML("<transaction><operations>" + xmlRequest("add", "<name>j4-lime</name>")
                             + xmlRequest("fetch", "<name>j4-none</name>") + "</operations></transaction>");
        assertTrue(xml, xml.matches("(?s)<\\?xml version=\"1.0\"\\?>\n<responses>\n<response>\n<status>0</status>.*"
                                    + "<name>j4-lime</name>.*</response>\n<response>\n<status>0</status>.*"
                                    + "<totalRows>0</totalRows>.*</response>\n</responses>\n?"));
    }

    @Test
    public void criterionWithoutValueOnADateField() throws Exception {
        // The isNull criterion on due has no value, and the fetch must still succeed with status
        // 0.
        String json = postJSON("{\"dataSource\":\"restItems\",\"operationType\":\"fetch\",\"data\":{\"_constructor\":"
                               + "\"AdvancedCriteria\",\"operator\":\"and\",\"criteria\":[{\"fieldName\":\"due\",\"operator\":\"isNull\"}]}}");
        assertTrue(json, json.contains("\"status\":0"));
    }

    @Test
    public void nonASCIIBodyIsStoredAndAnsweredUnchanged() throws Exception {
        // with this prefix a two-byte character falls across the body's first 100 bytes
        String name = "Zoë Ångström Zoë Ångström Zoë Ångström";
        // The name goes into the JSON body unescaped, so the characters travel as multibyte UTF-8,
        // and the answer must echo them unchanged.
        String added = postJSON("{\"dataSource\":\"restItems\",\"operationType\":\"add\",\"data\":{\"name\": \"" + name + "\"}}");
        assertTrue(added, added.contains("\"name\":\"" + name + "\""));

        // The name is URL-encoded as UTF-8 for the query string, and exactly one stored record
        // must match it.
        String fetched = EmbeddedWebApp.get(URL + "?_dataSource=restItems&_operationType=fetch&isc_dataFormat=json&isc_xhr=1&name="
                                            + URLEncoder.encode(name, "UTF-8")).text();
        assertTrue(fetched, fetched.contains("\"totalRows\":1") && fetched.contains("\"name\":\"" + name + "\""));
    }

    @Test
    public void validationFailureAnswersTheFieldErrorsInXML() throws Exception {
        // qty 500 exceeds the field's limit, so the add fails validation with status -4.
        String xml = postXML(xmlRequest("add", "<name>j6-melon</name><qty>500</qty>"));
        assertTrue(xml, xml.contains("<response>\n<status>-4</status>"));
        // Errors are keyed by field name, each holding an errorMessage.
        assertTrue(xml, xml.matches("(?s).*<errors>\n<qty>\\s*<errorMessage>Must be no more than 100.</errorMessage>\\s*</qty>\n</errors>.*"));
        String stored = EmbeddedWebApp.get(URL + "?_dataSource=restItems&_operationType=fetch&name=j6-melon").text();
        // A fetch by name finds nothing, confirming that the failed add stored no record.
        assertTrue(stored, stored.contains("<totalRows>0</totalRows>"));
    }
}
