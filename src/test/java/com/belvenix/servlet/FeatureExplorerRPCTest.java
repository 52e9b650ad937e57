/*
 * Posts requests to the FeatureExplorerRPC servlet and checks the JSON it returns. loadFiles reads
 * several example files and reports an error per file. xmlToJS goes through the plain noSCServer
 * form post. bounceCSS stores CSS in the session so that one later GET can serve it.
 */
package com.belvenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvenix.EmbeddedWebApp;
import com.belvenix.EmbeddedWebApp.Response;

import java.net.URLEncoder;

import org.junit.Test;

/** FeatureExplorerRPC over the example files of src/test/webapp/examples/feExamples. */
public class FeatureExplorerRPCTest {

    private static final String PATH = "/isomorphic/FeatureExplorerRPC/";

    /** Posts one RPCRequest whose data is the given JSON map. */
    private static Response rpc(String data) throws Exception {
        // Wraps one operation in a transaction and form-encodes it as _transaction, the way a
        // client XHR call is sent.
        String transaction = "{\"transactionNum\":1,\"operations\":[" + data + "]}";
        return EmbeddedWebApp.post(PATH + "?isc_rpc=1&isc_xhr=1", "_transaction=" + URLEncoder.encode(transaction, "UTF-8"),
                                   "Content-Type", "application/x-www-form-urlencoded");
    }

    @Test
    public void loadFilesStripsBlocksConvertsDataSourceAndReportsErrorsPerFile() throws Exception {
        // The four entries cover a script, a DataSource converted to JS, a path leaving the
        // examples folder and a missing file; each failure is reported on its own entry while the
        // overall status stays 0.
        String text = rpc("{\"method\":\"loadFiles\",\"exampleFiles\":[" +
            "{\"url\":\"feExamples/feExamplesHello.js\"}," +
            "{\"dataSource\":\"feExamples/feExamplesItems.ds.xml\"}," +
            "{\"url\":\"../WEB-INF/web.xml\"}," +
            "{\"url\":\"feExamples/feExamplesMissing.js\"}]}").text();

        assertTrue(text, text.contains("\"fileContents\":\"var greeting = \\\"hello\\\";\\n\\nisc.say(greeting);\\n\""));
        // Blocks marked internalOnly in the example file are stripped from the returned contents.
        assertFalse(text.contains("internalOnly"));
        assertTrue(text, text.contains("\"xmlToJS\":\"{\\\"fields\\\":[{\\\"name\\\":\\\"itemID\\\",\\\"type\\\":\\\"integer\\\"," +
                                       "\\\"primaryKey\\\":true},{\\\"name\\\":\\\"itemName\\\",\\\"type\\\":\\\"text\\\"}]," +
                                       "\\\"ID\\\":\\\"feExamplesItems\\\"}\",\"isXML\":true"));
        // A url resolving outside the examples directory is refused with an exception rather than
        // read.
        assertTrue(text, text.contains("\"url\":\"../WEB-INF/web.xml\",\"error\":\"java.lang.Exception: Derived path to example"));
        assertTrue(text, text.contains("\"url\":\"feExamples/feExamplesMissing.js\",\"error\":\"java.io.FileNotFoundException"));
        assertTrue(text, text.contains("\"status\":0"));
    }

    @Test
    public void xmlToJSThroughNoSCServerForm() throws Exception {
        String data = "<request><method>xmlToJS</method><exampleFiles constructor=\"List\"><exampleFile>" +
                      "<fileContents>&lt;feGrid ID=\"feExamplesGrid\" width=\"200\"/&gt;</fileContents>" +
                      "</exampleFile></exampleFiles></request>";
        // With noSCServer the XML request is sent in a data form field, and the answer is a bare
        // JSON array instead of an RPC response.
        Response response = EmbeddedWebApp.post(PATH, "noSCServer=true&data=" + URLEncoder.encode(data, "UTF-8"),
                                                "Content-Type", "application/x-www-form-urlencoded");
        assertEquals(200, response.status);
        assertTrue(response.text(), response.text().startsWith("[{\"fileContents\":"));
        assertTrue(response.text(), response.text().contains(
            "\\\"feGrid\\\":{\\\"ID\\\":\\\"feExamplesGrid\\\",\\\"width\\\":\\\"200\\\"}"));
    }

    @Test
    public void bounceCSSAnswersStoredCSSOnce() throws Exception {
        Response response = rpc("{\"method\":\"bounceCSS\",\"exampleFile\":" +
                                "{\"url\":\"feExamples/feExamples.css\",\"fileContents\":\".fe{color:red}\"}}");
        String url = "/isomorphic/FeatureExplorerRPC/bounce.css?cssID=feExamples/feExamples.css";
        assertTrue(response.text(), response.text().contains("\"data\":\"" + url + "\""));
        // The stored CSS is tied to this session, so both GETs send the session cookie back.
        String session = response.header("Set-Cookie").split(";")[0];

        Response css = EmbeddedWebApp.get(url, "Cookie", session);
        assertEquals(200, css.status);
        assertTrue(css.header("Content-Type").startsWith("text/css"));
        assertEquals(".fe{color:red}", css.text());
        // A second GET of the same cssID answers 500, showing that the stored CSS is served only
        // once.
        assertEquals(500, EmbeddedWebApp.get(url, "Cookie", session).status);
    }
}
