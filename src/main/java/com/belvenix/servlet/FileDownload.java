package com.belvenix.servlet;

import com.belvenix.util.DataTools;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <code>FileDownload</code> serves static files from the webroot.
 * <pre>
 * Format for the expires/charsets settings:
 *    a/subtype:x,b/subtype:y
 *    If two of the same mimetype show up, the second one wins
 * </pre>
 */
public class FileDownload extends BaseServlet {

    /**
     * Expires values (in seconds) per mime type, set from a comma-separated
     * list of mimetype:seconds pairs.
     */
    public Map expires = null;
    public void setExpires(String expiresString) {
        expires = new HashMap();
        List expiresArray = DataTools.commaSeparatedStringToList(expiresString);
        Iterator i = expiresArray.iterator();
        while (i.hasNext()) {
            String expiresPair = i.next().toString();
            // Empty entries, for example from a trailing comma, are skipped silently.
            if (expiresPair.equals("")) continue;
            List expiresPairArray = DataTools.simpleSplit(expiresPair, ":");
            // Only exactly one ":" is accepted; "text/css" with no value or "a:b:c" is logged and
            // skipped.
            if (expiresPairArray.size() != 2) {
                log.error("Malformed expiry mapping: "+expiresPair+" - ignored");
            } else {
               
                // Mime types are lower-cased so lookups can ignore case; a later entry for the
                // same type replaces the earlier one.
                String mimeType = expiresPairArray.get(0).toString().toLowerCase();

                Long expiry = null;
                try {
                    // Non-numeric seconds (e.g. "text/css:1h") throw here and the entry is skipped
                    // with the rest still registered.
                    expiry = new Long((String)expiresPairArray.get(1));
                } catch (Exception e) {
                    log.error("Malformed expiry mapping: "+expiresPair+" - ignored", e);
                    continue;
                }
                expires.put(mimeType, expiry);
                log.debug("Registered expires mapping - "+ mimeType +": "+ expiry +" seconds");                
            }
        }
        // An input with no valid entries leaves expires null, the same as never having set it.
        if (expires.size() == 0) expires = null;
    }
    
    /**
     * Character encodings per mime type, set from a comma-separated list of
     * mimetype:charset pairs.
     */
    public Map charsets = null;
    public void setCharsets(String charsetsString) {
        charsets = new HashMap();
        List charsetsArray = DataTools.commaSeparatedStringToList(charsetsString);
        Iterator i = charsetsArray.iterator();
        while (i.hasNext()) {
            String charsetPair = i.next().toString();
            if (charsetPair.equals("")) continue;
            List charsetPairArray = DataTools.simpleSplit(charsetPair, ":");
            if (charsetPairArray.size() != 2) {
                log.error("Malformed charset mapping: "+charsetPair+" - ignored");
            } else {               
                String mimeType = charsetPairArray.get(0).toString().toLowerCase();
                String charset = (String)charsetPairArray.get(1);
                // Unlike setExpires, a list with no valid entries leaves an empty map rather than
                // null.
                charsets.put(mimeType, charset);                
                log.debug("Registerd charset mapping - "+ mimeType +": "+ charset);
            }
        }
    }


    /**
     * stripPathComponents The configuration information for the number of path components to strip from the path.
     */
    public int stripPathComponents = -1;
    
    public void setStripPathComponents(String stripPathComponents) {
        if (stripPathComponents != null) {
            try {
                // On a non-integer value the previous setting stays, which is -1 (no stripping) by
                // default.
                this.stripPathComponents = Integer.valueOf(stripPathComponents);
            } catch (NumberFormatException nfe) {
                log.error("Non-integer value provided for stripPathComponents property");
            }
            
            log.debug("stripPathComponents set to "+this.stripPathComponents);
        }
        
    }

    /**
     * Process HTTP GET requests.
     */
    public void doGet(HttpServletRequest request,
                      HttpServletResponse response)
            throws ServletException, IOException {
        RequestTimer requestTimer = new RequestTimer(request);
        try {
            RequestContext context = RequestContext.instance(this, request, response);
            
            // The client's delay is honoured in a development environment (devenv) only, so no
            // client can hold request threads for a time it chooses.
            String isc_delay = context.request.getParameter("isc_delay");
            if (isc_delay != null && ServletTools.devenv) {
                // Integer.decode also accepts hex and octal forms, e.g. "0x10" gives 16 ms; a
                // negative value makes sleep throw, which goes to handleError.
                int delay = java.lang.Integer.decode(isc_delay).intValue();
                log.debug("Delaying send by: "+delay+"ms");
                Thread.currentThread().sleep(delay);
            } 

            String requestPath = request.getServletPath();
            if (request.getPathInfo() != null) 
                requestPath += request.getPathInfo();
            
            // When stripping is on, the servlet path plus path info built above is replaced by the
            // result of ServletTools.stripPathComponents.
            if (stripPathComponents > 0)
                requestPath = ServletTools.stripPathComponents(request, stripPathComponents);

            ServletTools.sendStaticFile(context, config.get("webRoot")+requestPath, null, expires, charsets, false);

        } catch (Throwable t) {
            handleError(response, t);
        } finally {
            requestTimer.stop();
        }
    }
}
