package com.belvenix.servlet;

import com.belvenix.base.Base;
import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.interfaces.IAssembly;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.util.IOUtil;

import org.apache.oro.text.perl.Perl5Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.net.URLCodec;

public class ServletTools extends Base {

    /**
     * Both values are read once when the class loads. Later config changes are not seen.
     */
    public static final String SERVER_BASE_PATH = config.getString("webserverBasePath");
    public static final boolean devenv = config.getBoolean("devenv", false);
    private static Logger log = new Logger(ServletTools.class.getName());

    /* parseQueryString(queryString)
        Make a Map of data from a URL Query String
        Does nothing special about multiple identically-named params.
    */
    public static Map parseQueryString(String queryString) throws Exception {
        Map params = new HashMap();

        if (queryString != null) {
            // strip off any leading '?' character
            if (queryString.startsWith("?")) queryString = queryString.substring(1);

            URLCodec urlCodec = new URLCodec("UTF-8");

            List paramPairs = DataTools.simpleSplit( queryString, "&" );

            Iterator i = paramPairs.iterator();
            while (i.hasNext()) {
                String paramPairString = (String) i.next();
                List paramPair = DataTools.simpleSplit(paramPairString, "=");
                String key = (String) paramPair.get(0);
                // a parameter without "=" has the empty value
                String value = paramPair.size() > 1 ? (String) paramPair.get(1) : "";

                // Keys and values are decoded as UTF-8. A repeated key keeps its last value.
                params.put(urlCodec.decode(key), urlCodec.decode(value));
            }
        }
        return params;
    }
    /**
     * This is the RFC 1123 style used by HTTP date headers. parseDateHeader depends on it.
     */
    static final String httpDateFormat = "EEE, d MMM yyyy HH:mm:ss z";

    /**
     * Whether to ignore logging of the request.
     */
    public static boolean ignoreLog(HttpServletRequest request) {

        String queryString = request.getQueryString();
        // The text may appear anywhere in the query, so "?isc_noLog=1" matches.
        return (queryString != null) && (queryString.indexOf("isc_noLog") != -1);
    }

    /** Construct a map for accessing all request params */
    public static Map paramsToMap(ServletRequest request) {
        Map map = new HashMap();

        Enumeration paramNames = request.getParameterNames();
        while (paramNames.hasMoreElements()) {
            String name = (String) paramNames.nextElement();
            String[] values = request.getParameterValues(name);
            // A parameter with one value maps to a String and one with several maps to a List.
            // Callers must handle both.
            if (values.length == 0) {
                map.put(name, "");
            } else if (values.length == 1) {
                map.put(name, values[0]);
            } else {
                map.put(name, Arrays.asList(values));
            }
        }

        return map;
    }

    /** Construct a map for accessing all session attributes */
    public static Map sessionToMap(HttpSession session) {
        Map map = new HashMap();

        Enumeration e = session.getAttributeNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            map.put( key, session.getAttribute( key ) );
        }

