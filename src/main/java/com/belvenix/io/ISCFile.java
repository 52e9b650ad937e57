package com.belvenix.io;

import com.belvenix.base.Config;
import com.belvenix.util.DataTools;
import com.belvenix.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;

/**
 * <code>ISCFile</code> is a file the framework reads by path.  A relative path is resolved
 * against <code>webRoot</code>; a URL (e.g. a classpath resource inside a jar) is read as one.
 * A file under webRoot that is not on disk is read through the servlet container (an
 * unexploded war), which may not know its length or modification time (-1).
 */
public class ISCFile {

    /** The web application's context, set by the first servlet or filter to start. */
    public static ServletContext servletContext;

    private File file;
    private URL url;

    public ISCFile(String path) {
        if (path == null) return;
        // At least two characters before the ":", so a Windows drive path such as "C:\\x" is not
        // taken as a URL.
        if (path.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*")) {
            // A malformed URL leaves both file and url null: exists() is false and reading throws
            // "No path given".
            try { url = new URL(path); } catch (IOException e) { }
            return;
        }
        path = canonicalizePath(DataTools.makePathAbsolute(path));
        file = new File(path);
        if (!file.exists() && servletContext != null) {
            String webRoot = canonicalizePath(Config.getGlobal().getPath("webRoot"));
            // The "/" keeps "/webroot2/x" from counting as under "/webroot".
            if (webRoot != null && path.startsWith(webRoot + "/")) {
                try {
                    // The substring keeps its leading "/", which getResource requires.
                    url = servletContext.getResource(path.substring(webRoot.length()));
                } catch (IOException e) { }
            }
        }
    }

    /**
     * <code>path</code> with "/" separators, no "//", and "." and ".." segments resolved; a
     * trailing "/" is kept.  Null for null.
     */
    public static String canonicalizePath(String path) {
        if (path == null) return null;
        path = path.replace('\\', '/');
        boolean absolute = path.startsWith("/");
        List segments = new ArrayList();
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.equals("") || part.equals(".")) continue;
            if (part.equals("..")) {
                // ".." drops the previous segment; at the root of an absolute path it is discarded
                // ("/../a" gives "/a"), and in a relative path it is kept ("../a/../../b" gives
                // "../../b").
                if (!segments.isEmpty() && !"..".equals(segments.get(segments.size() - 1))) {
                    segments.remove(segments.size() - 1);
                } else if (!absolute) {
                    segments.add(part);
                }
            } else {
                segments.add(part);
            }
        }
        StringBuffer result = new StringBuffer(absolute ? "/" : "");
        for (Iterator i = segments.iterator(); i.hasNext();) {
            result.append(i.next());
            if (i.hasNext()) result.append("/");
        }
        // "/" stays "/", while "./" becomes "".
        if (path.endsWith("/") && !segments.isEmpty()) result.append("/");
        return result.toString();
    }

    public boolean exists() {
        if (url != null) {
            try {
                url.openStream().close();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return file != null && file.exists();
    }

    public boolean isDirectory() {
        // A file read through a URL never counts as a directory.
        return url == null && file != null && file.isDirectory();
    }

    /** The file's absolute path with "/" separators, or the URL it is read from. */
    public String getCanonicalPath() throws IOException {
        if (url != null) return url.toString();
        if (file == null) throw new IOException("No path given");
        return file.getCanonicalPath().replace('\\', '/');
    }

    public InputStream getInputStream() throws IOException {
        if (url != null) return url.openStream();
        if (file == null) throw new IOException("No path given");
        return new FileInputStream(file);
    }

    public Reader getReader() throws IOException {
        return new InputStreamReader(getInputStream(), "UTF-8");
    }

    public String getAsString() throws IOException {
        StringWriter out = new StringWriter();
        IOUtil.copyCharacterStreams(getReader(), out, true);
        return out.toString();
    }

    /** The length in bytes, or -1 if the container does not know it. */
    public long length() throws IOException {
        if (url == null) return file == null ? -1 : file.length();
        URLConnection connection = url.openConnection();
        long length = connection.getContentLengthLong();
        // Reading the header opens the stream, so it is closed to release the connection.
        connection.getInputStream().close();
        return length;
    }

    /** The modification time, or -1 if the container does not know it. */
    public long lastModified() throws IOException {
        if (url == null) return file == null ? -1 : file.lastModified();
        URLConnection connection = url.openConnection();
        long modified = connection.getLastModified();
        connection.getInputStream().close();
        // URLConnection answers 0 when the time is unknown.
        return modified == 0 ? -1 : modified;
    }
}
