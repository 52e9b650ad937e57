package com.belvenix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs the web application in an embedded Jetty on a free loopback port, once per test JVM.
 * It serves a copy of src/main/webapp with src/test/webapp laid over it (target/test-webapp:
 * the tests' DataSources go in src/test/webapp/shared/ds), so tests may add and edit files
 * under {@link #getWebRoot()}; server.properties comes from the test classpath.
 */
public class EmbeddedWebApp {

    /**
     * Shared by every test in the JVM; getBaseURL's lock keeps start to one call.
     */
    private static Server server;
    private static String baseURL;
    private static File webRoot;

    /** The base URL of the running web app, e.g. <code>http://127.0.0.1:40123</code>. */
    public static synchronized String getBaseURL() throws Exception {
        if (server == null) start();
        return baseURL;
    }

    /** The directory the web app is served from. */
    public static File getWebRoot() throws Exception {
        // Starts the server on first use, which is what sets webRoot.
        getBaseURL();
        return webRoot;
    }

    private static void start() throws Exception {
        Path source = new File("src/main/webapp").getAbsoluteFile().toPath();
        Path copy = new File("target/test-webapp").getAbsoluteFile().toPath();
        if (Files.exists(copy)) {
            try (Stream<Path> old = Files.walk(copy)) {
                // Reverse order deletes children before their directories, since a non-empty
                // directory cannot be deleted; failed deletes are ignored.
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        // Main files first, so a test file at the same path replaces the main one.
        copyTree(source, copy);
        // the tests' own DataSources, applications and pages
        copyTree(new File("src/test/webapp").getAbsoluteFile().toPath(), copy);
        webRoot = copy.toFile();

        // Port 0 takes any free port; the real one is read after start.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext context = new WebAppContext(webRoot.getPath(), "/");
        // Classes are looked up on the test class path first, so the web app and the tests share
        // classes and their statics.
        context.setParentLoaderPriority(true);
        // A failing web app makes start throw instead of leaving a server that answers nothing.
        context.setThrowUnavailableOnStartupException(true);
        server.setHandler(context);
        server.setStopAtShutdown(true);
        server.start();
        baseURL = "http://127.0.0.1:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
    }

    private static void copyTree(Path source, Path copy) throws Exception {
        // A tree that does not exist, such as an absent src/test/webapp, is skipped.
        if (!Files.exists(source)) return;
        try (Stream<Path> files = Files.walk(source)) {
            for (Iterator<Path> i = files.iterator(); i.hasNext();) {
                Path from = i.next();
                // The source root relativizes to an empty path, which resolves to copy itself.
                Path to = copy.resolve(source.relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to);
                else Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    public static Response get(String path, String... headers) throws Exception {
        return request("GET", path, null, headers);
    }

    public static Response post(String path, String body, String... headers) throws Exception {
        return request("POST", path, body, headers);
    }

    /**
     * Sends a request to the web app without following redirects.
     * @param path the context-relative path, query string included
     * @param body the request body (UTF-8), or null
     * @param headers header names and values, alternating
     */
    public static Response request(String method, String path, String body, String... headers)
        throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection)new URL(getBaseURL() + path).openConnection();
        connection.setRequestMethod(method);
        // Redirects are not followed, so tests can assert the 302 and its Location.
        connection.setInstanceFollowRedirects(false);
        // A trailing header name with no value is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Response response = new Response();
        response.status = connection.getResponseCode();
        response.headers = connection.getHeaderFields();
        // getInputStream throws for statuses of 400 and up, so their body comes from the error
        // stream, which may be null when there is no body.
        InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                stream.transferTo(bytes);
            }
        }
        response.body = bytes.toByteArray();
        connection.disconnect();
        return response;
    }

    /** A response's status, headers and body. */
    public static class Response {
        public int status;
        public Map<String, List<String>> headers;
        public byte[] body;

        /** The value of a header, looked up without regard to case; null if absent. */
        public String header(String name) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                // Only the first value; repeated headers must be read from the headers map. The
                // status line's entry has a null key, which never matches.
                if (name.equalsIgnoreCase(entry.getKey())) return entry.getValue().get(0);
            }
            return null;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }
}