        return map;
    }

    public static String getFullURL(RequestContext context) {
        String URL = context.requestPath;
        String queryString = context.request.getQueryString();
        if (queryString != null) {
            URL += "?" + queryString;
        }
        return URL;
    }

    public static String getRequestRoot(ServletRequest request, Config config) throws UnknownHostException {
        StringBuffer requestRoot = new StringBuffer();

        String scheme = request.getScheme();

        requestRoot.append(scheme).append("://");

        String serverName = request.getServerName();
        // When enabled, this resolves the name to an IP address. A name that cannot be resolved
        // throws UnknownHostException.
        if (config.getBoolean("inet.useIPAddress", false)) {
            serverName = InetAddress.getByName(serverName).getHostAddress();
        }

        requestRoot.append(serverName);

        int port = request.getServerPort();

        if (!((port == 80 && scheme.equals("http")) || (port == 443 && scheme.equals("https")))) {
            requestRoot.append(":").append(port);
        }

        return requestRoot.toString();
    }

    public static Map queryToMap(String query) {

        Map result = new HashMap();

        if (query == null) return result;

        Perl5Util regex = new Perl5Util();

        // Each match takes one key=value pair and loops on the rest. "a=1&b=2" yields a and b,
        // then the empty remainder ends the loop.
        while (regex.match("m/([^=]+)=([^&]*)&*(.*)/", query)) {
            if (regex.groups() > 0) {
                // URLDecoder.decode(String) uses the platform default encoding, unlike
                // parseQueryString, which uses UTF-8.
                String key   = URLDecoder.decode(regex.group(1));
                String value = URLDecoder.decode(regex.group(2));
                result.put(key, value);
                query = regex.group(3);
            }
        }

        return result;
    }

    public static String buildGetRequestFromMap(Map data) {
        String result = "";
        // An empty map gives "". Otherwise the result starts with "?", and pairs follow the map's
        // iteration order.
        if (data.size() < 1) return result;

        result += "?";
        Iterator dataEnum = data.keySet().iterator();
        while( dataEnum.hasNext() ) {
            String dataKey = (String) dataEnum.next();
            result += (URLEncoder.encode(dataKey) + "=" +
                       URLEncoder.encode(data.get(dataKey).toString() ));
            if( dataEnum.hasNext() ) result += "&";
        }
        return result;
    }

    public static String addTimestamp(String url) {
        String result = url;
        // The result is a JavaScript expression, not a URL. "/a" becomes '/a?ts=' + new
        // Date().getTime().
        result = "'" + result;
        if (result.indexOf("?") == -1) {
            result += "?";
        } else {
            result += "&";
        }
        result += "ts=' + new Date().getTime()";
        return result;
    }

    public static String addQueryParameter(String url, String name, Object value) {
        // Name and value are appended as given, without encoding. A null value becomes an empty
        // value.
        if (url == null || name == null) return null;
        url += ((url.indexOf("?") == -1) ? "?" : "&") +
               name + "=" +
               (value != null ? value.toString() : "");
        return url;
    }

    public static String getRealPath(Servlet servlet, HttpServletRequest request) {
        return servlet.getServletConfig().getServletContext().getRealPath (request.getRequestURI());
    }

    // Tries to load a file by absolute path or relative from the webRoot
    public static InputStream loadWebRootFile(String path) throws IOException {
        return DataTools.inputStreamForFilename(DataTools.makePathAbsolute(path));
    }


    /* Simpler API for server-side includes & forward's - doesn't need a servlet, just a context */

    public static void include (RequestContext c, String target) throws ServletException, IOException {
        // Flushes c.out() first, so text already written stays ahead of the included output.
        include (c.servletContext, c.request, c.response, c.out(), target);
    }

    /** include target via the servlet's context; the passed writer is not used */
    public static void include (Servlet serv, ServletRequest request, ServletResponse response,
                                Writer out, String target)
                                throws ServletException, IOException {
        include (serv.getServletConfig().getServletContext(), request, response, target);
    }

    /** include target, flushing the passed writer first */
    public static void include  (ServletContext servletContext,
                                    ServletRequest request, ServletResponse response,
                                    Writer out, String target)
                                                throws ServletException, IOException {

        // flush what has been written so far before the included resource writes
        out.flush();

        include (servletContext, request, response, target);
    }

    /** include target via the servlet's context */
    public static void include (Servlet serv, ServletRequest request, ServletResponse response,
                                String target) throws ServletException, IOException
    {
        include (serv.getServletConfig().getServletContext(), request, response, target);
    }

    /** include target using the servlet context's request dispatcher */
    public static void include  (ServletContext servletContext,
                                 ServletRequest request, ServletResponse response,
                                 String target) throws ServletException, IOException
    {
        log.info("include() with target", target);

        RequestDispatcher rd = servletContext.getRequestDispatcher(target);
        rd.include(request, response);
    }

    /* use servletContext to forward processing to target servlet */
    public static void forward( ServletContext servletContext,
                                ServletRequest request, ServletResponse response,
                                String target ) throws ServletException, IOException {

        log.info("forward()- passing handling to target servlet", target);
        RequestDispatcher rd = servletContext.getRequestDispatcher(target);
        // Per the servlet API, forward needs an uncommitted response. The caller should write
        // nothing afterwards.
        rd.forward(request, response);
    }

    public static void forward( RequestContext context, String target ) throws ServletException, IOException {
        forward( context.servletContext, context.request, context.response, target );
    }

    // Runs the rest of the filter chain into a buffer, then copies the result to 'out'; true when
    // the chain's output went to the response itself instead (redirect, error, unwrapped stream)
    // owner of output buffer must pass servlet context via param 'creator' for debuging
    public static boolean bufferedDoFilter (ServletContext servletContext,
                                         FilterChain chain,
                                         HttpServletRequest request,
                                         HttpServletResponse response,
                                         OutputStream out, String creator)
        throws ServletException, IOException {

        // The chain writes into this buffer instead of the real response. It reaches 'out' only
        // after the chain returns.
        ByteArrayOutputStream wrapBuf = new ByteArrayOutputStream();
        ProxyHttpServletResponse wrapResponse =
            new ProxyHttpServletResponse(
                response, new ProxyServletOutputStream( wrapBuf ), creator);

        chain.doFilter(request, wrapResponse);

        try {
            // The wrapper is flushed first so its buffered bytes land in wrapBuf before the copy.
            // Flush failures are ignored.
            wrapResponse.flushBuffer();
        } catch (Exception e) { }

        wrapBuf.flush();
        // dontCopyStreams is set by the wrapper when output went straight to the real response.
        // Copying then would send the content twice.
        if (!wrapResponse.dontCopyStreams) wrapBuf.writeTo(out);
        return wrapResponse.dontCopyStreams;
    }

    // includes the resource at path 'target' but do so in a buffered way.
    // owner of output buffer must pass servlet context via param 'creator' for debuging
    public static void bufferedInclude (ServletContext servletContext,
                                        String target,
                                        HttpServletRequest request,
                                        HttpServletResponse response,
                                        OutputStream out, String creator)
        throws ServletException, IOException
    {
        ByteArrayOutputStream wrapBuf = new ByteArrayOutputStream();
        ProxyHttpServletResponse wrapResponse =
            new ProxyHttpServletResponse(response, new ProxyServletOutputStream( wrapBuf ), creator);
        servletContext
            .getRequestDispatcher(target)
                .include(request, wrapResponse);

        try {
            wrapResponse.flushBuffer();
        } catch (Exception e) { }

        wrapBuf.flush();
        // Same rule as bufferedDoFilter, without reporting whether the copy happened.
        if (!wrapResponse.dontCopyStreams) wrapBuf.writeTo(out);
    }

    // escapes a value for use inside a single-quoted JavaScript string within a <SCRIPT> block
    private static String escapeForJSString(String value) {
        if (value == null) return null;
        // Backslash is escaped first so the backslashes added for quotes are not doubled. "<"
        // becomes \x3C so a "</SCRIPT>" inside the value cannot end the block. Example: "it's"
        // becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3C")
                    .replace("\n", "\\n").replace("\r", "\\r");
    }

    /* general-purpose javascript redirect helper */
    public static void sendJSRedirect (Writer out, String target) {
        log.info("JSRedirect to", target);
        try {
            // location.replace does not leave the current page in the browser history.
            out.write("<SCRIPT>window.location.replace('" + escapeForJSString(target) + "');</SCRIPT>\n");
        }
        catch (IOException ioe) { log.error("IOException trying to write out JS Redirect", ioe); }
    }

    /**
     * javascript redirect helper - sends a redirect script which will get the entire screen
     * redirected.
     */
    public static void sendTopLevelJSRedirect (Writer out, String target) {
        log.info("TopLevelJSRedirect to", target);
        try {
            // parent.window moves the enclosing frame instead of just this one.
            out.write("<SCRIPT>parent.window.location.replace('" + escapeForJSString(target) + "');</SCRIPT>\n");
        }
        catch (IOException ioe) { log.error("IOException trying to write out JS Redirect", ioe); }
    }

    public static String adjustForContextPath (String path, HttpServletRequest request) {
        String contextPath = request.getContextPath();
        return ISCFile.canonicalizePath(contextPath + path);
    }

    /* sendJSReload */
    public static void sendJSReload (Writer out) {
        try {
            out.write("<SCRIPT>window.location.reload();</SCRIPT>\n");
        }
        catch (IOException ioe) { log.error("IOException trying to write out JS Reload block", ioe); }
    }

    /* redirect helper which has no quoting around the arg */
    public static void sendJSRedirectNoQuote (Writer out, String target) {
        log.info("JSRedirectNoQuote to", target);
        try {
            out.write("<SCRIPT>window.location.replace(" + target + ");</SCRIPT>\n");
        }
        catch (IOException ioe) { log.error("IOException trying to write out JS Redirect", ioe); }
    }

    public static void logAndRedirect(Throwable t, Writer out, String redirectTarget) {
        log.error("Top-level exception", t);
        sendJSRedirect(out, redirectTarget);
    }

///////////////////////////////////////////////////////////////////////////////////////////////
// cookie methods
///////////////////////////////////////////////////////////////////////////////////////////////

    // getCookie(cookieName, request)
    // get the cookie from the request or return null
    public static Cookie getCookie(String targetCookieName, HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (int ii = 0; ii < cookies.length; ii++) {
                cookies[ii].getName();
                if (cookies[ii].getName().equals(targetCookieName)) {
                    // A cookie whose value is "__null__" counts as absent. The first cookie with a
                    // matching name wins.
                    if (cookies[ii].getValue().equals("__null__"))
                        return null;
                    else
                        return cookies[ii];
                }
            }
        }
        return null;
    }

    /** clear the cookie */
    public static void clearCookie(String cookieName, RequestContext context, String path, String domain)
    {
        clearCookie(getCookie(cookieName, context.request), context, path, domain);
    }

    /** clear the cookie */
    public static void clearCookie(Cookie cookie, RequestContext context, String path, String domain)
    { if (cookie == null) return;
        cookie.setMaxAge(0);
        if (path != null) { cookie.setPath(path); }
        if (domain != null) { cookie.setDomain(domain); }
        // Browsers do not send a cookie's path or domain with the request. So these must be passed
        // again, matching how the cookie was set, for max age 0 to remove it.
        context.response.addCookie(cookie);
    }

    // getCookieValue(cookieName, request)
    // get the cookieValue from the request or return null
    public static String getCookieValue(String targetCookieName, HttpServletRequest request) {
        Cookie theCookie = getCookie(targetCookieName, request);
        if (theCookie == null) return null;
        else return theCookie.getValue();
    }

    // setCookie(context, name, value, cookieMaxAge)
    // set a cookie in the response
    public static Cookie setCookie(RequestContext context, String name, String value, int maxAge) {
        return setCookie(context, name, value, null, null, maxAge);
    }

    public static Cookie setCookie(RequestContext context, String name, String value, String path){
		// Passing -1 leaves max age at its default, which makes this a session cookie.
		return setCookie(context, name, value, path, null, -1);
    }

    public static Cookie setCookie(RequestContext context, String name, String value, String path, String domain, int maxAge) {
        log.debug("setting cookie '" + name + "' to: '" + value + "'");

        Cookie cookie = new Cookie(name, value);

        // A null path means the whole site.
        if (path == null) path = "/";
        cookie.setPath(path);

        // -1 leaves the container's default max age in place
        if (maxAge != -1) cookie.setMaxAge(maxAge);

        if (domain != null) {
            log.debug("setting domain to: " + domain + " fo cookie: " + name);
            cookie.setDomain(domain);
        }
        context.response.addCookie(cookie);
        return cookie;
    }

