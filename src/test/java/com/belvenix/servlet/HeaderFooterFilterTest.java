/*
 * Requests pages under /pages through the embedded app to check the header and footer filter. A
 * normal page comes back framed by the two WEB-INF fragments. A redirect, a missing page and a
 * missing footer each answer with their own status instead.
 */
package com.belvenix.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvenix.EmbeddedWebApp;
import com.belvenix.EmbeddedWebApp.Response;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class HeaderFooterFilterTest {

    private static String read(String path) throws Exception {
        File file = new File(EmbeddedWebApp.getWebRoot(), path);
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    // web.xml wraps /pages/* in /WEB-INF/pages/header.html and footer.html
    @Test
    public void wrapsPageInHeaderAndFooter() throws Exception {
        Response response = EmbeddedWebApp.get("/pages/index.html");
        assertEquals(200, response.status);
        // The expected text is built from the files as they are now, so the fragments can change
        // without editing the test.
        assertEquals(read("WEB-INF/pages/header.html") + read("pages/index.html") + read("WEB-INF/pages/footer.html"),
                     response.text());
        assertTrue(response.header("Content-Type").startsWith("text/html"));
    }

    // a page that redirects or sends an error answers so, unwrapped
    @Test
    public void passesRedirectsAndErrorsThrough() throws Exception {
        // Requesting a folder without its trailing slash makes the container answer with a
        // redirect to the slash form.
        new File(EmbeddedWebApp.getWebRoot(), "pages/hfFolder").mkdirs();
        Response response = EmbeddedWebApp.get("/pages/hfFolder");
        assertEquals(302, response.status);
        assertTrue(response.header("Location").endsWith("/pages/hfFolder/"));
        assertEquals(404, EmbeddedWebApp.get("/pages/hfMissing.html").status);
    }

    // an include that fails answers 500, not the page cut short
    @Test
    public void failingIncludeAnswersServerError() throws Exception {
        File footer = new File(EmbeddedWebApp.getWebRoot(), "WEB-INF/pages/footer.html");
        File moved = new File(footer.getPath() + ".moved");
        // Moving the footer away makes its include fail; finally renames it back so that later
        // tests find it.
        assertTrue(footer.renameTo(moved));
        try {
            assertEquals(500, EmbeddedWebApp.get("/pages/index.html").status);
        } finally {
            moved.renameTo(footer);
        }
    }
}
