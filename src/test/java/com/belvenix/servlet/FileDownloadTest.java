/*
 * Writes files under isomorphic/system in the embedded web root and checks the download servlet's
 * answers: content type, length, Last-Modified and Expires headers, a 304 for a conditional
 * request, a 404 for a missing file, the gzip sibling sent only when accepted, and no delay taken
 * from the query outside development.
 */
package com.belvenix.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belvenix.EmbeddedWebApp;
import com.belvenix.EmbeddedWebApp.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class FileDownloadTest {

    /**
     * Creates the directory when it is absent and overwrites the file, so reruns start from the
     * given content.
     */
    private static File systemFile(String name, byte[] content) throws Exception {
        File dir = new File(EmbeddedWebApp.getWebRoot(), "isomorphic/system");
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), content);
        return file;
    }

    private static long parseDate(String value) {
        // HTTP dates use the RFC 1123 format with whole seconds, which is why lastModified is
        // rounded down below.
        return ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
    }

    @Test
    public void servesFileWithCacheHeadersThenNotModifiedAndMissing() throws Exception {
        byte[] content = "var answer = 42;\n".getBytes(StandardCharsets.UTF_8);
        File file = systemFile("download.js", content);

        Response response = EmbeddedWebApp.get("/isomorphic/system/download.js");
        assertEquals(200, response.status);
        assertEquals("text/javascript;charset=utf-8",
                     response.header("Content-Type").replace(" ", "").toLowerCase());
        assertEquals(String.valueOf(content.length), response.header("Content-Length"));
        // Last-Modified drops milliseconds: a file time of 1234567 ms is expected back as 1234000.
        assertEquals(file.lastModified() / 1000 * 1000, parseDate(response.header("Last-Modified")));
        // web.xml: expires text/javascript:3600
        long expiresIn = parseDate(response.header("Expires")) - System.currentTimeMillis();
        // The window allows up to 100 seconds for the request and this check, and the expected
        // value stays at or under one full hour because the header carries whole seconds.
        assertTrue("Expires in " + expiresIn + "ms", expiresIn > 3500000 && expiresIn <= 3600000);
        assertArrayEquals(content, response.body);

        Response notModified = EmbeddedWebApp.get("/isomorphic/system/download.js",
                                                  "If-Modified-Since", response.header("Last-Modified"));
        assertEquals(304, notModified.status);
        assertEquals(0, notModified.body.length);

        assertEquals(404, EmbeddedWebApp.get("/isomorphic/system/missing.js").status);
    }

    // server.properties: devenv false, so a client's delay is not honoured
    @Test
    public void ignoresClientDelayOutsideDevelopment() throws Exception {
        systemFile("delayed.js", "var delayed;\n".getBytes(StandardCharsets.UTF_8));
        long start = System.currentTimeMillis();
        // If the 5000 ms delay were honoured, the request would take longer than this bound.
        assertEquals(200, EmbeddedWebApp.get("/isomorphic/system/delayed.js?isc_delay=5000").status);
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void sendsGzSiblingOnlyToClientsThatAcceptGzip() throws Exception {
        byte[] content = "var compressed = true;\n".getBytes(StandardCharsets.UTF_8);
        systemFile("compressed.js", content);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(content);
        }
        // The .gz sibling holds the same content compressed; its bytes are sent as they are, with
        // Content-Encoding set to gzip.
        systemFile("compressed.js.gz", gz.toByteArray());

        Response gzipped = EmbeddedWebApp.get("/isomorphic/system/compressed.js", "Accept-Encoding", "gzip");
        assertEquals(200, gzipped.status);
        assertEquals("gzip", gzipped.header("Content-Encoding"));
        assertArrayEquals(gz.toByteArray(), gzipped.body);

        Response plain = EmbeddedWebApp.get("/isomorphic/system/compressed.js");
        assertEquals(200, plain.status);
        // Without Accept-Encoding the uncompressed file is sent and no encoding header is set.
        assertNull(plain.header("Content-Encoding"));
        assertArrayEquals(content, plain.body);
    }
}
