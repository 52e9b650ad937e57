/*
 * Checks that a registered assembled URI returns its part files concatenated, with the parts read
 * again on every request, and that an unregistered URI under the same path is refused.
 */
package com.belvenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belvenix.EmbeddedWebApp;
import com.belvenix.EmbeddedWebApp.Response;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class FileAssemblyTest {

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    // isomorphicConfig/fileAssembly.xml registers /isomorphic/assembled/app.js from
    // /js/first.js and /js/second.js
    @Test
    public void servesRegisteredURIAssembledFromItsCurrentParts() throws Exception {
        File webRoot = EmbeddedWebApp.getWebRoot();
        String first = read(new File(webRoot, "js/first.js"));
        File secondFile = new File(webRoot, "js/second.js");

        Response response = EmbeddedWebApp.get("/isomorphic/assembled/app.js");
        assertEquals(200, response.status);
        assertEquals(first + read(secondFile), response.text());
        // No Expires header is set, so clients are not told to cache the assembled script.
        assertNull(response.header("Expires"));

        // Rewriting a part on disk shows up in the very next response, with no restart in between.
        Files.write(secondFile.toPath(), "var edited = true;\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(first + "var edited = true;\n", EmbeddedWebApp.get("/isomorphic/assembled/app.js").text());

        Response unregistered = EmbeddedWebApp.get("/isomorphic/assembled/other.js");
        assertTrue(unregistered.text(),
                   unregistered.text().contains("URI: /isomorphic/assembled/other.js is not registered"));
    }
}
