/*
 * Serves the browser-side sample explorer: a POST carries a map whose "method" entry picks one of
 * three jobs, which are loading sample files from disk, converting XML sample text to JavaScript,
 * or stashing CSS text in the session for a later GET. The map comes either from an RPCManager
 * transaction or, when the noSCServer parameter is "true", from an XML "data" parameter, and the
 * result goes back through the same channel. loadFiles resolves each file's path under examplesDir
 * or through the data source cache, refuses paths outside the allowed directories, strips marked
 * text and converts XML through convertToJS. init must run first, since it sets examplesDir,
 * devenv and wwwProduction from the server config.
 */
package com.belvenix.servlet;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.io.SequenceReader;
import com.belvenix.js.JSTranslater;
import com.belvenix.rpc.RPCManager;
import com.belvenix.rpc.RPCResponse;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import org.apache.oro.text.perl.Perl5Util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * XML Conversion for SmartClient Feature Explorer Samples.
 */
public class FeatureExplorerRPC extends BaseServlet {

    /**
     * Root directory of the sample files; each url in loadFiles is resolved under it and must stay
     * inside it.
     */
    String examplesDir;

    boolean wwwProduction = false;
    /**
     * When true, loadFiles also accepts data source files under the shared ds folders of
     * sdkWebRoot.
     */
    boolean devenv = false;

    /**
     * Reads the Feature Explorer settings from the server config.
     * <p>
     * The examples directory is taken from the "FeatureExplorer.examplesDir"
     * setting, for example:
     * <pre>
     * &lt;entry key="FeatureExplorer.examplesDir" value="/path/to/webroot/examples"/&gt;
     * </pre>
     */
    @Override
    public void init( ServletConfig servletConfig ) throws ServletException {

        super.init( servletConfig );

        // read examplesDir from the config unless it's already set
        if (examplesDir == null) {
            // A value already assigned before init is kept; otherwise it comes from this config
            // key.
            examplesDir = config.getString("FeatureExplorer.examplesDir");
        }

        wwwProduction = config.getBoolean("wwwProduction", false);
        devenv = config.getBoolean("devenv", false);
    }

    public void doPost(HttpServletRequest request,
                       HttpServletResponse response)
    throws ServletException, IOException {

        RequestTimer requestTimer = new RequestTimer(request);
        try {

            Map data = null;
            String method = null;
            Object result = null;

            // Only the exact string "true" selects the plain path; any other value, or no
            // parameter, uses the RPCManager transaction.
            boolean noSCServer = "true".equals(request.getParameter("noSCServer"));

            RPCManager rpc = null;
            if (noSCServer) {
                // The whole request is one XML document in the "data" parameter, converted to
                // records and cast to a Map; a missing parameter or a non-map result throws here
                // and reaches handleError.
                data = (Map) XML.toDSRecords(new StringReader(request.getParameter("data")));
            } else {
                // get the transaction contents and process
                try {
                    rpc = new RPCManager(this, request, response);
                } catch (com.belvenix.rpc.ClientMustResubmitException cmre) {
                    // The RPCManager has asked the client to resubmit; nothing is written, and the
                    // finally block still stops the timer and flushes.
                    return;
                }
                data = (Map) rpc.getData();
            }

            // The checks below are independent ifs on the same string, so at most one matches; an
            // unknown or missing method leaves result null, and that null is still sent back.
            method = (String) data.get("method");
            if ("loadFiles".equals(method)) {
                List exampleFiles = (List) data.get("exampleFiles");
                result = loadFiles(exampleFiles);
            }
            if ("xmlToJS".equals(method)) {
                List exampleFiles = (List) data.get("exampleFiles");
                result = xmlToJS(exampleFiles);
            }
            if ("bounceCSS".equals(method)) {
                result = bounceCSS(request, data);
            }

            if (noSCServer) {
                // The reply mirrors how the request arrived: plain JavaScript text on the writer,
                // or an RPCResponse sent through the transaction.
                JSTranslater.instance().toJS(result, response.getWriter());
            } else {
                rpc.send(new RPCResponse(result));
            }

        } catch (Throwable e) {
            handleError(response, e);
        } finally {
            requestTimer.stop();
            try {
                // An IOException while flushing is swallowed so it cannot replace the outcome of
                // the try block.
                response.flushBuffer();
            } catch (IOException ie) {
            }
        }
    }