///////////////////////////////////////////////////////////////////////////////////////////////
// Browser detection methods
///////////////////////////////////////////////////////////////////////////////////////////////

    static Map sampleUAs = new HashMap();

    public static boolean browserIsNav4 (HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent");
        return (userAgent != null &&
                (DataTools.contains(userAgent, "Mozilla/4") &&
                 !DataTools.contains( userAgent, "MSIE") &&
                 !DataTools.contains( userAgent, "Opera")));
    }

    public static boolean browserIsMSIE (HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent");
        return (userAgent != null &&
                DataTools.contains(userAgent, "MSIE"));
    }

    /* check for Gecko-based browsers */
    public static boolean browserIsMoz (HttpServletRequest request) {

        String userAgent = request.getHeader("User-Agent");
        return (userAgent != null && DataTools.contains(userAgent, "Gecko/"));
    }

    /* Safari */
    public static boolean browserIsSafari (HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent");
        return (userAgent != null && DataTools.contains(userAgent, "Safari"));
    }

    /** Return a descriptive string for the specified user agent. */
    public static String browserShortName (HttpServletRequest request) {
        // The order of checks decides the name. IE is tested before Nav4 because IE user agents
        // also contain "Mozilla/4".
        if (browserIsMSIE (request))  { return "MSIE"; }
        else if (browserIsNav4(request)) { return "Nav4"; }
        else if (browserIsMoz (request)) { return "Moz (Gecko)"; }
        else if (browserIsSafari(request)) { return "Safari"; }
        else { return "Unsupported"; }
    }

    /* Which browsers are supported? */
    public static boolean browserIsSupported(HttpServletRequest request) {
        String UA = request.getHeader("User-Agent");
        return browserIsSupported(UA);
    }
    public static boolean browserIsSupported(String UA) {

        if (UA == null) return false;
        int mozIndex = UA.indexOf("Mozilla/");
        if (mozIndex == -1) return false;

        int msieIndex = UA.indexOf("MSIE");
        if (msieIndex > -1) {
            // this string also appears in Opera UA's, so exclude Opera first
            if (DataTools.contains(UA, "Opera")) {
                return false;
            } else if (DataTools.contains(UA, "Macintosh")) {
                // IE for Macintosh not supported
                return false;
            }
            else {
                // Skips "MSIE " including the space, so "MSIE 6.0; ..." parses as 6.0. A NaN
                // version compares false and counts as unsupported.
                int afterMSIE = msieIndex + "MSIE ".length();
                float version = parseVersion(UA.substring(afterMSIE));
                return (version > 4.0);
            }
        } else {
            // Mozilla check - everything >= 4.5 is supported
            int afterMoz = mozIndex + "Mozilla/".length();
            // "Mozilla/4.0" gives 4.0, which is below 4.5, so it is unsupported. "Mozilla/5.0"
            // gives 5.0, which is supported.
            float version = parseVersion(UA.substring(afterMoz));
            return (version >= 4.5);
        }
    }

    /* Extract version number from substring of UA */
    public static float parseVersion(String UA) {
        if (UA == null) return Float.NaN;

        boolean gotDecimalPoint = false;
        int i;
        char theChar;
        // Reads digits and at most one '.'. "4.75 [en]" yields 4.75, "5.0.1" yields 5.0, and text
        // with no leading digits gives NaN.
        for (i = 0; i < UA.length(); i++) {
            theChar = UA.charAt(i);
            if (theChar == '.') {
                if (gotDecimalPoint) break;
                else gotDecimalPoint = true;
            } else if (theChar < '0' || theChar > '9')  { break; };
        }
        try {
            return (Float.valueOf(UA.substring(0,i))).floatValue();
        } catch (NumberFormatException e) { return Float.NaN; }
    }


    /////////////////////////////////////////////////////////////////////////////////////////
    // Compression
    /////////////////////////////////////////////////////////////////////////////////////////

    public static String mimeTypeForContext(RequestContext context) throws Exception {
        return DataTools.mimeTypeForFileName(context.requestPath);
    }

    public static String defaultMimeType() throws Exception {
        return config.getString("servlet.defaultMimeType");
    }

    /* Utility to handle browser and compression-state detection and act on them */

    /* turns off caching, turns on compression, by setting cookie and reloading */
    public static void enableCompression(RequestContext context) throws Exception {
        String target = context.request.getParameter("target");
        // A missing target is let through unchecked.
        if (target != null && !isRelativeURL(target)) {
            throw new Exception("Compression enabler target must be a relative URL: " + target);
        }
        enableCompression(context, target);
    }

    // true if the url has no scheme and no authority, ignoring characters browsers drop or
    // treat as '/' when parsing a URL
    private static boolean isRelativeURL(String url) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            // Characters at or below space are dropped and '\' is read as '/'. The check then sees
            // the URL the way browsers parse it.
            if (c > ' ') sb.append(c == '\\' ? '/' : c);
        }
        String normalized = sb.toString();
        // Leading "//" is an authority reference. After the clean-up above, " \\host/x" becomes
        // "//host/x" and is rejected.
        if (normalized.startsWith("//")) return false;
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            // A ':' before the first '/', '?' or '#' means a scheme, as in "http:" or
            // "javascript:". "page.jsp?t=1:2" and "/a:b" stay relative.
            if (c == ':') return false;
            if (c == '/' || c == '?' || c == '#') break;
        }
        return true;
    }


    public static void enableCompression(RequestContext context, String target) throws Exception {
        log.info("Enabling compression for target: " + target);
        // Headers and the cookie must be set before compressIfPossible and before anything is
        // written, or they could no longer reach the client.
        context.setNoCacheHeaders();
        setCompressionReadyCookie(context);
        context.response.setContentType("text/html; charset=UTF-8");
        context.compressIfPossible();
        sendJSRedirect(context.out(), target);
        context.completeResponse();
    }

    /* Compression enabled? */
    public static boolean compressionEnabled() {
        return config.getBoolean("servlet.compress", false);
    }

    /* content-encoding (js compression enabled?) */
	public static boolean jscriptContentEncodingCompressionEnabled() {
        return (compressionEnabled() && config.getBoolean("servlet.compress.jscriptContentEncoding", false));
    }

	public static boolean jscriptNav4JarCompressionEnabled() {
        return (compressionEnabled() && config.getBoolean("servlet.compress.jscriptNav4Jar", false));
    }

    /* Does the client claim to accept gzip-encoded responses? */
    public static boolean browserClaimsGZSupport(HttpServletRequest request) {

        // if a client has a via header and it indicates that any of the hosts in the proxy chain are
        // http 1.0 ...
        String viaHeader = request.getHeader("via");
        if (viaHeader != null) {
            log.debug("Client sent Via header: " + viaHeader);
            // "1.0" anywhere in the Via header counts as an HTTP 1.0 hop. The config flag defaults
            // to true, so such requests are never compressed unless the flag is turned off.
            int indexHttp10 = viaHeader.indexOf("1.0");
            if (indexHttp10 != -1 && config.getBoolean("servlet.disableCompressionIfProxyChainContainsHTTP10", true)) {
                String encodingHeader = request.getHeader("Accept-Encoding");
                log.info("Disallowing compression for request whose proxy chain contains an HTTP 1.0 proxy. Via header: " + viaHeader +
                          " Accept-Encoding header: " +
                          (encodingHeader == null ? "not set" : encodingHeader));
                return false;
            }
        }

        // With useCompressionThroughProxies on, the known browsers count as gzip-capable even if a
        // proxy removed Accept-Encoding.
        if (config.getBoolean("servlet.useCompressionThroughProxies", false) &&
            (browserIsMSIE(request) || browserIsNav4(request) || browserIsMoz(request))) return true;
        // Any Accept-Encoding containing "gzip" counts, with no check of q-values.
        String encodingHeader = request.getHeader("Accept-Encoding");
        return (encodingHeader != null && encodingHeader.indexOf("gzip") != -1);
    }

    public static boolean compressionWorksForMimeType(RequestContext context, String mimeType) {
        if (mimeType == null) return false;

        // Types containing "zip" are assumed to be compressed already. CSS is excluded for Nav4
        // and for IE 5.5 or below.
        if (DataTools.contains(mimeType, "zip"))  return false;
        else if (DataTools.contains(mimeType, "css")) {
            // definately not Nav 4
            if (browserIsNav4(context.request)) return false;
            else if (browserIsMSIE(context.request) && IEBrowserVersion(context.request).floatValue() <= 5.5F)  {
                return false;
            }
        }
        if (DataTools.contains(mimeType, "javascript")) {
            // Definately not Nav4
            if (browserIsNav4(context.request)) return false;

            // JavaScript is refused for Nav4 and for IE that is not yet ready for compressed JS.
            if (!IEReadyForCompressedJS(context)) return false;
        }

        return true;
    }

    /* Tests if mimeType should always be compressed if the client claims support */
    public static boolean alwaysCompressMimeType(String mimeType) {
        if (mimeType == null) return false;

        String lcMimeType = mimeType.toLowerCase();
        List alwaysCompressMimeTypes = config.getList("compression.alwaysCompressMimeTypes");
        Iterator i = alwaysCompressMimeTypes.iterator();
        while (i.hasNext()) {
            String compressableMimeType = (String) i.next();
            if (lcMimeType.indexOf(compressableMimeType.toLowerCase()) != -1) return true;
        }
        return false;
    }

    /* Turn compression on or off by MimeType */
    public static boolean compressionEnabledForMimeType(String mimeType) {
        return compressionEnabledForMimeType(mimeType, null);
    }

    public static boolean compressionEnabledForMimeType(String mimeType, List overrides) {
        if (mimeType == null) return false;

        String lcMimeType = mimeType.toLowerCase();

        // see if the override applies.  if it does, the type is compressable, otherwise not.
        if (overrides != null) {
            // A non-null override list replaces both config lists entirely. An empty list disables
            // compression for every type.
            Iterator i = overrides.iterator();
            while (i.hasNext()) {
                String compressableMimeType = (String) i.next();
                // Matching is a case-insensitive substring test, so "javascript" also matches
                // "application/x-javascript".
                if (lcMimeType.indexOf(compressableMimeType.toLowerCase()) != -1) return true;
            }
            return false;
        }

        // special case
        if (alwaysCompressMimeType(mimeType)) return true;

        // otherwise, check global list of compressables
        List compressableMimeTypes = config.getList("compression.compressableMimeTypes");
        // The second property name is only a fallback. If both are absent, every type is treated
        // as compressable.
        if (compressableMimeTypes == null) compressableMimeTypes = config.getList("compressionFilter.compressableMimeTypes");
        if (compressableMimeTypes == null) {
            log.debug("compression.compressableMimeTypes is null, assuming compression enabled for all mime types.");
            return true;
        }
        Iterator i = compressableMimeTypes.iterator();
        while (i.hasNext()) {
            String compressableMimeType = (String) i.next();
            if (lcMimeType.indexOf(compressableMimeType.toLowerCase()) != -1) return true;
        }
        return false;
    }

    /* Excludes messaging responses from compression */
    public static boolean compressionWorksForContext(RequestContext context, Logger compressionLog) {
        // Messaging responses are excluded under either root, the configured isomorphic root or
        // "sc".
        if (context.requestPath.indexOf(config.getString("isomorphicPathRootRelative", "isomorphic") + "/messaging") != -1 ||
            context.requestPath.indexOf("sc/messaging") != -1) {
            compressionLog.debug("Realtime messaging responses are not compressable - not compresssing");
            return false;
        }
        return true;
    }

    /* Set the state */
    public static void setCompressionReadyCookie(RequestContext context) throws Exception {
        // IEReadyForCompressedJS reads this cookie for older IE. It is site-wide because the path
        // is "/", and it is a session cookie because no max age is given.
        setCookie(context, "isc_cState", "ready", "/");
    }

    public static boolean compressionReadyCookieIsSet(RequestContext context) {
        String cookieValue = getCookieValue("isc_cState", context.request);
        return (cookieValue != null && !cookieValue.equals("__null__"));
    }

    /**
     * Is the client ready for compressed JavaScript, or is the user required to do something
     * first to enable that.
     * <p>Returns true if the client is ready for compressed JavaScript, false if not.
     * @param context the request context
     * @return Whether or not the client is ready for compressed JavaScript.
     */
    public static boolean IEReadyForCompressedJS (RequestContext context) {
        // Non-IE clients are always ready. IE additionally needs JS content-encoding enabled, a
        // gzip claim and, when older than IE6 SP2, the cookie set by enableCompression.
        if (!browserIsMSIE(context.request)) return true;
        else if (!jscriptContentEncodingCompressionEnabled()) return false;
        else if (!browserClaimsGZSupport(context.request)) return false;
        else if (IEIsOlderThanIE6SP2(context.request)) {
            // older IE versions are only ready once the compression-ready cookie has been set
            return compressionReadyCookieIsSet(context);
        }

        return true;
    }


    public static boolean IEIsOlderThanIE6SP2 (HttpServletRequest request) {
        String UA = request.getHeader("User-Agent");
        if (UA == null) return true;
        try {
            Float browserVersion = IEBrowserVersion(UA);
            Float platformVersion = IEPlatformVersion(UA);

            // Rules: a browser below 6.0 or a platform below 5.1 is older. Exactly 6.0 on 5.1 is
            // older unless the UA contains "SV1". Everything else is newer. Parse failures also
            // count as older.
            Float sixZero = new Float("6.0"), fiveOne = new Float("5.1");

            // early versions
            if (browserVersion.compareTo(sixZero) == -1 || platformVersion.compareTo(fiveOne) ==  -1) {
                return true;
            }

            // IE6 on XP - this is true if SP2 not installed
            if (browserVersion.compareTo(sixZero) == 0 && platformVersion.compareTo(fiveOne) == 0) {
                // SP2 check
                return (UA.indexOf("SV1") == -1);
            }
        } catch (Exception e) {
            // unparseable UA - treat as older
            log.warn("Couldn't parser browser or platform version in UA: " + UA);
            return true;
        }

        // assume it's newer.
        return false;
    }

    public static Float IEBrowserVersion(HttpServletRequest request) {
        return (IEBrowserVersion(request.getHeader("User-Agent")));
    }

    // expects a UA containing "MSIE"; the version is taken up to the following semicolon
    public static Float IEBrowserVersion(String UA) {
        // skip over MSIE
        int start = UA.indexOf("MSIE");
        // start + 5 skips "MSIE " including the space. The version is then read up to the next
        // ';'.
        UA = UA.substring(start + 5);
        // we now have just the version #.#; + the rest 
        int end = UA.indexOf(";");
        UA = UA.substring(0, end);
        // hopefully UA is only just #.# now

        String browserVersion = UA;
        // strip out any trailing non-numeric garbage if present
        while (browserVersion.length() > 0) {
            // Trailing characters are dropped one at a time until the rest parses. "6.0b" becomes
            // 6.0. If nothing parses, the result is 4.0.
            try {
                return new Float(browserVersion);
            } catch (NumberFormatException nfe) {
                browserVersion = browserVersion.substring(0, browserVersion.length() - 1);
            }
        }
        // return a default result
        return new Float(4.0f);
    }
    
    public static Float IEPlatformVersion(HttpServletRequest request) {
        return (IEPlatformVersion(request.getHeader("User-Agent")));
    }

    // takes the version following "Windows NT ", up to the first semicolon or closing
    // parenthesis; 3.0 if the UA has no "Windows NT"
    public static Float IEPlatformVersion(String UA) {
        int start = UA.indexOf("Windows NT");
        
        if (start == -1) {
            // 3.0 sits below 5.1, so a UA with no "Windows NT" counts as older than IE6 SP2.
            return new Float(3.0f);
        }        
        
		// start + 11 skips "Windows NT " including the space. "Windows NT 5.1; ..." yields 5.1.
		UA = UA.substring(start + 11);
		// we now have just the version #.#; + the rest 
		int end = UA.indexOf(";");
		if (end == -1) {
			end = UA.indexOf(")");
		}
		UA = UA.substring(0, end);
		// hopefully UA is only just #.# now

		return new Float(UA);
    }

    public static boolean IENeedsToSeeACompressedPage(RequestContext context) {
        // This is true only for IE that would accept gzip but is not yet ready, which in practice
        // means an older IE without the compression-ready cookie.
        return (browserIsMSIE(context.request) &&
                browserClaimsGZSupport(context.request) &&
                jscriptContentEncodingCompressionEnabled() &&
                !IEReadyForCompressedJS(context));
    }

    /**
     * Checks if the client is ready for compressed JavaScript or if it needs to see a compressed
     * page in order to enable itself for use.
     * <p>Returns true if the IE browser is ready for compressed JavaScript.
     * <p>Returns false if the IE browser is not ready for compressed JavaScript in which case a
     * JSRedirect has been sent to forward the browser to a compressed page.
     * @param context the request context
     * @return Whether or not the client is ready for compressed JavaScript or was redirected.
     */
    public static boolean IEReadyForCompressedJSOrRedirect(RequestContext context) throws Exception {

        // if need be, send them a page that fixes their state
        if (IENeedsToSeeACompressedPage(context))
        {
            // A missing setting throws only when a redirect is actually needed.
            String compressionEnabler = config.getString("servlet.compress.enablerURL");
            if (compressionEnabler == null) {
                throw new Exception("Must enable compression, but compression.enabler is undefined!");
            }

            // the compressionEnabler routes on to the original page
            context.setNoCacheHeaders();
            log.debug("sending client to compressionEnabler: " + compressionEnabler);
            // The enabler gets this request's path and query as "target". enableCompression only
            // accepts a relative target, which the context-relative requestPath from getFullURL
            // satisfies.
            sendJSRedirect(context.out(), compressionEnabler + "?target=" + URLEncoder.encode(getFullURL(context)));
            // false means a redirect script has already been written. The caller should not send
            // the page itself.
            return false;
        } else {
            return true;
        }
    }

    // summary of the client's state regarding compression, for logging
    public static String getBrowserSummary(RequestContext context) {

        return (browserShortName(context.request) +
                (browserClaimsGZSupport(context.request) ? " with" : " WITHOUT") +
                " Accept-Encoding header" +
                (browserIsMSIE(context.request) ?
                    (IEReadyForCompressedJS(context) ? ", ready for compressed JS" : "") : ""));
    }

    public static void markContextAsIncluded (RequestContext context) {
        // Both markers are set, so contextIsIncluded sees either the attribute or the header.
        context.request.setAttribute("_isIncluded", new Object());
        context.response.setHeader("X-Included-Test", "true");
    }

     public static boolean contextIsIncluded (RequestContext context){
         // A response that is already committed is treated as included. Each check stops at the
         // first positive result.
         if(context.response.isCommitted()) return true;
         if(context.request.getAttribute("_isIncluded") != null) return true;
         if(context.response.containsHeader("X-Included-Test")) return true; 

         // if a header we set is not visible afterwards, a wrapping response
         // is dropping setHeader calls, so we are being included
         context.response.setHeader("X-Included-Test2", "true");
         // Side effect: on a plain response this check leaves the header "X-Included-Test2" set.
         if(!context.response.containsHeader("X-Included-Test2")) return true;
         return false;
     }
    //--------------------------------------
    // Isomorphic-specific helpers
    //--------------------------------------

    public static void jsInclude( RequestContext context,
                                  String jsFile ) throws IOException {
        jsInclude( context, SERVER_BASE_PATH, jsFile, null );
    }

    public static void jsInclude( RequestContext context,
                                  String jsFile,
                                  String queryString ) throws IOException {
        jsInclude( context, SERVER_BASE_PATH, jsFile, queryString );
    }

    public static void jsInclude( RequestContext context,
                                  String webserverBasePath,
                                  String jsFile,
                                  String queryString ) throws IOException {
        String queryAppend = "";
        // A query with or without a leading "?" gives the same result.
        if (queryString != null && queryString.length() > 0) {
            if( queryString.startsWith("?") ) queryAppend = queryString;
            else queryAppend = "?" + queryString;
        }

        // A path starting with "/" is used as is. Anything else is prefixed with the base path.
        String fullPath = jsFile.startsWith( "/" ) ? jsFile : webserverBasePath + jsFile;


        if( browserIsNav4( context.request )      &&
            browserClaimsGZSupport( context.request ) &&
            jscriptNav4JarCompressionEnabled() ) {
            // Nav4 gets the jar form. The archive URL carries the path and query, and src is just
            // the bare file name looked up inside the jar.
            String filename = new java.io.File( jsFile ).getName();
            context.out().write("<SCRIPT ARCHIVE=" + fullPath + ".jar" + queryAppend + " src=" + filename + "></SCRIPT>\n");
        }
        else {
            context.out().write("<SCRIPT SRC=" + fullPath + queryAppend + "></SCRIPT>\n");
        }
    }

    public static boolean usingContainerIO(){
        return DataTools.isContainerIOPath(config.getPath("webRoot"));
    }

    public static String stripPathComponents(HttpServletRequest request, int numToStrip){
        // getCanonicalRequestURI keeps leading and trailing slashes if present
        String path = getCanonicalRequestURI(request);
        if( numToStrip <= 0 ) { return path; }
        int index = 0;
        for( int i=0; i < numToStrip; i++) {
            // Each pass moves to the next '/' after the current one. For "/a/b/c", stripping 1
            // gives "/b/c" and stripping 2 gives "/c". Stripping 3 finds no further '/' and
            // returns the whole path.
            index = path.indexOf('/', index + 1);
            if( index == -1) {
                log.warn("Less than " + numToStrip +
                          " path components, returning unchanged path", path);
                return path;
            }
        }
        return path.substring(index);
    }

    //--------------------------------------------------------------------------------
    // <js:getStaticFileURIs>
    //--------------------------------------------------------------------------------

    // while recording is on, the URIs of static files sent are collected

    static boolean recordURIs = false;
    static List staticFileURIs;

    /**
     * Each call starts a new, empty list. A synchronized list is used because request threads add
     * to it concurrently.
     */
    public static void recordStaticFileURIs () {
        staticFileURIs = Collections.synchronizedList(new ArrayList());
        recordURIs = true;
    }

    /**
     * Returns the collected list and stops recording. The result is null if recording was never
     * started.
     */
    public static List getStaticFileURIs () {
        List l = staticFileURIs;
        recordURIs = false;
        staticFileURIs = null;
        return l;
    }

    public static void sendFileForRequestPath(String requestPath, RequestContext context)
        throws ServletException, IOException {

        // 16 is the length of "/NASApp/extranet". The prefix and the number must change together.
        // The debug line below logs context.requestPath, not this stripped path.
        if (requestPath.startsWith("/NASApp/extranet")) requestPath = requestPath.substring(16);

        Logger.download.debug("Request for static file: " + context.requestPath);

        String filePath = null;
        try {
            String assembledFileName = null;
            // check to see if we're assembling files using an optional interfaces module
            if (com.belvenix.interfaces.InterfaceProvider.exists("IAssembly")) {
                IAssembly fileAssembler =
                    (IAssembly)com.belvenix.interfaces.InterfaceProvider.load("IAssembly");
                assembledFileName = fileAssembler.assembleFile(requestPath);
            }

            // A null from the assembler means no assembled file, so the path under webRoot is
            // used.
            if (assembledFileName != null) {
                filePath = assembledFileName;
            } else {
                filePath = config.getPath("webRoot") + requestPath;
            }

            sendStaticFile(context, filePath);

        } catch (Exception e) {
            // Failures are only logged. The caller gets no exception, and the response may be left
            // without a body.
            Logger.download.error("Problem sending static file: requestPath: " +
                                  requestPath + ", filePath: " + filePath, e);
        }
    }

    public static ISCFile getStaticFile (String filePath) throws ServletException, IOException {
        ISCFile file = new ISCFile(filePath);
        // A directory is served through its "index.html".
        if (file.isDirectory()) {
            filePath = filePath + "/index.html";
            file = new ISCFile(filePath);
        }

        return file;
    }


    public static void sendStaticFile (RequestContext context, String filePath) throws ServletException, IOException {
        sendStaticFile(context, filePath, null);
    }

    // If 'extension' parameter is passed in, it is used to compute the mimetype instead of
    // the extension of the file path.
    public static void sendStaticFile (RequestContext context, String filePath, String extension) throws ServletException, IOException {
        sendStaticFile(context, filePath, extension, null, null, false);
    }

    // Set up expiresOverrides as a Map whose keys are mimeTypes (file type) and values Long's
    // Representing a duration in seconds, which will override any config-based settings for this
    // mimetype
    public static void sendStaticFile (RequestContext context, String filePath,
                                       String extension, Map expiresOverrides,
                                       Map charsetMap,
                                       boolean noExpires) throws ServletException, IOException {

        InputStream in = null;
        try {
            ISCFile file = new ISCFile(filePath);

            String fileName = file.getCanonicalPath();
            // the list may be taken and nulled by getStaticFileURIs meanwhile
            List recordedURIs = staticFileURIs;
            if (recordURIs && recordedURIs != null) {
                recordedURIs.add(DataTools.buildMap("URI", context.request.getRequestURI(),
                                                    "queryString", context.request.getQueryString()));
            }

            Logger.download.debug("request for file: " + fileName);

            if (!file.exists()) {
                String fileNotFound = "File " + filePath + " not found, sending 404";
                if (devenv)
                    Logger.download.warn(fileNotFound);
                else
                    Logger.download.info(fileNotFound);

                context.response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            long length = file.length();
            // Both values come from the original file, even when the ".gz" copy is sent. Rounding
            // below turns 12345678 into 12345000, so a client echoing an earlier Last-Modified
            // compares equal instead of one second short.
            long lastMod = file.lastModified();
            // round off server's last modified to the second, since that's the precision of the
            // If-Modified-Since header it is compared against; -1 (not known) stays
            if (lastMod != -1) lastMod = (lastMod/1000) * 1000;

            if (extension == null) {
                int lastDotIndex = filePath.lastIndexOf(".");
                extension = (lastDotIndex != -1) ? filePath.substring(lastDotIndex+1) : "";
            }

            String mimeType = DataTools.mimeTypeForExtension(extension);
            if (mimeType == null) mimeType = defaultMimeType();

            // === handle if-mod-since ===
            String cgetHeader = context.request.getHeader( "If-Modified-Since");
            if (cgetHeader != null) {
                // Returns -1 when the header cannot be parsed. The 304 test below then falls
                // through to a full 200 response.
                long cgetDate = parseDateHeader(cgetHeader);
                boolean noLastModifiedAvailable = (lastMod == -1);
                if (noLastModifiedAvailable) {
                    // the container can't provide a last modified time - use the current time instead
                    lastMod = System.currentTimeMillis();
log.warn("Container does not provide last modified timestamp, using current time as last modified.");
                }
                long delta = lastMod - cgetDate;
                int cgetWindow = config.getInt("servlet.containerIO.cgetWindow", 0);
                // A 304 goes out on either of two paths. If the file's time is known, it must be
                // no later than the client's date. If the container gave no time, lastMod is now,
                // and the header only needs to be at most cgetWindow seconds old. Example: with
                // cgetWindow 60, a header 30 s old gives delta 30000 <= 60000, so 304. An
                // unparseable header makes cgetDate -1, and neither path then passes.
                if ((cgetDate != -1 && lastMod <= cgetDate) ||
                    (noLastModifiedAvailable && (delta <= (cgetWindow*1000)))) {
                    // CGET win: file has not been modified since last download
                    Logger.download.info("Returning 304: Not modified on conditional get of", fileName);
                    context.response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);

                    // set expiration if requested and not preset.
                    if (!noExpires && !context.response.containsHeader("Expires")) {
                        long expirationTime = expirationForMimeType(mimeType, expiresOverrides);
                        if (expirationTime != 0) {
                            context.response.setDateHeader("Expires", expirationTime);
                        }
                    }

                    // a 304 carries no body
                    context.response.setContentLength(0);

                    // use the output stream (not the writer) to commit the response
                    OutputStream output = context.response.getOutputStream();

                    try {
                        // flush errors are ignored - the output stream may not support flush
                        output.flush();
                    } catch (Exception e) { };

                    try {
                        context.response.flushBuffer();
                    } catch (Exception e) { };

                    try {
                        output.close();
                    } catch (Exception e) { };

                    Logger.download.debug("done sending 304 for file: " + fileName);

                    return;
                }

            }

            // === compression ===
            // serve the pre-compressed ".gz" version of the file if compression applies and it exists
            boolean compress = false;
            // The ".gz" copy is served only when all of these hold. Compression must be on
            // globally. The client must claim gzip, or the type must be always-compressed. The
            // type must work for this browser and be in the compressable list. The ".gz" file must
            // exist. Otherwise the plain file is sent.
            String compressedFilePath = filePath + ".gz";
            ISCFile compressedFile = null;
            if (compressionEnabled()
                &&
                (browserClaimsGZSupport(context.request) || alwaysCompressMimeType(mimeType))
                &&
                compressionWorksForMimeType(context, mimeType))
            {

                // only serve gz version IF it exists.
                if (compressionEnabledForMimeType(mimeType)) {
                    compressedFile = new ISCFile(compressedFilePath);
                    compress = compressedFile.exists();
                }
            }
            // Content-Encoding: gzip is set further down only when compress is true. That header
            // and this choice of file must stay in step.
            ISCFile fileToSend = compress ? compressedFile : file;

            // Determine the charset that we'll append to the mime-type.
            String charset = null;
            if (charsetMap != null) {
                charset = (String)charsetMap.get(mimeType);
            }
            String contentType = mimeType + (charset != null ? ("; charset=" + charset) : "");
            context.response.setContentType(contentType);
            context.response.setStatus(HttpServletResponse.SC_OK);

            if (config.getBoolean("servlet.static.enableProxyCache", false))
                context.response.setHeader("Cache-Control", "public");

       	    // lastMod may have been replaced by the current time above. In that case the client's
       	    // next If-Modified-Since falls inside the cgetWindow test.
       	    context.response.setDateHeader("Last-Modified", lastMod);

       		// set expiration if requested
            if (!noExpires) {
                long expirationTime = expirationForMimeType(mimeType, expiresOverrides);
                if (expirationTime != 0) {
                    context.response.setDateHeader("Expires", expirationTime);
                }
            }

            if (compress) {
                Logger.download.info("Using gzipped form of request file", filePath);
                context.response.setHeader("Content-Encoding", "gzip");
            }

            // This is the length of the file actually sent, so a gzipped response declares the
            // compressed size.
            int contentLength = (int)fileToSend.length();
            // A length of -1 means the container cannot report the size. The whole file is then
            // read into memory first so Content-Length can still be set.
            boolean bufferring = contentLength == -1;
            in = fileToSend.getInputStream();
            ByteArrayOutputStream byteOut = null;
            if (bufferring) {
log.warn("Container does not provide content length, bufferring to determine file size.");
                byteOut = new ByteArrayOutputStream();
                IOUtil.copyStreams(in, byteOut, false);
                byteOut.flush();
                contentLength = byteOut.size();
            }
            context.response.setContentLength(contentLength);

            // Headers and Content-Length are all set before the output stream is obtained and
            // written.
            OutputStream output = context.response.getOutputStream();

            try {
                if (bufferring) {
                    byteOut.writeTo(output);
                } else {
                    IOUtil.copyStreams(in, output, false);
                }
            } catch ( java.net.SocketException se ) {
                // tolerate broken pipe type errors
                log.warn( se.toString() );
            }

            try {
                // Not all servletOutputStream implementations support flush()
                output.flush();
            } catch (Exception e) { }

            try {
				context.response.flushBuffer();
            } catch (Exception e) { };

            try {
				output.close();
            } catch (Exception e) { };

            Logger.download.info("done streaming: " + filePath);


        } catch (Exception e) {
            Logger.download.error("Problem sending static file: " + filePath, e);

        } finally {
            if (in != null) try { in.close(); } catch (Exception e) { };
        }
    }


    /**
    Parse a Date header in HTTP format and return as a long value.
    Return -1 if parsing failed.
    */
    public static long parseDateHeader(String headerValue) {
        // drop anything after a ';' before parsing
        int separatorPos = headerValue.indexOf(";");
        // Parameters after ';', such as "; length=1234", are dropped before parsing.
        if (separatorPos != -1) headerValue = headerValue.substring(0, separatorPos);
        try {
            // Locale.ENGLISH is needed so English day and month names parse whatever the server's
            // locale is.
            return new SimpleDateFormat(httpDateFormat, Locale.ENGLISH).parse(headerValue).getTime();
        }
        catch (Exception e) {
            Logger.download.warning("Exception parsing date header with value: '" + headerValue + "': " + e);
            return -1;
        }
    }


    public static final String EXPIRATION_PROP_BASE = "servlet.static.expiration.";

    // how long a static file of this type should live on the browser before it should be checked.
    // Assumed to be in seconds.  Can be overridden by the 'expiresOverrides' map param
    public static long expirationForMimeType(String mimeType) {
        return expirationForMimeType(mimeType, null);
    }

    public static long expirationForMimeType(String mimeType, Map expiresOverride) {
        // 0 means no Expires header is sent.
        if (mimeType == null) return 0;

        long delta = 0;
        Long expiry = null;
        // When an override map is given, config is ignored entirely. A type missing from the map
        // gets no expiry.
        if (expiresOverride != null) {
            expiry = (Long)expiresOverride.get(mimeType);
            if (expiry != null) {
                delta = expiry.longValue();
            }
        } else {
            // A per-type setting is used first, then the default. Values are in seconds.
            delta = config.getLong(EXPIRATION_PROP_BASE + mimeType, 0);
            if (delta == 0) {
                delta = config.getLong(EXPIRATION_PROP_BASE + "default", 0);
            }
        }

        // Example: 3600 gives the current time plus 3,600,000 ms.
        if (delta == 0) return 0;

        Logger.download.debug("Expiration for static file: " + delta + " seconds from download");

        // return the delta plus the current time, to get what should go in the Expires header.
        return System.currentTimeMillis() + (delta * 1000);
    }


    /*************************************************************************************
     *************************************************************************************
     *
     * sendFile methods
     *
     *************************************************************************************
     *************************************************************************************/

    // sendFile -- small helper methods to send file contents into an output stream, by
    //             absolute or relative path (relative to webRoot)
    private static void _sendFile (String filename, Object out) throws IOException
    {
        long start = System.currentTimeMillis();
        String path = DataTools.makePathAbsolute(filename);
        InputStream in = DataTools.inputStreamForFilename(path);
        try {
            // out must be an OutputStream or a Writer. Anything else fails the cast. The reader
            // uses the platform default charset.
            if (out instanceof OutputStream){
                IOUtil.copyStreams(in, (OutputStream)out, false);
            } else {
                IOUtil.copyCharacterStreams(new InputStreamReader(in), (Writer)out, false);
            }
        } finally {
            if (in != null) try { in.close(); } catch (Exception e) { };
            // leave the output stream / writer open
        }
        long end = System.currentTimeMillis();
        Logger.timing.debug("Streamed " + filename + ": " + (end-start) + "ms");
    }

    public static void sendFile (String filename, OutputStream out) throws IOException {
        _sendFile( filename, out);
    }

    public static void sendFile (String filename, Writer out) throws IOException {
        _sendFile( filename, out );
    }

    // A standard error handler for servlet exceptions
    //   In the event of any exception, work to gracefully report the error and exit
    //   from a servlet execution.
    public static void handleServletError(HttpServletResponse response,
                                          String errorMessage,
                                          Throwable t)
    {
        PrintWriter out = null;
        try {
            // Per the servlet API, getWriter fails once getOutputStream has been used, hence the
            // fallback below.
            out = response.getWriter();
        } catch (Exception e) {
            // no writer available - fall back to wrapping the output stream
            try {
                out = new PrintWriter(response.getOutputStream());
            } catch (Exception ee) {
                log.error("Top-level servlet error: ", ee);
            }
        }

        // Detail goes to the client only in debug mode. A stack trace also needs its own flag.
        // Otherwise the client is sent to the default error page.
        boolean debugMode = config.getBoolean("debug", false);
        if (debugMode) {
            response.setContentType("text/html");
            out.println("<BR>" + errorMessage + "<BR>");
            out.println("<PRE>");
            if (config.getBoolean("servlet.sendStackTraceToClient", false)) {
                t.printStackTrace( out );
            } else {
                out.println(t.toString());
            }
            out.println("</PRE>");
        } else {
            sendJSRedirect(out, config.getString("defaultErrorPage"));
        }
    }

    /** Sends an HTML-formatted error with a 200 response code.
    */

    public static void sendFormattedError(HttpServletResponse response, String error)
        throws IOException
    {
        // The status stays 200 even though the body is an error. The writer is closed afterwards,
        // so nothing more can be added.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.println("<CODE><PRE>");
        out.println(error);
        out.println("</PRE></CODE>");
        out.close();
    }

    public static void sendFormattedError(HttpServletResponse response, Exception e)
        throws IOException
    {
        sendFormattedError(response, DataTools.getStackTrace(e));
    }

    //----------------------------------------------------------------------------------
    // general-purpose streaming helpers
    //----------------------------------------------------------------------------------
    // <script> block streaming

    // build up a string containing a <script></script> block wrapping the param 'data'
    // and return that string.
    public static String scriptBlock(String data) {
        StringBuffer sb = new StringBuffer();
        sb.append("<SCRIPT>\n");
        sb.append(data);
        sb.append("</SCRIPT>\n");
        return sb.toString();
    }

    //---------------------------------------------------------------------------------
    // <script> block helper:
    // Stream out a script block containing the passed data
    //---------------------------------------------------------------------------------
    public static void sendScriptBlock (String data, Writer out) throws Exception {
        synchronized(out) { // sync on out for concurrent mode streaming
            data = scriptBlock(data); // insert <script></script>
            out.write(data);
        }
    }

    // make a byteArrayStream full of spaces that pads dataSize up to the next multiple of
    // the configured flush buffer size, so that flushed data is actually sent
    public static ByteArrayOutputStream getFlushBuffer(int dataSize) {
        ByteArrayOutputStream flushBuffer = new ByteArrayOutputStream();
        int bufferSize = config.getInt("messaging.flushBufferSize", 1024);
        // A size of 0 disables padding. Returning here also avoids the modulo by zero below.
        if (bufferSize == 0) return flushBuffer; // for no flush situations

        // Pads dataSize up to the next multiple of bufferSize. With 1024, dataSize 1500 gives 1024
        // - 476 = 548 spaces, 2048 bytes in all. An exact multiple such as 2048 still gets a full
        // 1024 spaces.
        bufferSize -= dataSize % bufferSize;

        // write the right # of 'space' (32) chars
        for (int i = 0; i < bufferSize; i++) {
            flushBuffer.write(32);
        }

        return flushBuffer;
    }

    public static void sendScriptBlockWithPadding (String data, Writer out) throws Exception
    {
        // This is the same lock sendScriptBlock takes, so block and padding are never split by
        // another thread. Java monitors are reentrant, so the nested lock is allowed. The padding
        // counts only the characters of data, not the added SCRIPT tags.
        synchronized(out) { // sync, for multi-threaded streaming
            sendScriptBlock(data, out);

            // pad the output with spaces so the container sends it out
            out.write(getFlushBuffer(data.length()).toString());
            out.flush();
        }
    }

    // streaming of opening and closing <HTML> && <BODY> tags

    private static String htmlStart = "<HTML><BODY>";
    public static void sendHTMLStart (Writer out) throws Exception
    {
        synchronized(out) { // sync, for multi-threaded streaming
            out.write(htmlStart);
            out.flush();
        }
    }

    private static String htmlEnd = "</BODY></HTML>";
    public static void sendHTMLEnd (Writer out) throws Exception
    {
        synchronized( out ) { // sync, for multi-threaded streaming
            out.write( htmlEnd );
            out.flush();
        }
    }

    /* getCanonicalRequestURI(request)
        Return the requestURI relative to the servlet context.
    */
    public static String getCanonicalRequestURI(HttpServletRequest request) {
        String requestURI = request.getRequestURI();
        String contextPath = request.getContextPath();
        // Assumes the request URI begins with the context path. "/ctx/a/b" with context "/ctx"
        // becomes "/a/b". The root context "" leaves the URI as is.
        if (contextPath.length() > 0) requestURI = requestURI.substring(contextPath.length());

        return requestURI;
     }

    /**
     * Helper for Servlet and Filter classes to apply configuration: the server config subtree
     * named after the target's unqualified class name is applied via setProperties, followed by
     * the init parameters of the passed servlet or filter config object.
     */
     public static void applyConfigToServletOrFilter( Object target,
                                                      Object targetConfig ) {
        // The config subtree is named by the simple class name, so "a.b.FooServlet" uses
        // "FooServlet".
        String className = target.getClass().getName();

        if (className.lastIndexOf( "." ) != -1) {
            className = className.substring( className.lastIndexOf(".") + 1 );
        }

        // Init parameters are applied after the global config, so they win on the same property. A
        // failure part way through leaves the target partly configured and only logs a warning.
        try {
            // apply global config props
            DataTools.setProperties(config.getSubtree(className), target);

            // apply servlet or filter props
            DataTools.setProperties( servletOrFilterParametersToMap( targetConfig ), target );

        } catch (Exception e) {
            Throwable t = Reflection.getRealTargetException(e);

            log.warn("Problem setting config on " + target + " - configuration may be incomplete", t);
        }

    }

    public static Map servletOrFilterParametersToMap( Object targetConfig ) {
        Map result = new HashMap();

        // note that the two interfaces do not share a common super-interface.
        if( targetConfig instanceof FilterConfig ) {
            FilterConfig filterConfig = (FilterConfig)targetConfig;
            Enumeration e = filterConfig.getInitParameterNames();
            while( e.hasMoreElements() ) {

                String key = (String)e.nextElement();
                result.put( key, filterConfig.getInitParameter( key ) );
            }
        }
        else {
            // Any object that is not a FilterConfig must be a ServletConfig, or the cast fails.
            ServletConfig servletConfig = (ServletConfig)targetConfig;
            Enumeration e = servletConfig.getInitParameterNames();
            while( e.hasMoreElements() ) {

                String key = (String)e.nextElement();
                result.put( key, servletConfig.getInitParameter( key ) );
            }
        }

        return result;
     }
}