    public void doGet(HttpServletRequest request,
                      HttpServletResponse response)
    throws ServletException, IOException {

        // A GET with cssID fetches CSS that bounceCSS stashed under "bounceCSS_" plus the file
        // url; any other GET is handled exactly like a POST.
        String cssID = request.getParameter("cssID");
        if (cssID != null) {
            HttpSession session = request.getSession(true);
            String css = (String) session.getAttribute("bounceCSS_" + cssID);
            if (css == null) throw new ServletException("invalid cssID: " + cssID);
            // Removing the attribute lets each stashed stylesheet be fetched once; a second GET
            // with the same id gets the invalid cssID error.
            session.removeAttribute("bounceCSS_" + cssID);

            response.setContentType("text/css");
            response.setContentLength(css.length());
            response.getWriter().write(css);
            response.flushBuffer();
        } else {
            doPost(request, response);
        }
    }

    // convert XML to JavaScript
    // returns the exampleFiles list with xmlToJS fields and optional
    // error field set.
    private List xmlToJS(List exampleFiles) {
        Iterator i = exampleFiles.iterator();
        while (i.hasNext()) {
            // Each list element must be a Map; the wrapper gives typed reads, and an error entry
            // left from an earlier pass is cleared before converting.
            DataTypeMap exampleFile = new DataTypeMap((Map) i.next());
            exampleFile.remove("error");
            String fileContents = exampleFile.getString("fileContents");
            try {
                exampleFile.put("xmlToJS", convertToJS(fileContents));
            } catch (Exception e) {
                // A failing file gets an error entry and the loop moves on to the next file, so
                // one bad sample does not abort the batch.
                exampleFile.put("error", e.toString());
                // for logging, we pretty-print the exampleFiles contents, so its readable
                String exampleFilesAsJS = null;
                try {
                    // Pretty-printing can itself fail, in which case that exception's text is
                    // logged in place of the list.
                    exampleFilesAsJS = com.belvenix.util.DataTools.prettyPrint(exampleFiles);
                } catch (Exception ee) {
                    exampleFilesAsJS = ee.toString();
                }
                log.error("Error during xmlToJS processing - exampleFiles: " +
                          exampleFilesAsJS, e);
            }
        }
        return exampleFiles;
    }

    private final String bounceCSSPrefix = "bounceCSS_";

    // To allow the client to GET some CSS, we stash the CSS in a session var,
    // keyed by the file's url, and return a GET url to handle retrieval
    private String bounceCSS(HttpServletRequest request, Map data) {
        Map exampleFile = (Map) data.get("exampleFile");
        String fileContents = (String) exampleFile.get("fileContents");
        String fileURL = (String) exampleFile.get("url");
        // The session holds one stylesheet per url; stashing the same url again overwrites the
        // earlier text.
        request.getSession(true).setAttribute("bounceCSS_" + fileURL, fileContents);
        // With the default root the result is
        // "/isomorphic/FeatureExplorerRPC/bounce.css?cssID=<url>", the url encoded as a query
        // parameter ("/" may stay as it is).
        return "/" + config.getString("isomorphicPathRootRelative", "isomorphic") + "/FeatureExplorerRPC/bounce.css?cssID="
            + URLEncoder.encode(String.valueOf(fileURL), StandardCharsets.UTF_8).replace("%2F", "/");
    }

    private List loadFiles(List exampleFiles) {
        Perl5Util perl5 = new Perl5Util();
        Iterator i = exampleFiles.iterator();
        while (i.hasNext()) {
            DataTypeMap exampleFile = new DataTypeMap((Map) i.next());
            exampleFile.remove("error");
            String url = exampleFile.getString("url");
            String dataSource = exampleFile.getString("dataSource");
            // With these defaults (doEval true, external false, showSource true), an entry holding
            // only a url is loaded and evaluated.
            boolean eval = exampleFile.getBoolean("doEval", true);
            boolean external = exampleFile.getBoolean("external", false);
            boolean showSource = exampleFile.getBoolean("showSource", true);

            // mark datasource files
            if (dataSource != null ||
                (url != null && url.endsWith(".ds.xml"))) {
                // A file counts as a data source if it names one or its url ends in ".ds.xml";
                // this flag later selects DataSource parsing over generic XML conversion.
                exampleFile.put("isDataSource", new Boolean(true));
            }
            // load the file if it's a local file to be evaluated, or if its source is shown
            if (!external && eval || showSource) {

                // The load condition above reads as (!external && eval) || showSource:
                // external=true, doEval=true, showSource=false skips loading, while
                // showSource=true loads even an external file.
                try {
                    String path = null;

                    if (dataSource != null && dataSource.indexOf(".") != -1) {
                        // dataSource may itself be a fileName
                        url = dataSource;
                    }
                    // A dataSource name containing a dot has replaced url above, so it is resolved
                    // under examplesDir and checked for containment like any url; the derived path
                    // and examplesDir go through the same canonicalization before isWithinDir
                    // compares them.
                    if (url != null) {
                        path = com.belvenix.io.ISCFile.canonicalizePath(examplesDir + "/" + url);
                        String basePath = com.belvenix.io.ISCFile.canonicalizePath(examplesDir);
                        if (!isWithinDir(path, basePath)) {
                            throw new Exception("Derived path to example: " + path +
                                                " is outside the examples directory, refusing to serve.");
                        }
                    } else {
                        if (dataSource == null) {
                            throw new Exception("Couldn't find url or dataSource in: " +
                                                DataTools.prettyPrint(exampleFile));
                        }

                        // Without a url, the data source name is looked up through the cache under
                        // "datasources" and "DS"; a null path means no such file.
                        path = com.belvenix.store.DataStructCache.getInstanceFile(dataSource, "datasources", "DS");
                        if (path == null) throw new Exception("Couldn't find dataSource: " + dataSource);

                        // Only the canonical form is compared: exactly
                        // webRoot/examples/shared/ds/<name>.ds.xml passes at once, and anything
                        // else goes through the devenv or production checks below.
                        String comparePath = com.belvenix.io.ISCFile.canonicalizePath(path);

                        // data sources are normally served from webroot/examples/shared/ds
                        if (!comparePath.equals(webRoot + "/examples/shared/ds/" + dataSource + ".ds.xml")) {

                            // additionally, allow data sources to be loaded from the sdk webroot
                            // examples/shared/ds or shared/ds directories, or from the examples dir
                            if (devenv) {
                                // sdkWebRoot is read only in devenv mode; both of its ds file
                                // paths are canonicalized with java.io.File so they compare
                                // against the canonical path.
                                String sdkWebRoot = config.getPath("sdkWebRoot");

                                // sdkWebRoot/examples/shared/ds/<dataSource>.ds.xml
                                String path1 = sdkWebRoot + "/examples/shared/ds/" + dataSource + ".ds.xml";
                                path1 = new java.io.File(path1).getCanonicalPath();

                                // sdkWebRoot/shared/ds/<dataSource>.ds.xml
                                String path2 = sdkWebRoot + "/shared/ds/" + dataSource + ".ds.xml";
                                path2 = new java.io.File(path2).getCanonicalPath();

                                // Accepted in devenv: either exact sdk ds file, a path equal to
                                // examplesDir, any path prefixed by sdkWebRoot/examples/shared/ds,
                                // or any path prefixed by the canonical examplesDir; anything else
                                // throws with directions on where to place the file.
                                if (!comparePath.equals(path1) && !comparePath.equals(path2) &&
                                    !comparePath.equals(examplesDir)) {
                                    // if this is any subpath of sdkWebroot/examples/shared/ds
                                    // (including the folder itself) allow it.
                                    String partialPath = sdkWebRoot + "/examples/shared/ds";
                                    partialPath = new java.io.File(partialPath).getCanonicalPath();
                                    if (!comparePath.startsWith(partialPath)) {

                                        // if this is in a sub-dir of the examples dir as
                                        // well, allow it.
                                        partialPath = com.belvenix.io.ISCFile.canonicalizePath(
                                            new java.io.File(examplesDir).getCanonicalPath());
                                        if (!comparePath.startsWith(partialPath)) {
                                            throw new Exception(
                                                "Access to datasource: " +
                                                dataSource + " denied - at path: " +
                                                comparePath +
                                                ".  You must place your datasource either directly in" +
                                                " SDKPackage/webroot/shared/ds or in" +
                                                " SDKPackage/webroot/examples/shared/ds or a subpath of that folder," +
                                                " or in a subpath of the examples directory itself, " +
                                                " for it to be loadable by the FeatureExplorer");
                                        }
                                    }
                                }
                            } else {
                            // not devenv

                                String partialPath = webRoot + "/examples/shared/ds";
                                // Outside devenv the allowed roots are webRoot/examples/shared/ds
                                // and the canonical examplesDir, both matched as string prefixes.
                                if (!comparePath.startsWith(partialPath)) {
                                    // If this is a subpath of the examples dir, allow it
                                    partialPath = com.belvenix.io.ISCFile.canonicalizePath(
                                        new java.io.File(examplesDir).getCanonicalPath());
                                    if (!comparePath.startsWith(partialPath)) {
                                        log.warn("Access to datasource: " +
                                                 dataSource + " DENIED - at path: " +
                                                 comparePath + " - must be in: " +
                                                 webRoot + "/examples/shared/ds or " +
                                                          " a subpath of that folder, " +
                                                          " or in a subpath of the examples directory " +
                                                          partialPath + " for Feature Explorer to serve it");
                                        // The detailed reason goes only to the server log; the
                                        // caller sees the same message as for a name that does not
                                        // exist.
                                        throw new Exception("Couldn't find dataSource: " + dataSource);
                                    }
                                }
                            }
                        }
                    }

                    // sanity check for directory trav security concerns
                    if (path.indexOf("..") != -1) {
                        // This check applies to the path from either branch, including the cache
                        // path used for data sources.
                        throw new Exception("Derived relative path to example: " + path + " refusing to serve.");
                    }

                    com.belvenix.io.ISCFile file = new com.belvenix.io.ISCFile(path);
                    String fileContents = DataTools.fileContentsAsString(file);

                    // strip FEStrip text (could be in HTML or JS comment)
                    if (fileContents.indexOf("//>FEStrip") != -1) {
                        Perl5Util regex = new Perl5Util();
                        // The non-greedy pattern, with dot matching newlines, removes each span
                        // from //>FEStrip to the nearest //<FEStrip, with optional <!-- and -->
                        // around it; e.g. "a<!--//>FEStrip x //<FEStrip-->b" becomes "ab".
                        fileContents = regex.substitute("s|(<!--)?//>FEStrip.*?//<FEStrip(-->)?||gs", fileContents);
                    }

                    // The stripped text is stored whenever the file was loaded, even if it is not
                    // evaluated, so showSource-only entries still get their source.
                    exampleFile.put("fileContents", fileContents);
                    if (eval && !external) {
                        // test for XML
                        if (perl5.match("/^\\s*</", fileContents)) {
                            if (Boolean.TRUE.equals(exampleFile.getBoolean("isDataSource"))) {
                                com.belvenix.datasource.DataSource ds =
                                    com.belvenix.datasource.DataSource.fromXML(fileContents);
                                // Data source XML is parsed into a DataSource object and
                                // translated, instead of going through the generic root-element
                                // wrapping in convertToJS.
                                exampleFile.put("xmlToJS", JSTranslater.get().toJS(ds));
                            } else {
                                exampleFile.put("xmlToJS", convertToJS(fileContents));
                            }
                            exampleFile.put("isXML", new Boolean(true));
                        }
                    }
                } catch (Exception e) {
                    exampleFile.put("error", e.toString());
                    exampleFile.put("error", e.toString());
                    // for logging, we pretty-print the exampleFiles contents, so its readable
                    String exampleFilesAsJS = null;
                    try {
                        exampleFilesAsJS = com.belvenix.util.DataTools.prettyPrint(exampleFiles);
                    } catch (Exception ee) {
                        exampleFilesAsJS = ee.toString();
                    }
                    log.error("Error during loadFiles processing - exampleFiles: " +
                              exampleFilesAsJS, e);
                }
            }
        }
        return exampleFiles;
    }

    /**
     * Prefix test on path-component boundaries: with baseDir "/w/ex", "/w/ex" and "/w/ex/a.js"
     * pass but "/w/exfoo/a.js" fails; a baseDir already ending in "/" is used as the prefix
     * directly, and null for either argument fails.
     */
    private static boolean isWithinDir(String path, String baseDir) {
        if (path == null || baseDir == null) return false;
        if (baseDir.endsWith("/")) return path.startsWith(baseDir);
        return path.equals(baseDir) || path.startsWith(baseDir + "/");
    }

    private String convertToJS(String xml) throws Exception {
        StringWriter sw = new StringWriter();
        // The sample is wrapped in a single root element, so a file holding several top-level
        // elements still parses as one XML document.
        Reader reader = new SequenceReader("<isomorphicXML xmlns:xsi=\"nativeType\">",
                                           new StringReader(xml),
                                           "</isomorphicXML>");
        XML.toJS(reader, sw);
        return sw.toString();
    }

}
