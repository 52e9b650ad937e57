package com.belvenix.rpc;

import com.belvenix.auth.Authentication;
import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceBeanFilter;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.datasource.PartialCommitException;
import com.belvenix.datasource.ValidationContext;
import com.belvenix.io.ISCFile;
import com.belvenix.js.IBeanFilter;
import com.belvenix.js.JSONFilter;
import com.belvenix.js.JSTranslater;
import com.belvenix.js.KeepPropertiesBeanFilter;
import com.belvenix.js.UnconvertableException;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;
import com.belvenix.servlet.RequestTimer;
import com.belvenix.servlet.ServletTools;
import com.belvenix.util.DataTools;
import com.belvenix.util.IOUtil;
import com.belvenix.velocity.ServletRequestAttributeMapFacade;
import com.belvenix.velocity.SessionAttributeMapFacade;
import com.belvenix.velocity.Velocity;
import com.belvenix.xml.XML;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.map.LinkedMap;

public class RPCManager {

    /**
     * The config values below are read once, when the class loads.
     */
    private static Config config = Config.getGlobal();

    private static int maxRequestDebugLength = config.getInt("RPCManager.maxRequestDebugLength", 1024);

    /**
     * The globals are only defaults; each instance copies them and may override them.
     */
    private static boolean globalOmitNullMapValuesInResponse = config.getBoolean("RPCManager.omitNullMapValuesInResponse", false);
    private static boolean globalPrettyPrintResponse = config.getBoolean("RPCManager.prettyPrintResponse", false);

    /**
     * These enclose the response in XHR output. iframeWrite writes the same text literally.
     */
    public static final String structuredRPCStart = "//isc_RPCResponseStart-->";
    public static final String structuredRPCEnd = "//isc_RPCResponseEnd";

    private RequestContext context;

    public RequestContext getContext() {
        return context;
    }

    private Map responseMap = new HashMap();

    private Long transactionNum;
    private String jsCallback;
    private Map transaction;
    private List requests;
    private boolean responseIsCustom = false;
    private boolean isDownload = false;

    /**
     * Used in the content type of queue responses; a blank value drops the charset parameter.
     */
    private String charset = config.getString("RPCManager.defaultCharset", "UTF-8");
    /**
     * Set during completeResponse when any DSResponse asks for the connection to be closed.
     */
    public boolean closeConnection = false;

    /**
    * Sometimes driven by config, this setting can be per-RPCManager thanks to
    * this method.
    * @param value New value for omitNullMapValuesInResponse
    * @return this RPCManager instance (for chaining)
    */
    public boolean omitNullMapValuesInResponse = globalOmitNullMapValuesInResponse;
    public RPCManager omitNullMapValuesInResponse(boolean value) {
        this.omitNullMapValuesInResponse = value;
        return this;
    }

    /**
    * Sometimes driven by config, this setting can be per-RPCManager thanks to
    * this method.
    */
    public boolean prettyPrintResponse = globalPrettyPrintResponse;
    public RPCManager prettyPrintResponse(boolean value) {
        this.prettyPrintResponse = value;
        return this;
    }

    private Map templateContext = new HashMap();

    /**
    * Returns the map that is to be used as context for Velocity template
    * processing. This map is not used at all except reading from and writing to.
    *
    * @return  Map to be used as template context
    */
    public Map getTemplateContext() {
        return templateContext;
    }

    /**
    * Returns a specific object from the Velocity template context map.
    *
    * @param   key identifies the element to be looked up
    * @return  the element if any, <code>null</code> otherwise
    */
    public Object getFromTemplateContext(Object key) {
        return templateContext.get(key);
    }

    /**
    * Adds a specific object to the Velocity template context map.
    *
    * @param   key identifies the element to be looked up
    * @param   value the element to be stored in the context map, keyed 
    *          by key
    */
    public void addToTemplateContext(Object key, Object value) {
        templateContext.put(key, value);
    }

    public static Logger log = new Logger(RPCManager.class.getName());

    private boolean isExport = false;
    public boolean enableAllDS = false;
    public void enableAllDataSources() {
        enableAllDS = true;
    }

    // convenience method: returns true if the first request is a DSRequest with REST=true
    public boolean isREST(){
        // Passing true skips the multi-request warning.
        DSRequest dsReq = getDSRequest(true);
        if(dsReq != null) {
            return Boolean.TRUE.equals(dsReq.getREST());
        }
        return false;
    }

    // convenience method: returns true if the given object is an instance of 
    // DSRequest and has REST = true
    public boolean isREST(Object req){
        if (req instanceof DSRequest) {
            DSRequest dsReq = (DSRequest) req;
            return Boolean.TRUE.equals(dsReq.getREST());
        }
        return false;
    }


    /**
    * Check whether the request is an RPC request.
    * @param request servlet request
    * @return true if this is a client/server communication 
    */
    public static boolean isRPC(HttpServletRequest request) {
        // Plain substring tests on the raw, undecoded query string. A request without a query
        // string is never an RPC.
        String queryString = request.getQueryString();
        if (queryString == null) return false;
        return (queryString.indexOf("isc_rpc=1") != -1
                || queryString.indexOf("is_isc_rpc=true") != -1);
    }

    /** Check whether the request was sent via XMLHttpRequest. */
    public static boolean isXmlHttp(HttpServletRequest request) {
        String queryString = request.getQueryString();
        if (queryString == null) return false;
        return (queryString.indexOf("isc_xhr=1") != -1
                || queryString.indexOf("xmlHttp=true") != -1);
    }

    /**
    * Get the transaction number from the request, if any.
    * @param request servlet request
    * @return the transaction number or -1 if there isn't one.
    */
    public static long getTransactionNum(HttpServletRequest request){
        // isc_tnum wins over iscTNum. A missing or unparsable value such as "abc" gives -1, and
        // the parse error is logged.
        try{
            Map queryParams = ServletTools.parseQueryString(
                    (request.getQueryString()));
            String transactionNum = (String)queryParams.get("isc_tnum");
            if (transactionNum == null) 
                transactionNum = (String) queryParams.get("iscTNum"); 

            if (transactionNum == null) return -1;

            return Long.valueOf(transactionNum).longValue();
        } catch (Exception e) {
            log.warn("Error parsing transaction from query params", e);
            return -1;
        }
    }

    /**
    * Get the version of the client that made this request.
    * @param request servlet request
    * @return client version, or null if the request does not carry one.
    */
    private static String getClientVersion(HttpServletRequest request) {
        try {
            // isc_v wins over isc_clientVersion; a query string that cannot be parsed gives null.
            Map queryParams = ServletTools.parseQueryString((request.getQueryString()));
            String version = (String)queryParams.get("isc_v");
            if (version == null) version = (String)queryParams.get("isc_clientVersion");
            return version;
        } catch (Exception e) {
            log.warn("Error decoding query string: " + request.getQueryString() + " - can't determine client version");
        }
        return null;
    }

    private void writeDocumentDomain(Writer out) throws IOException {
        // get the document domain from the query string and write an assignment
        // to the document domain setter
        String documentDomain = getDocumentDomain(this.context.request);
        // Backslashes are escaped first so the backslashes added before quotes are not doubled,
        // and "<" becomes \x3C. "a'b" is written as 'a\'b'.
        if (documentDomain != null) {
            // escape the value so it cannot leave the JS string literal
            String escapedDomain = documentDomain.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3C");
            out.write("<SCRIPT>document.domain = '" + escapedDomain + "';</SCRIPT>\n");
        }
    }

    /**
    * Get the docDomain from the request, if any.
    * @param request servlet request
    * @return the docDomain or null if there isn't one.
    */
    private static String getDocumentDomain(HttpServletRequest request){
        try{
            Map queryParams = ServletTools.parseQueryString(
                    (request.getQueryString()));
            // isc_dd wins over docDomain.
            String dd = (String)queryParams.get("isc_dd");
            if (dd == null) 
                dd = (String) queryParams.get("docDomain"); 
            return dd;
        } catch (Exception e) {
            log.warn("Error decoding query string: " + request.getQueryString() + " - can't determine docDomain");
        }
        return null;
    }

    public RPCManager(Servlet servlet,
                      HttpServletRequest request, HttpServletResponse response) throws Exception {
        this(servlet, request, response, null);
    }

    /**
     * Parsing happens inside the constructor, so a non-RPC or malformed request fails
     * construction. A supplied parser replaces the built-in parsing and is expected to fill the
     * queue through addRequest.
     */
    public RPCManager(Servlet servlet,
                      HttpServletRequest request, HttpServletResponse response, 
                      HttpServletRequestParser parser) throws Exception {
        if (request == null) {
            throw new Exception("RPCManager constructor was passed a null HttpServletRequest");
        }

        // Establish initial context memory
        this.context = RequestContext.instance(servlet, request, response);

        initLog(request);

        if (parser == null) {
            parseRequest();
        } else {
            parser.parseRequest(this, request);
        }

        // Expose the request and session to templates
        this.addToTemplateContext("servletRequest", new ServletRequestAttributeMapFacade(request));
        this.addToTemplateContext("session", new SessionAttributeMapFacade(request.getSession()));
    }

    /**
     * Uses the ISCFile servlet context and always the built-in parser.
     */
    public RPCManager(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (request == null) {
            throw new Exception("RPCManager constructor was passed a null HttpServletRequest");
        }

        // Establish initial context memory
        context = RequestContext.instance(ISCFile.servletContext, request, response);

        initLog(request);

        parseRequest();

        // Expose the request and session to templates
        this.addToTemplateContext("servletRequest", new ServletRequestAttributeMapFacade(request));
        this.addToTemplateContext("session", new SessionAttributeMapFacade(request.getSession()));
    }

    /**
     * log is static, so this call acts on the logger shared by all RPCManager instances. Only the
     * value "off" changes anything.
     */
    protected void initLog(HttpServletRequest request) {
        // Set client logging on or off if respective param was provided
        if ("off".equals(request.getParameter("isc_rpc_logging"))) {
            log.setInstanceLevel(Logger.OFF);
        }
    }

    /**
     * Output goes to the given Writer instead of the servlet response. The template context
     * entries set by the delegated constructor are put again under the same keys.
     */
    public RPCManager(HttpServletRequest request, HttpServletResponse response, Writer out) throws Exception {
        this(request, response);
        // Override the default writer (the servlet response writer)
        context.setOut(out);

        // Expose the request and session to templates
        this.addToTemplateContext("servletRequest",
                                  new ServletRequestAttributeMapFacade(request));
        this.addToTemplateContext("session",
                                  new SessionAttributeMapFacade(request.getSession()));
    }

    /**
     * Written after the document-domain script in the iframe page, before BODY.
     */
    String customHTML = config.getString("RPCManager.customHTML", null);
    public void setCustomHTML(String customHTML) {
        this.customHTML = customHTML;
    }

    /**
     * completeResponse then writes nothing for this transaction.
     */
    public void doCustomResponse() {
        responseIsCustom = true;
    }

    public void setResponseCharset(String charset) {
        this.charset = charset;
    }

    /**
    * Retrieves the data object from the first request in this RPCManager.
    * <b>Note:</b> if this RPCManager has more than one request, this method
    * will miss some data; call getRequests() or requestCount() instead.
    *
    * @return the data object of the first request
    */
    public Object getData() {
        return getRequest().getData();
    }

    /**
    * Get the first request in this RPCManager if it is a DSRequest, else null.
    * If there is more than one request, it will emit a log warning on the fact.
    * @see #getDSRequest(boolean)
    * @return the first request if it is a DSRequest, or null.
    */
    public DSRequest getDSRequest() {
        return getDSRequest(false);
    }

    /**
    * Get the first request in this RPCManager if it is a DSRequest, else null.
    * If there is more than one request and the passed skipWarning flag is
    * false, it will emit a log warning on the fact.
    *
    * @param skipWarning If true, skip the request count check.
    * @return the first request if it is a DSRequest, or null.
    */
    public DSRequest getDSRequest(boolean skipWarning) {
        // requests stays null until addRequest runs, and an empty queue makes get(0) throw, so
        // callers need at least one queued request.
        int requestCount = requestCount();
        if (requestCount > 1 && !skipWarning ) {
            log.warn("getDSRequest() on multiop RPC ("
                    + requestCount + " requests pending) ", new Exception());
        }
        Object req = this.requests.get(0);
        if (req instanceof DSRequest) return (DSRequest) req;
        else return null;
    }

    /**
    * Get the first request present in this RPCManager. If there are multiple
    * requests queued in this RPCManager, the method will issue a log warning
    * on this fact; call getRequests() or requestCount() in that case.
    * @return the first request in this RPCManager (no checks done)
    */
    public RPCRequest getRequest() {
        int requestCount = requestCount();
        if (requestCount > 1) {
            log.warn("getRequest() on multiop RPC ("
                    + requestCount + " requests pending) ", new Exception());
        }
        return (RPCRequest) this.requests.get(0);
    }

    /**
    * Retrieve the List of requests queued in this RPCManager.
    * @return the List of queued requests (RPCRequests or DSRequests)
    */
    public List getRequests() {
        return this.requests;
    }

    /**
    * How many requests are queued in this RPCManager?
    * @return the number of requests
    */
    public int requestCount() {
        return this.requests.size();
    }

    /**
    * Send back a response data object to the first request in the queue,
    * wrapped in an RPCResponse.
    * If none remain, then the response queue is sent back to the client.
    *
    * @param data The response data object
    * @throws Exception this is thrown when called twice for a single transaction
    *
    * @see #send(RPCResponse)
    */
    public void send(Object data) throws Exception {
        send(new RPCResponse(data));
    }

    /**
    * Send back an RPCResponse for the first RPCRequest in the queue.
    * If none remain, then the response queue is sent back to the client.
    * This is the appropriate call for transactions that need to return only one
    * bit of data for the first request in the queue.
    *
    * @param rpcResponse  The RPCResponse object
    *
    * @throws Exception
    */
    public void send(RPCResponse rpcResponse) throws Exception {
        // Only the first request is checked for an earlier response.
        RPCRequest rpcRequest = getRequest();
        if (responseMap.get(rpcRequest) != null) {
            throw new Exception(
                "Single-argument send() method called twice.  " +
                "This method may only be called once in response to a single " +
                "RPCRequest.");
        }
        send(rpcRequest, rpcResponse);
    }

    /**
    * Send an RPCResponse to the specified RPCRequest. If none remain, then the
    * response queue is sent back to the client.
    * This is the appropriate calls for RPCTransactions that are processing
    * multiple requests.
    *
    * @param rpcRequest   An RPCRequest object that is associated with this transaction
    * @param rpcResponse  An RPCResponse object containing the response to be
    * sent for this request
    *
    * @throws Exception
    */
    public void send(RPCRequest rpcRequest, RPCResponse rpcResponse) throws Exception {
        // An RPCRequest cannot get a second response. send(DSRequest, DSResponse) has no such
        // check and replaces the earlier one.
        if (responseMap.get(rpcRequest) != null) {
            throw new Exception(
                "send(rpcRequest, rpcResponse) called twice for the same rpcRequest.  " +
                "Only one RPCResponse can be sent to an RPCRequest.");
        }
        responseMap.put(rpcRequest, rpcResponse);
        // Completion is counted by map size, so every key put here must be a queued request. The
        // send that brings the map up to the queue size writes the output.
        if (responseMap.size() == this.requestCount()) {
            completeResponse();
        }
    }

    /**
    * Send back a data object with a success status to the given RPCRequest.
    * @param rpcRequest an RPCRequest to which we'll send back the specified
    * object
    * @param data the object representing response data; we send this back
    * straight in the <code>data</code> property of the response queue.
    * @throws Exception Thrown if the <code>send</code> call scans for a 
    * pre-existent response and finds one.
    *
    * @see #send(RPCRequest,RPCResponse)
    */
    public void send(RPCRequest rpcRequest, Object data) throws Exception {
        RPCResponse rpcResponse = new RPCResponse();
        rpcResponse.setData(data);
        rpcResponse.setStatus(RPCResponse.STATUS_SUCCESS);
        send(rpcRequest, rpcResponse);
    }

    /**
    * Convenience method to convert an XML string to a map or array of maps
    * and then call send(rpcRequest, data).
    *
    * @param rpcRequest specified RPCRequest that's associated with this 
    * operation 
    * @param xml String containing XML data to send back to the client in an
    * <code>RPCResponse</code> 
    * @throws Exception Thrown if the <code>send</code> call scans for a 
    * pre-existent response and finds one.
    */
    public void sendXMLString(RPCRequest rpcRequest, String xml) throws Exception {
        ValidationContext validationContext = new ValidationContext();
        Object data = XML.toDSRecords( new StringReader(xml), validationContext); 
        send(rpcRequest, data);
    }

    /**
    * Register the specified DSResponse as the response to the specified
    * DSRequest. If none remain, then the response queue is sent back to the client.
    * This is the appropriate call for RPCTransactions that are processing
    * multiple requests.
    *
    * @param dsRequest  an DSRequest object that is associated with this DataSource
    * @param dsResponse  an DSResponse object containing the response to be
    * sent for this request
    * @throws Exception May be thrown by {@link #completeResponse}.
    *
    */
    public void send(DSRequest dsRequest, DSResponse dsResponse) throws Exception {
        // The download and export flags are sticky: once any DSRequest sets one, it stays on for
        // the transaction.
        if (!isDownload)
            isDownload = dsRequest.isDownload();
        if (!isExport)
            isExport = dsRequest.isExport();
        // A second response for the same DSRequest replaces the first and leaves the count
        // unchanged.
        responseMap.put(dsRequest, dsResponse);
        if (responseMap.size() == this.requestCount()) {
            // all responses are in, complete the RPC
            completeResponse();
        }
        // otherwise we're processing a multi-request transaction and are
        // waiting for more responses - don't complete yet
    }

    /**
    * Send back a data object with a success status to the given DSRequest,
    * wrapped in a new DSResponse for the request's DataSource.
    * @see #send(DSRequest, DSResponse)
    */
    public void send(DSRequest dsRequest, Object data) throws Exception {
        // A null dsRequest gets a response without a DataSource.
        DSResponse dsResponse = new DSResponse(dsRequest == null ? null :
                dsRequest.getDataSource());
        dsResponse.setData(data);
        dsResponse.setStatus(DSResponse.STATUS_SUCCESS);
        send(dsRequest, dsResponse);
    }

    /**
    * Convenience method to convert an XML string to a map or array of maps
    * and then call send(dsRequest, data).
    */
    public void sendXMLString(DSRequest dsRequest, String xml) throws Exception {
        ValidationContext validationContext = new ValidationContext();
        Object data = XML.toDSRecords( new StringReader(xml), validationContext); 
        send(dsRequest, data);
    }

    /**
    * Send back an RPCResponse with the data "success" to the given request.
    * 
    * @param rpcRequest mandatory: the request associated with this response
    */
    public void sendSuccess(RPCRequest rpcRequest) throws Exception {
        RPCResponse rpcResponse = new RPCResponse("success");
        send(rpcRequest, rpcResponse);
    }

    /**
    * Convenience method that works for both RPCRequests and DSRequests.
    * With an RPCRequest, send an RPCResponse with a failure status.
    * With a DSRequest, send a DSResponse with a failure status.
    * @param request RPCRequest or DSRequest to respond to
    * @param error the error message, sent as the response data
    * @throws Exception if the <code>send</code> method does; see its
    * documentation.
    * @see #send(RPCRequest, RPCResponse)
    * @see #send(DSRequest, DSResponse)
    */
    public void sendFailure(Object request, String error) throws Exception {
        // Anything that is not a DSRequest is cast to RPCRequest.
        if (request instanceof DSRequest) {
            DSResponse dsResponse = new DSResponse(((DSRequest)request).getDataSource(), 
                DSResponse.STATUS_FAILURE);
            dsResponse.setData(error);
            this.send((DSRequest) request, dsResponse);
        } else {
            RPCResponse rpcResponse = new RPCResponse(error);
            rpcResponse.setStatus(RPCResponse.STATUS_FAILURE);
            this.send((RPCRequest) request, rpcResponse);
        }
    }

    public void sendFailure(Object request, Throwable t) throws Exception {
        // The data sent is the full stack trace of the underlying cause, with reflection wrappers
        // removed.
        sendFailure(request, DataTools.getStackTrace(Reflection.getRealTargetException(t)));
    }
    
    /**
     * Wraps response data so it is serialized through a DataSource field filter. Data is returned
     * unchanged when there is no DataSource or the response bypasses filtering.
     */
    public static Object filterDSResponseData(DSResponse dsResponse, DataSource ds) throws Exception {
        Map jsResponse = dsResponse.getJSResponse();
        Object data = jsResponse.get("data");
        
        if (ds == null || dsResponse.getBypassDataFilter()) {
            return data;
        }
        
        if (data instanceof JSONFilter) {
            IBeanFilter beanFilter = ((JSONFilter)data).getBeanFilter();
            // A KeepPropertiesBeanFilter is replaced by a DataSource filter keeping the same
            // properties; any other filter is left alone.
            if (beanFilter instanceof KeepPropertiesBeanFilter) {
                Collection propsToKeep = ((KeepPropertiesBeanFilter)beanFilter).getPropsToKeep();
                Object obj = ((JSONFilter)data).getObj();
                IBeanFilter newFilter = new DataSourceBeanFilter(ds, propsToKeep);
                return new JSONFilter(obj, newFilter); 
            }

            // any other existing filter is kept as is
            return data;
        }

        // Precedence: the response's own dropExtraFields, then the DataSource's if it defines one,
        // then the DSResponse.dropExtraFields config value, which defaults to false.
        boolean dropExtraFields = config.getBoolean("DSResponse.dropExtraFields", false);
        if (dsResponse.getDropExtraFields() != null) {
            // dsRequest.setDropExtraFields()
            dropExtraFields = dsResponse.getDropExtraFields().booleanValue();
            log.debug("DMI response, dropExtraFields: " + dropExtraFields);
        } else {
            if (ds.dropExtraFieldsDefined()) {
                // DataSource.dropExtraFields
                dropExtraFields = ds.dropExtraFields();
            }
            log.debug("non-DMI response, dropExtraFields: " + dropExtraFields);
        }
        return new JSONFilter(data,  ds, dropExtraFields);
    }
        
    /**
     * Like the two-argument form, but the filter also applies the request's consolidated outputs
     * and dropped fields and keeps additionalOutputs. Data already wrapped in a JSONFilter goes to
     * the two-argument form instead.
     */
    public static Object filterDSResponseData(DSRequest dsRequest, DSResponse dsResponse, DataSource ds) throws Exception {
        Map jsResponse = dsResponse.getJSResponse();
        Object data = jsResponse.get("data");
        
        if (ds == null || dsResponse.getBypassDataFilter()) {
            return data;
        }

        if (data instanceof JSONFilter) {
            return RPCManager.filterDSResponseData(dsResponse, ds);
        }
        
        boolean dropExtraFields = config.getBoolean("DSResponse.dropExtraFields", false);
        if (dsResponse.getDropExtraFields() != null) {
            // dsRequest.setDropExtraFields()
            dropExtraFields = dsResponse.getDropExtraFields().booleanValue();
            log.debug("DMI response, dropExtraFields: " + dropExtraFields);
        } else {
            if (ds.dropExtraFieldsDefined()) {
                // DataSource.dropExtraFields
                dropExtraFields = ds.dropExtraFields();
            }
            log.debug("non-DMI response, dropExtraFields: " + dropExtraFields);
        }

        final List additionalOutputs = dsRequest.getAdditionalOutputs();
        DataSourceBeanFilter filter = new DataSourceBeanFilter(ds, 
            dsRequest.getConsolidatedOutputs(),
            dsRequest.getDroppedFields(),
            dropExtraFields, true) {
            public Map filter(Object obj, ValidationContext validationContext) throws Exception {
                Map record = super.filter(obj, validationContext);
                // what additionalOutputs asks for is kept, though the DataSource does not declare it
                for (Iterator i = additionalOutputs.iterator(); i.hasNext();) {
                    String name = ((DSField)i.next()).getName();
                    // Only names the DataSource does not declare are copied, and only from Map
                    // source objects that contain them.
                    if (dataSource.getField(name) == null && obj instanceof Map && ((Map)obj).containsKey(name)) {
                        record.put(name, ((Map)obj).get(name));
                    }
                }
                return record;
            }
        };
        return new JSONFilter(data,  filter);
    }

    /**
     * Runs from the send() that delivers the last response. Flags set by send(DSRequest,
     * DSResponse) choose one of three outputs: a file download, a data export, or the serialized
     * response queue. Download and export use only the first request. The finally block also runs
     * on every early return, so DSRequests not freed on execute are always freed.
     */
    private void completeResponse() throws Exception {
        try {
            // A custom response means the caller writes the output. Nothing is written here, but
            // request resources are still freed in the finally block.
            if (responseIsCustom) return;
            if (isDownload) {
                String mimeType = ServletTools.mimeTypeForContext(context);
                if (mimeType != null) {
                    context.setContentType(mimeType);
                }
                DSRequest dsRequest = (DSRequest)getRequests().get(0);
                DSResponse dsResponse = (DSResponse)responseMap.get(dsRequest);
                Object dataObj = dsResponse.getData();
                Map data = dsResponse.getRecord();
                if (data == null) {
                    log.warn("dsResponse.getRecord() returned null when attempting to process " +
                        "a data member of type " + 
                        (dataObj == null ? "null" : dataObj.getClass().getName()) + ". Can't continue.");
                    return;
                }
                String fileName = dsRequest.getDownloadFileName();
                String fieldName = dsRequest.getDownloadFieldName();
                DSField field = dsRequest.getDataSource().getField(fieldName);
                String nativeName = field.getNativeName();
                if (nativeName == null) nativeName = fieldName;
                long contentLength = 0;
                Object lengthObj = data.get(nativeName + "_filesize");
                // The size is read from a <nativeName>_filesize entry and may be a decimal string;
                // "1024.0" becomes 1024. A missing or zero size sends no Content-Length.
                if (lengthObj != null) contentLength = Double.valueOf(lengthObj.toString()).longValue();
                Object inputStreamObj = data.get(fieldName);
                if (!(inputStreamObj instanceof InputStream)) {
                    log.warn("dsResponse.getData().get(\"" + fieldName + "\") returned " +
                        (inputStreamObj == null ? 
                            "null " : 
                            " an instance of " + inputStreamObj.getClass().getName()) +
                        " when we were expecting an InputStream. Can't continue.");
                    return;
                }
                InputStream is = (InputStream)inputStreamObj;

                String fileNameEncoding;
                if (fileName != null) {
                    fileNameEncoding = encodeParameter("fileName", fileName);
                } else {
                    fileNameEncoding = "";
                }
                // downloadFile makes the browser save the file; any other operation type shows it
                // inline.
                if (dsRequest.getOperationType().equals("downloadFile")) {
                    context.response.addHeader("content-disposition",
                        "attachment; " + fileNameEncoding);
                } else {
                    context.response.addHeader("content-disposition",
                            "inline; " + fileNameEncoding);
                }

                if (contentLength > 0) context.response.setContentLength((int) contentLength);
                OutputStream os = context.response.getOutputStream();
                IOUtil.copyStreams(is, os);
                os.flush();
    
                return;
            } else if (isExport) {
                DSRequest dsRequest = (DSRequest)getRequests().get(0);

                DSResponse dsResponse = (DSResponse)responseMap.get(dsRequest);

                // Clients may not choose JSON export themselves. When the response leaves exportAs
                // empty and the request asks for "json", the operation binding must declare
                // exportAs "json"; otherwise an error text is written and nothing is exported.
                if (((dsResponse.getExportAs() == null || 
                      "".equals(dsResponse.getExportAs())) &&
                     "json".equals(dsRequest.getExportAs()))) 
                {
                    Map opBinding = dsRequest.getDataSource().getOperationBinding(dsRequest);
                    if (opBinding == null || !"json".equals(opBinding.get("exportAs"))) {
                        String err = "For security reasons, client is not allowed to specify exportAs: 'json'." +
                                    "  Either use a different format or create an operationBinding that " +
                                    "specifies exportAs: 'json' instead.";
                        log.warn(err);
                        context.out().write(err);
                        return;
                    }
                }

                // Request export settings are copied onto the response first, so the checks and
                // getters below see them.
                dsRequest.copyExportSettingsToResponse(dsResponse);
                // With neither destination requested, nothing is written.
                if (!dsResponse.shouldExportToClient() && 
                    !dsResponse.shouldExportToFilesystem()) return;

                List data = new ArrayList();
                Iterator iterator = null;
                Object initData = dsResponse.getData();
                // The data becomes a List, or an Iterator is kept to stream it. Arrays are copied;
                // any other value, null included, becomes a one-element list.
                if (initData instanceof List) {
                    data = (List)initData;
                } else if (initData instanceof Object[]) {
                    Object[] arr = (Object[])initData;
                    for (int i = 0; i < arr.length; i++) {
                        data.add(arr[i]);
                    }
                } else if (initData instanceof Iterator) {
                    iterator = (Iterator)initData;
                } else {
                    data.add(initData);
                }

                Map fieldMap = dsResponse.getExportFieldTitles();
                boolean receivedTitleMap = true;

                // A title map set on the response is used unchanged; titles are only computed
                // below when none was given.
                if (fieldMap == null) {
                    fieldMap = new HashMap();
                    receivedTitleMap = false;
                }
                DataSource ds = dsResponse.getDataSource() != null 
                                ? dsResponse.getDataSource() 
                                : dsRequest.getDataSource();
                List fieldNames = dsResponse.getExportFields();
                List finalFields = new ArrayList();
                // A missing or empty field list exports every field of the DataSource.
                if (fieldNames == null || fieldNames.isEmpty()) {
                    fieldNames = ds.getFieldNames();
                }
                String exportAs = dsResponse.getExportAs();
                if(exportAs != null){
                	exportAs = exportAs.toLowerCase();
                }
                // The format defaults to csv and is compared in lower case below.
                if (exportAs == null) exportAs = "csv";
                String lineBreakStyle = dsResponse.getLineBreakStyle();
                if(lineBreakStyle != null){
                    lineBreakStyle = lineBreakStyle.toLowerCase();
                }
                String separatorChar = dsResponse.getExportTitleSeparatorChar(); 
                for (int i = 0; i < fieldNames.size(); i++) {
                    String fieldName = (String)fieldNames.get(i);
                    String fieldTitle = fieldName;
                    DSField field = ds.getField(fieldName);
                    // Hidden fields and names the DataSource does not know keep their field name
                    // as title. Otherwise exportTitle wins over the field title.
                    if (field != null &&
                        !field.getBoolean("hidden")) 
                    {
                        fieldTitle = field.getProperty("exportTitle") != null ? 
                                     field.getProperty("exportTitle") : field.getTitle();
                    }
                    // XML titles have $ & < > ( ) and spaces replaced by the separator. With
                    // separator "_", "Unit Price ($)" becomes "Unit_Price____"; with no separator
                    // it becomes "UnitPrice".
                    if (exportAs.equals("xml")) {
                        if (separatorChar == null) separatorChar = "";
                        if (fieldTitle == null) fieldTitle = fieldName;
                        fieldTitle = fieldTitle.replaceAll("[$&<>() ]", separatorChar);
                    }
                    if (!receivedTitleMap) {
                        fieldMap.put(fieldName, fieldTitle);
                    }
                    finalFields.add(fieldName);
                }
                Map settings = new LinkedMap();
                settings.put("exportAs",          exportAs);
                settings.put("lineBreakStyle",    lineBreakStyle);
                settings.put("exportDelimiter",   dsResponse.getExportDelimiter());
                settings.put("dataSource",        ds);
                settings.put("exportFields",      finalFields);
                settings.put("exportHeader",      dsResponse.getExportHeader());
                settings.put("exportFooter",      dsResponse.getExportFooter());

                DataExport de = DataExport.getDataExport(settings, dsRequest);
    
                OutputStream os1 = null;
                OutputStream os2 = null;

                String fileName = dsResponse.getExportFilename();
                if (fileName == null) fileName = "export";
                // An extension is added only when the name has no dot. "export" becomes
                // "export.xlsx" for ooxml and "export.csv" for csv; "report.v2" is left as is.
                if (fileName.indexOf(".") == -1) {
                    fileName += "." + (exportAs.equals("ooxml") ? "xlsx" : exportAs);
                }

                String qname = config.getPath("export.location");

                // The path is export.location, the export path and the file name, joined with "/":
                // "/data/exports", "daily" and "export.csv" give "/data/exports/daily/export.csv".
                // The result must lie inside export.location, or a SecurityException is thrown
                // before any file is opened.
                if (dsResponse.shouldExportToFilesystem()) {
                    if (qname == null) qname = "";
                    if (!qname.endsWith("/") && qname.length() > 0) qname += "/";
                    String exportLocation = qname;
                    String path = dsResponse.getExportPath(); 
                    if (path != null) qname += path;

                    // add a separator after adding the directory path
                    if (!qname.endsWith("/") && qname.length() > 0) qname += "/";
                    if (fileName != null) qname += fileName;
                    if (!DSRequest.isWithinFolder(exportLocation, qname)) {
                        throw new SecurityException("Export file '" + qname + "' is outside the export location");
                    }
                    os1 = new BufferedOutputStream(new FileOutputStream(qname));
                }

                if (dsResponse.shouldExportToClient()) {
                    String fileNameEncoding = encodeParameter("fileName", fileName);

                    if ("download".equals(dsResponse.getExportDisplay())) {
	                    context.response.addHeader("content-disposition",
	                        "attachment; " + fileNameEncoding);
	
	                    // send a different MIME type to tell the browser to pop-up a save/open dialog
	                    context.setContentType(DataExport.getMimeTypeForFormat(exportAs));
                    } else { // display inline exports in the browser
                    	context.response.addHeader("content-disposition", 
                            "inline; " + fileNameEncoding);
                    }
    
                    // With both destinations the file gets os1 and the client os2. A client-only
                    // export writes to os1.
                    if (os1 == null) {
                        os1 = new BufferedOutputStream(context.response.getOutputStream());
                    } else {
                        os2 = new BufferedOutputStream(context.response.getOutputStream());
                    }
                }

                if (iterator == null) iterator = data.iterator();

                int contentLength = de.exportResultSet(iterator, fieldMap, os1, os2);
                
                // Client exports end here with the returned byte count as Content-Length. A
                // filesystem-only export instead answers with a success message naming the file
                // path.
                if (dsResponse.shouldExportToClient()) {
                    context.response.setContentLength(contentLength);
                    return;
                }
                JSTranslater jsTrans = JSTranslater.instance();
                jsTrans.omitNullMapValues(omitNullMapValuesInResponse);
                jsTrans.enablePrettyPrinting(prettyPrintResponse);
                jsTrans = setEnumProperties(jsTrans);
                ValidationContext vc = new ValidationContext();
                vc.setDSRequest(dsRequest);
                jsTrans.setTypeLookupVC(vc);

                DSResponse clientResponse = new DSResponse();
                clientResponse.setStatus(DSResponse.STATUS_SUCCESS);
                clientResponse.setData("Successfully exported " + qname);
                List responseList = new ArrayList();
				
                responseList.add(clientResponse.getJSResponse());
				
                jsTrans.toJS(responseList, context.out());
                return;
            } else { // not a download/export
                // Without a response object the request is never treated as XHR, so the iframe
                // format is used.
                boolean isXMLHttp = context.response != null ?
                           isXmlHttp(context.request) :
                           false;
            
                try {
                    context.setNoCacheHeaders();
                } catch (Exception e) {
                    log.warn(e.toString());
                }
                try {
                    String contentType = isXMLHttp ? "text/plain" : "text/html";
                    // A null or blank charset sends the content type without a charset parameter.
                    if (charset != null && !charset.trim().equals("")) {
                        contentType += "; charset=" + charset; 
                    }
                    context.setContentType(contentType);
                    log.debug("Content type for RPC transaction: " + contentType);
                } catch (Exception e) {
                    log.warn(e.toString());
                }
                // Get the client output, buffering it if we want to output it to the 
                // server console as well as sending it to the client, else use the regular
                // context output.
                Writer out;
                // Buffering is skipped when the first DSRequest streams its results, so streamed
                // output goes straight to the client.
                if (config.getBoolean("IDACall.showClientOutput", false) &&
                    (getDSRequest(true) == null ||
                         !getDSRequest(true).shouldStreamResults()))  
                {
                    out = new StringWriter();
                } else {
                   out = context.out();
                }

                // Judged on the statuses before callbacks run. Statuses changed by onFailure or
                // onSuccess are picked up again in the loop below.
                boolean failure = queueHasFailures();

                // set when something fails during onSuccess processing
                boolean partialCommit = false;

                // Callback errors must not stop the response. A partial commit or any other
                // exception is logged, and the responses are still written.
                try {
                    if (failure) onFailure();
                    else onSuccess();
                } catch (PartialCommitException pce) {
                    partialCommit = true;
                } catch (Exception e) {
                    log.warn(DataTools.getStackTrace(Reflection.getRealTargetException(e)));
                    // just carry on...
                }
        
                // Must run before serialization: InputStream values in fields marked for encoding
                // are replaced by base64 text.
                encodeBinaryStreams();

                // Collect the responses in request order
                List orderedResponseList = new ArrayList();
                
                // Responses are written in queue order, not in the order send() was called. A
                // request without a response fails the whole output.
                for (Iterator i = requests.iterator(); i.hasNext();) {
                    Object request = i.next();
                    Object response = responseMap.get(request);
                    if (response == null) {
                        throw new Exception("No response for request: " + request.toString());
                    }
                    if (response instanceof RPCResponse) {
                        // An RPCResponse is reduced to its data and status.
                        Map payload = new HashMap();
                        payload.put("data", ((RPCResponse)response).getData());
                        payload.put("status", new Integer(((RPCResponse)response).getStatus()));
                        orderedResponseList.add(payload);
                        if (((RPCResponse)response).getStatus() < 0) {
                            failure = true;
                        }
                    } else if (response instanceof DSResponse) {
                        DSResponse dsResponse = (DSResponse) response;
                        if (dsResponse.wantsConnectionClosed()) {
                            closeConnection = true;
                        }
                        
                        if (dsResponse.getStatus() < 0) {
                            failure = true;
                        }
                        Map jsResponse = dsResponse.getJSResponse(true);

                        DSRequest dsRequest = (DSRequest) request;
                        String dsName = dsRequest.getDataSourceName();
                        // A request with a DataSource name has its data filtered through that
                        // DataSource, which is borrowed and always freed again.
                        if (dsName != null) {
                            DataSource ds = DataSourceManager.get(dsName, dsRequest);
                            try {
                                Object data = filterDSResponseData(dsRequest, dsResponse, ds);
                                jsResponse.put("data", data);
                            } finally {
                                DataSourceManager.free(ds);
                            }
                        }
                        orderedResponseList.add(jsResponse);
                    }
                }
    
                DSRequest dsReq = getDSRequest(true);
                
                // Non-XHR, non-REST responses go into an HTML page for a hidden frame. REST
                // responses are raw JSON or XML, with the request's JSON prefix and suffix only
                // when not XHR and wrapping is on. XHR responses are enclosed in the structured
                // markers.
                if (!isXMLHttp && !isREST(dsReq)) {
                    iframeWrite(out, true, orderedResponseList);
                } else {
                    if (isREST(dsReq)) {
                        if (!isXMLHttp && dsReq.getWrapJSONResponses() && "json".equalsIgnoreCase(dsReq.getDataFormat())) {
                            out.write(dsReq.getJsonPrefix());
                        }
                    } else {
                        // for xmlHttp responses, write the structured response markers
                        out.write(structuredRPCStart);
                    }

                    JSTranslater jsTrans = JSTranslater.instance();
                    jsTrans.omitNullMapValues(omitNullMapValuesInResponse);
                    jsTrans.enablePrettyPrinting(prettyPrintResponse);
                    jsTrans = setEnumProperties(jsTrans);
                    ValidationContext vc = new ValidationContext();
                    vc.setDSRequest(dsReq);
                    jsTrans.setTypeLookupVC(vc);
                    
                    if (isREST(dsReq)) {
                        // set strict JSON mode
                        jsTrans.strictJSONMode();
           
                        // write date values using the xml schema date format
                        jsTrans.setWriteXMLSchemaDate(true);
                        // JSON REST wraps each response as {"response": ...}. One response is
                        // written as that object, several as a list of them.
                        if ("json".equalsIgnoreCase((dsReq.getDataFormat()))) { 
                            if (orderedResponseList.size() > 1) {
                                List restList = new ArrayList();
                                for(int index = 0; index < orderedResponseList.size(); index++) {
                                    Map restContainer = new LinkedMap();
                                    restContainer.put("response", orderedResponseList.get(index));
                                    restList.add(restContainer);
                                }
                                jsTrans.toJS(restList, out);
                            } else {
                                Map restContainer = new LinkedMap();
                                restContainer.put("response", orderedResponseList.get(0));
                                jsTrans.toJS(restContainer, out);
                            }
                        } else {
                            // return XML data
                            StringWriter sw = new StringWriter();
                            sw.write("<?xml version=\"1.0\"?>\n");
                            // The <responses> element appears only for more than one response,
                            // matching the JSON single/list rule.
                            if (orderedResponseList.size() > 1) {
                                sw.write("<responses>\n");
                            }
                            
                            // This walks the queue directly and casts every request to DSRequest.
                            for (int index = 0; index < requests.size(); index++) {
                                dsReq = (DSRequest) requests.get(index);
                                DSResponse response = (DSResponse) responseMap.get(dsReq);
                                response.setDataSource(dsReq.getDataSource());
                                sw.write("<response>\n");
                                sw.write("<status>" + response.getStatus() + "</status>\n");
                                Object queueStatus = response.getProperty("queueStatus"); 
                                if (queueStatus != null) {
                                    sw.write("<queueStatus>" + queueStatus + "</queueStatus>");
                                }
                                if (response.statusIsSuccess()) {
                                    sw.write("<startRow>" + response.getStartRow() + "</startRow>\n");
                                    sw.write("<endRow>" + response.getEndRow() + "</endRow>\n");
                                    sw.write("<totalRows>" + response.getTotalRows() + "</totalRows>\n");
                                    sw.write("<data>\n");
                                    response.getData();
                                    XML.recordsToXML("record", response.getRecords(), sw, false, dsReq);
                                    sw.write("</data>\n");
                                } else {
                                    // failure - write out errors
                                    XML.recordToXML("errors", 
                                            response.getErrorReport(), sw, false, dsReq);
                                }
                                sw.write("</response>\n");
                                
                            }
    
                            if (orderedResponseList.size() > 1) {
                                sw.write("</responses>");
                            }
                            out.write(sw.toString());
                        }
                    } else {
                        jsTrans.toJS(orderedResponseList, out);
                    }
                    
                    // The content type is set again after writing because the REST format decides
                    // it: application/json for JSON, text/xml otherwise.
                    if (isREST(dsReq)) {
                        if (!isXMLHttp && dsReq.getWrapJSONResponses() && 
                            "json".equalsIgnoreCase((dsReq.getDataFormat()))) 
                        {
                            out.write(dsReq.getJsonSuffix());
                        }
                        
                        // Overwrite the setting to make sure REST is using the correct response 
                        // content type
                        if ("json".equalsIgnoreCase((dsReq.getDataFormat()))) {
                            context.response.setContentType("application/json");
                        } else {
                            context.response.setContentType("text/xml");
                        }
                    } else {
                        out.write(structuredRPCEnd);
                    }
                }
    
                out.flush();
    
                // Buffered output reaches the client only here; with devenv on it is also logged.
                if (out instanceof StringWriter) {
                    String output = out.toString();
                    int outputSize = output.length();
                    log.debug("Uncompressed result size: "+outputSize+" bytes");
                    context.out().write(output);
                    context.out().flush();
                    if (config.getBoolean("devenv", false)) {
                        log.debug("Output to client", output);
                    }
                }
            } // else not a download
        } catch (Exception e) {
            // On any error the failure callbacks get a chance to roll back. Their exceptions are
            // logged and other throwables dropped, so the original exception is the one rethrown.
            try {
                onFailure();
            } catch (Exception failureException) {
                log.warn(
                  DataTools.getStackTrace(Reflection.getRealTargetException(failureException)));
            } catch (Throwable failureError) {
                // the original exception is rethrown below
            }
            throw e;
        } finally {
            // Requests that stream results are not freed on execute, so they are released here on
            // every path.
            for (Iterator i = requests.iterator(); i.hasNext();) {
                Object request = i.next();
                if (request instanceof DSRequest) {
                    DSRequest dsRequest = (DSRequest) request;
                    if (!dsRequest.getFreeOnExecute()) dsRequest.freeResources();
                }
            }
        }
    }

    /**
     * Any negative status counts as a failure; requests without a response are ignored.
     */
    public boolean queueHasFailures() {
        for (Iterator i = requests.iterator(); i.hasNext();) {
            Object req = i.next();
            Object resp = responseMap.get(req); 
            if (resp instanceof RPCResponse) {
                if (((RPCResponse)resp).getStatus() < 0) return true;
            } else if (resp instanceof DSResponse) {
                if (((DSResponse)resp).getStatus() < 0) return true;
            }
        }
        return false;
    }

    protected void onFailure() throws Exception {
        onFailure(null);
    }

    /**
     * Decides whether the failure must be handled as transactional and sets queueStatus -1 on
     * every DSResponse. It turns successful in-transaction responses into status -10, then
     * notifies callbacks. With testDS set, only requests and DataSource callbacks with that
     * DataSource name are considered, and callback exceptions propagate.
     */
    protected void onFailure(DataSource testDS) throws Exception {
        // run transactional failure only if one of the ops in the queue was
        // actually started, or if the DS is configured to run all ops in the
        // queue under one transaction and queue has actual updates 
        boolean transactionalFailure = false;

        // if we're handling an onSuccess failure by running onFailure on a DS
        // callback, only operations for that DS are considered
        for (Iterator i = requests.iterator(); i.hasNext();) {
            Object obj = i.next();
            if (!(obj instanceof DSRequest)) continue;
            DSRequest req = (DSRequest)obj;

            // we're onFailure of a single DS only - for all others, we're 
            // successful and should not do transactional failures
            if (testDS != null && !req.getDataSource().getName().equals(
                    testDS.getName())) continue;

            // proceed if we're rolling back a single DS, or if the DSResponse
            // for this DSRequest is failing
            DSResponse resp = getResponse((DSRequest) obj); 
            // With testDS every request of that DataSource counts. Otherwise only requests whose
            // response has a negative status count; a request with no response yet is skipped.
            if (testDS != null ||
                (resp != null && resp.getStatus() < 0)) 
            {

                // if we've already started, then a transactional failure is
                // required, so long as the DS wants it
                if (req.getRequestStarted()) {
                    // A started request that is not part of a transaction has nothing to roll
                    // back, so the scan moves on.
                    if (!req.isPartOfTransaction()) continue;
                    transactionalFailure = true;
                    break;
                // else if we have not yet started, but if the DS want its ops 
                // in this queue to be transactional and the current set of
                // queued ops would have already started the DS transaction 
                // were the failure not to have occurred, then a transactional
                // failure is still required
                } else {
                    BasicDataSource ds = (BasicDataSource)req.getDataSource();
                    if (ds.shouldAutoJoinTransaction(req)) {
                        // A request that never started still needs a transactional failure when
                        // its DataSource auto-joins and either would have auto-started the
                        // transaction or an earlier request in the queue is an update.
                        if (ds.shouldAutoStartTransaction(req, true)
                            || requestQueueIncludesPriorUpdate(req)) 
                        {
                            transactionalFailure = true;
                            break;
                        }
                    }
                }
            }
        }

        // mark the queue as failed and flag successful operations that were
        // part of a failed transaction
		for (Iterator i = requests.iterator(); i.hasNext();) {
            Object obj = i.next();
            if (obj instanceof DSRequest) {
                DSResponse resp = getResponse((DSRequest) obj); 
                // Every DSRequest's response is marked -1, whether or not the failure is
                // transactional. This is the queueStatus written in REST XML output.
                resp.setProperty("queueStatus", -1);
                // set the status of any operations that were "innocent victims" -
                // they're still failures, but not the "first cause"
                if (transactionalFailure) {
                    // If we're doing tranactional failure and this is a partial
                    // commit, only set the status on the request for the DS that 
                    // failed during onSuccess, since others have been committed
                    // to their data stores successfully
                    DSRequest req = (DSRequest)obj;
                    if (testDS != null && 
                        (testDS instanceof BasicDataSource) &&
                        (req.getDataSource() instanceof BasicDataSource)) {
                        Object trxObj1 = ((BasicDataSource)testDS).getTransactionObject(req);
                        Object trxObj2 = ((BasicDataSource)req.getDataSource()).getTransactionObject(req);
                        
                        // For a failure found during onSuccess, only requests sharing the failing
                        // DataSource's transaction object are marked. Requests with a different
                        // transaction object keep their status.
                        if (trxObj1 != trxObj2) continue;
                    }
                    // Only responses still at STATUS_SUCCESS become -10. Responses that failed
                    // keep their own status and error data, so the first cause stays visible.
                    if (req.isPartOfTransaction()) {
                        // preserve error message if the failure was persisted
                        if (resp != null && resp.getStatus() == DSResponse.STATUS_SUCCESS) {
                            // transaction failed status
                            resp.setStatus(-10);
                        }
                    }
                }
            }
        }

        // now notify the registered callbacks, DataSources first
        ArrayList list = new ArrayList();
        int dsPosition = 0;
        for (Iterator i = callbacks.iterator(); i.hasNext();) {
            Object obj = i.next();
            // Inserting at dsPosition keeps DataSource callbacks in registration order ahead of
            // all others: callbacks [A, ds1, B, ds2] run as ds1, ds2, A, B.
            if (obj instanceof DataSource) {
                // DataSource callbacks run before all others
                list.add(dsPosition++, obj);
            } else {
                list.add(obj);
            }
        }
        for (Iterator i = list.iterator(); i.hasNext();) {
            RPCManagerCompletionCallback callback = (RPCManagerCompletionCallback)i.next();
            // When undoing a single DataSource, other DataSource callbacks are skipped;
            // non-DataSource callbacks are still notified.
            if (testDS != null && callback instanceof DataSource &&
                !((DataSource) callback).getName().equals(testDS.getName()))
            {
                    continue;
            }

            // With testDS set, a callback exception goes back to onSuccess, which logs it.
            // Otherwise the exception is logged here and the remaining callbacks still run.
            try {
                callback.onFailure(this, transactionalFailure);
            } catch (Exception e) {
                // rethrow if we're trying to undo a prior failure
                if (testDS != null) throw e;
                log.warn("Exception thrown during onFailure processing", e);
            }
        }
    }

    /**
     * Sets queueStatus 0 on every DSResponse, then calls every callback even after one fails. A
     * failing DataSource callback gets onFailure for itself alone, to roll back what it can. All
     * failures are reported together at the end.
     */
    protected void onSuccess() throws Exception {
        for (Iterator i = requests.iterator(); i.hasNext();) {
            Object requestObj = i.next();

            if (requestObj instanceof DSRequest) {
                DSRequest dsRequest = (DSRequest) requestObj;
                DSResponse dsResponse = getResponse(dsRequest);
                // Every DSRequest must already have a response here; completeResponse calls this
                // only after all responses are in.
                dsResponse.setProperty("queueStatus", 0);
            }
        }

        // notify the registered callbacks, DataSources first; failures are
        // logged, rolled back where possible and reported as a partial commit
        List partialCommits = new ArrayList();
        ArrayList list = new ArrayList();
        int dsPosition = 0;
        for (Iterator i = callbacks.iterator(); i.hasNext();) {
            Object obj = i.next();
            // Same ordering as in onFailure: DataSource callbacks first, in registration order,
            // then the rest.
            if (obj instanceof DataSource) {
                // DataSource callbacks run before all others
                list.add(dsPosition++, obj);
            } else {
                list.add(obj);
            }
        }
        for (Iterator i = list.iterator(); i.hasNext();) {
            RPCManagerCompletionCallback callback = (RPCManagerCompletionCallback)i.next();
            try {
                callback.onSuccess(this);
            } catch (Exception e) {
                String warning = "Exception thrown during onSuccess processing in class " + callback.getClass().getName();
                if (callback instanceof DataSource) {
                    warning += " (DataSource " + ((DataSource) callback).getName() + ")" +
                        " - changes might not have been committed";
                    partialCommits.add("DataSource " + ((DataSource) callback).getName());
                    log.warn(warning, e);
                    // call specifically-named onFailure method on this specific 
                    // DataSource callback
                    try {
                        onFailure((DataSource) callback);
                    } catch (Exception e2) {
                        // push ahead anyway and roll back anything we can
                        log.warn("Exception thrown during onFailure processing invoked to handle a failure detected during onSuccess", e2);
                    }

                } else {
                    partialCommits.add(callback.getClass().getName());
                    log.warn(warning, e);
                }
            }
        }

        // Thrown only after every callback ran, e.g. "... Failing classes: [DataSource orders]".
        // completeResponse catches it and still writes the responses.
        if (partialCommits.size() > 0) {
            throw new PartialCommitException("Some callbacks failed during onSuccess processing - " +
                                             "changes might not have been committed.  Failing classes: " +
                                             partialCommits.toString());
        }
    }

    /**
     * Only fields marked shouldEncodeInResponse with InputStream values are touched. Each stream
     * is read and replaced in its record by base64 text. Responses without a DataSource are
     * skipped.
     */
    public void encodeBinaryStreams() throws Exception {
        for (Iterator i = requests.iterator(); i.hasNext();) {
            Object request = i.next();
            if (!(request instanceof DSRequest)) continue;
            DSResponse resp = getResponse((DSRequest) request);
            DataSource ds = resp.getDataSource();
            List data = resp.getRecords(); 
            if (ds == null) continue;
            List fields = ds.getFields();
            for (Iterator j = fields.iterator(); j.hasNext();) {
                DSField field = (DSField) j.next();
                if (field == null || !field.shouldEncodeInResponse()) continue;
                for (Iterator k = data.iterator(); k.hasNext();) {
                    Map record = (Map) k.next();
                    Object value = record.get(field.getName());
                    if (!(value instanceof InputStream)) continue;
                    String encoded = DataTools.base64Encode((InputStream) value);
                    record.put(field.getName(), encoded);
                }
            }
        }
    }

    /**
    * Get the DSResponse object for this DSRequest, if there is one. If there are
    * no responses yet, return null.
    * @param req DSRequest for which we're requesting a DSResponse
    * @return associated DSResponse (if any), or null
    */
    public DSResponse getResponse(DSRequest req) {
        // Also null when the stored response is an RPCResponse.
        Object resp = responseMap.get(req); 
        if (resp instanceof DSResponse) return (DSResponse) resp;
        else return null;
    }

    /**
    * Look for the nearest DSResponse before the current request with a given
    * DataSource name and/or operation type, searching backwards from the
    * current request.
    *
    * @param dsName the DataSource name whose responses we should filter (or null for any DS)
    * @param opType the operation type for which we are looking (or null for any op)
    * @return DSResponse the matching response, or null
    */
    public DSResponse findLastResponse(String dsName, String opType) {
        return findResponse("last", dsName, opType);
    }

    /**
    * Look for the first occurrence of a DSResponse. This method searches for
    * the first occurrence, regardless of position of our current request.
    *
    * @param dsName the DataSource name whose responses we should filter (or null for any DS)
    * @param opType the operation type for which we are looking (or null for any op)
    * @return DSResponse the first occurrence of that DS and/or operation, or null
    *
    * @see #findLastResponse(String,String)
    */
    public DSResponse findFirstResponse(String dsName, String opType) {
        return findResponse("first", dsName, opType);
    }

    /**
    * Get the RPCResponse object for this RPCRequest, if there is one. If there are
    * no responses yet, return null.
    * @param req RPCRequest for which we're requesting a response
    * @return associated RPCResponse (if any), or null
    */
    public RPCResponse getResponse(RPCRequest req) {
        Object resp = responseMap.get(req); 
        if (resp instanceof RPCResponse) return (RPCResponse) resp;
        else return null;
    }

    /**
     * Settings come from the first DSRequest in the queue. If its DataSource is not attached, one
     * is borrowed and freed again. A request without a DataSource name leaves the translator
     * unchanged.
     */
    private JSTranslater setEnumProperties(JSTranslater jsTrans) throws Exception {
        Object requestObj  = null;
        for (int i = 0; i < requests.size() && !(requestObj instanceof DSRequest); i++) {
            requestObj = (requests.get(i));
        }
        if (requestObj instanceof DSRequest) {
            String dsName = ((DSRequest)requestObj).getDataSourceName();
            if (dsName == null) return jsTrans;
            DataSource ds = ((DSRequest)requestObj).getDataSource();
            boolean freeDS = false;
            if (ds == null) {
                ds = DataSourceManager.getDataSource(dsName, (DSRequest)requestObj);
                freeDS = true;
            }
            if (ds == null) return jsTrans;
            try {
                jsTrans.setEnumTranslateStrategy(ds.getEnumTranslateStrategy());
                jsTrans.setEnumOrdinalProperty(ds.getEnumOrdinalProperty());
                jsTrans.setEnumConstantProperty(ds.getEnumConstantProperty());
            } finally {
                if (freeDS) {
                    DataSourceManager.freeDataSource(ds);
                }
            }
        }
        return jsTrans;
    }

    /**
    * Encode a value as a header parameter. Values longer than 78 characters
    * are split into numbered continuation parameters (name*0, name*1, ...).
    * Any part containing special characters is wrapped in quotes.
    */
    public String encodeParameter(String name, String value) {
        // check to see if it contains any tspecials
        Pattern tspecials = Pattern.compile("[<()@,;:/?={} >\"\\[\\]\\t\\\\]");
        // Values of up to 78 characters come back as one name=value pair, e.g.
        // fileName=report.csv, or fileName="my report.csv" when a space or other special character
        // is present. The matcher is re-pointed with reset() at each part, so quoting is decided
        // per part, not for the whole value.
        Matcher matcher = tspecials.matcher(value);

        // short values need no continuation parameters
        if (value.length() <= 78) {
            // quote the value if it has special characters
            if (matcher.find()) {
                return (name + "=" + "\"" + value + "\"");
            }

            return (name + "=" + value);
        }

        int counter = 0;
        String returnVal = "";

        // Each pass moves exactly 78 characters into a numbered part. A part is quoted on its own
        // only if it holds a special character. A 200-character value gives fileName*0 and
        // fileName*1 of 78 characters each, then fileName*2 with the remaining 44, joined by "; ".
        while (value.length() > 78) {
            // take the next 78 chars
            String work = value.substring(0, 78);

            // quote the part if it has special characters
            matcher.reset(work);
            if (matcher.find()) {
                work = "\"" + work + "\"";
            }

            // add this to the return string
            if (counter > 0) {
                returnVal = returnVal + "; ";
            }
            returnVal = returnVal + name + "*" + counter + "=" + work;

            // increment the counter
            counter = counter + 1;

            // set the new value to be the remaining chars
            value = value.substring(78);
        }

        // quote the last part if it has special characters
        matcher.reset(value);
        // This point is reached only for values longer than 78 characters, so the last part of 1
        // to 78 characters always carries a counter of at least 1.
        if (matcher.find()) {
            value = "\"" + value + "\"";
        }

        // append the last part
        if (counter > 0) {
            returnVal = returnVal + "; ";
        }
        returnVal = returnVal + name + "*" + counter + "=" + value;

        return returnVal;
    }

    /**
     * Builds an HTML page whose textarea holds the serialized responses; the body's onload reads
     * it and runs the client's callback. jsCallback goes into a single-quoted attribute. "&" is
     * escaped first so the other entities are not escaped twice, and a null callback is written as
     * the text "null".
     */
    private void iframeWrite(Writer out, boolean structured, Object data) throws IOException, UnconvertableException {
        out.write("<HTML>\n");
        writeDocumentDomain(out);
        if (customHTML != null) {
            out.write(customHTML);
        }
        // the client's callback escaped for the single-quoted attribute; the browser decodes it
        out.write("<BODY ONLOAD='var results = document.formResults.results.value;" 
          + String.valueOf(jsCallback).replace("&", "&amp;").replace("'", "&#39;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;") + "'>");
        // padding line breaks before the results form
        for (int i = 0; i < 18; i++) {
            out.write("<BR>");
        }
        out.write("<FORM name='formResults'><TEXTAREA readonly name='results'>\n");
        if (structured) out.write("//isc_RPCResponseStart-->");
        JSTranslater jsTrans = new JSTranslater();
        jsTrans.quoteForTextArea();
        jsTrans.omitNullMapValues(omitNullMapValuesInResponse);
        jsTrans.enablePrettyPrinting(prettyPrintResponse);
        try{
            // setEnumProperties may throw any Exception; it is wrapped so this method keeps its
            // declared exceptions.
            jsTrans = setEnumProperties(jsTrans);
        } catch (Exception e) {
            UnconvertableException uce = new UnconvertableException();
            uce.initCause(e);
            throw uce;
        }
        jsTrans.toJS(data, out);
        if (structured) out.write("//isc_RPCResponseEnd");
        out.write("</TEXTAREA>");

        out.write("</FORM>\n");
        out.write("</BODY></HTML>");
    }
    
    String serverVersion = config.getString("iscVersionNumber");
    boolean devenv = config.getBoolean("devenv", false);

    /**
     * Fills the queue from the _transaction parameter. It throws for non-RPC requests, a
     * transaction that is not a Map and an operations entry that is not a List. An empty
     * transaction asks the client to retry and throws ClientMustResubmitException.
     */
    private void parseRequest() throws Exception {
        // handle non-RPCtransaction request
        if (!isRPC(this.context.request)) {
            throw new Exception("Non-RPC request ignored.");
        }
        String clientVersion = getClientVersion(this.context.request);
        // A version mismatch only logs a warning, and never in devenv. A client that sends no
        // version is reported as "pre-5.5b2".
        if (!devenv && (clientVersion == null || !clientVersion.equals(serverVersion))) {
            if (clientVersion == null) {
                clientVersion = "pre-5.5b2";
            }
            log.warn("client/server version mismatch.  Client is version: " + clientVersion
                                     + ", server is version: " + serverVersion
                                     + " - mixing different client/server versions is generally not supported." 
                                     + "  If you've installed a more recent client version, try clearing"
                                     + " the browser cache and reloading the page.");
        }

        Map queryParamsMap = new HashMap();
        try{
            queryParamsMap = ServletTools.parseQueryString(this.context.request.getQueryString());
        } catch (Exception e){
            log.error("caught exception parsing queryParams", e); 
        }
        // The query string value wins over a form parameter of the same name.
        String rawTransactionData = (String)queryParamsMap.get("_transaction");
        if (rawTransactionData == null) {
            rawTransactionData = this.context.request.getParameter("_transaction");
        }

        // The retry page is written and flushed before the throw. processRequest catches
        // ClientMustResubmitException and returns without writing more.
        if (rawTransactionData == null || rawTransactionData.equals("")) {
            Writer out = context.out();
            ServletTools.sendHTMLStart(out);
            log.warn("Detected zero-length IDA transaction, asking client to retry.");
            log.warn("Outputting extra debug information:");
            log.warn(this.context.getCookiesAsString());
            log.warn(this.context.getHeadersAsString());
            try {
                log.warn(this.context.getParamsAsString());
            } catch (Exception e) {
                log.warn("Couldn't log params", e);
            }
            writeDocumentDomain(out);
            out.write("<SCRIPT>");
            out.write("parent.isc.RPCManager.retryOperation(window.name);");
            out.write("</SCRIPT>");
            ServletTools.sendHTMLEnd(out);
            out.flush();
            this.context.response.flushBuffer();
            throw new ClientMustResubmitException("");
        }

        Object transactionData = null;
        // A leading "{" after trimming means JS notation; anything else is parsed as XML.
        if (rawTransactionData.trim().startsWith("{")) { // if the transaction starts with a '{', it's a JS transaction
            transactionData = JSTranslater.instance().fromJS(rawTransactionData);
        } else { // must be XML then
            transactionData = XML.toDSRecords(new StringReader(rawTransactionData));
        }

        if (!(transactionData instanceof Map)) {
            throw new Exception("Invalid transaction format: " +
                    (transactionData == null ? "null" : transactionData.getClass().getName()));
        }
        this.transaction = (Map)transactionData;
        this.jsCallback = (String)this.transaction.get("jscallback");
        // The cast requires transactionNum to be a Long or absent.
        this.transactionNum = (Long)this.transaction.get("transactionNum");
        Boolean nullValuesHandling = (Boolean)this.transaction.get("omitNullMapValuesInResponse");

        if (nullValuesHandling != null) {
            // The client can override the configured null-value handling for this transaction.
            this.omitNullMapValuesInResponse(nullValuesHandling);
        }
        Object operationData = this.transaction.get("operations");
        if (!(operationData instanceof List)) {
            throw new Exception("Invalid 'operations' format" +
                                               operationData.getClass().getName());
        }
        List operations = (List)operationData;
        int requestNum = 0;
        log.debug("Processing " + operations.size() + " requests.");
        for (Iterator i = operations.iterator(); i.hasNext();) {
            requestNum++;
            Object payload = i.next();
            RPCRequest rpcRequest = null;
            // Only maps with both appID and operation become DSRequests; anything else becomes an
            // RPCRequest carrying the payload as its data.
            if ((payload instanceof Map) &&
                (((Map)payload).get("appID") != null) && 
                (((Map)payload).get("operation") != null)) 
            {
                Map m = (Map) payload;
                // "where" is accepted as another name for "criteria"; when both are present,
                // "where" replaces "criteria".
                Object criteria = m.remove("where");
                if (criteria != null) {
                    m.put("criteria", criteria);
                }
                DSRequest dsRequest = new DSRequest(m, this.context);
                dsRequest.rpc = this;
                // Streaming requests must keep their resources until the results are written, so
                // completeResponse frees them instead.
                dsRequest.setFreeOnExecute(!dsRequest.shouldStreamResults());
                // with noNullUpdates, null text values in criteria/values become empty strings
                BasicDataSource ds = (BasicDataSource)dsRequest.getDataSource();
                // With noNullUpdates, null values of text-based fields in criteria and values
                // become "": {name: null} turns into {name: ""}. Nulls of other types stay null.
                if (ds != null && DataTools.getBoolean(ds.getConfig(), "noNullUpdates")) {
                    for (Iterator keys = m.keySet().iterator(); keys.hasNext();) {
                        Object key = keys.next();
                        if (key.equals("criteria") || key.equals("values")) {
                            Map values = (Map) m.get(key);
                            for (Iterator vKeys = values.keySet().iterator(); vKeys.hasNext();) {
                                String vKey = (String) vKeys.next();
                                Object value = values.get(vKey);
                                if (value == null) {
                                    DSField field = ds.getField(vKey);
                                    if (ds.getSimpleBaseType(field.getType()).equals("text")) {
                                        values.put(vKey, "");
                                    }
                                }
                            }
                        }
                    }
                } 
                // If the request has an attribute telling us that authentication was enabled,
                // get the username from the authentication object and attach it
                // to the request.
                Boolean auth = (Boolean) context.request.getAttribute("_isc_authenticationEnabled");
                // The user id is set only when the request attribute is TRUE and a username is
                // found.
                if (Boolean.TRUE.equals(auth)) {
                    String user = Authentication.getUsername(context);
                    if (user != null) {
                        dsRequest.setUserId(user);
                    }
                }
                // maxRequestDebugLength 0 turns payload logging off, a negative value logs it
                // whole and a positive value truncates. At 1024, a 1500-character payload logs its
                // first 1024 characters and reports 476 truncated.
                if (log.isDebugEnabled() && maxRequestDebugLength != 0) {
                    String payloadString = DataTools.prettyPrint(m);
                    if (maxRequestDebugLength > 0 && payloadString.length() > maxRequestDebugLength) {
                        payloadString = payloadString.substring(0, maxRequestDebugLength) +
                                        "....[truncated " + 
                                        (payloadString.length() - maxRequestDebugLength) +
                                        "bytes - to change, set config param RPCManager.maxRequestDebugLength" +
                                        " to desired max bytes (in server.properties)" +
                                        " - zero disables/negative value allows arbitrary length messages].";
                    }
                    log.debug("Request #" + requestNum + " (DSRequest) payload: " + payloadString);
                }
                this.addRequest(dsRequest);
            } else {
                if (payload instanceof String) {
                    // These markers stand for null and the empty string in the payload.
                    if ("__ISC_NULL__".equals(payload)) {
                        payload = null;
                    } else if ("__ISC_EMPTY_STRING__".equals(payload)) {
                        payload = "";
                    }
                }
                if (log.isDebugEnabled() && maxRequestDebugLength != 0) {
                    String payloadString = DataTools.prettyPrint(payload);
                    if (maxRequestDebugLength > 0 && payloadString.length() > maxRequestDebugLength) {
                        payloadString = payloadString.substring(0, maxRequestDebugLength) +
                                        "....[truncated " + 
                                        (payloadString.length() - maxRequestDebugLength) +
                                        "bytes - to change, set config param RPCManager.maxRequestDebugLength" +
                                        " to desired max bytes (in server.properties)" +
                                        " - zero disables/negative value allows arbitrary length messages].";
                    }
                    
                    log.debug("Request #" + requestNum + " (RPCRequest) data: " + payloadString);
                }
                rpcRequest = new RPCRequest(payload, this.context);
                rpcRequest.rpc = this;
                this.addRequest(rpcRequest);
            }
        }
    }

    public void addRequest(DSRequest req) {
        if (requests == null) requests = new ArrayList();
        this.requests.add(req);
    }

    public void addRequest(RPCRequest req) {
        if (this.requests == null) this.requests = new ArrayList();
        this.requests.add(req);
    }

    public Long getTransactionNum() {
        return this.transactionNum;
    }

    /**
     * Top-level entry point: errors of any kind are logged and turned into a servlet error
     * response, and the buffer is flushed in every case.
     */
    public static void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        RequestTimer requestTimer = new RequestTimer(request);
        RPCManager rpc = null;
        try {
            RequestContext.instance(request, response);
            try {
                // parse the request queue
                rpc = new RPCManager(null, request, response);
            } catch (ClientMustResubmitException cmre) {
                // Transaction queue empty - the client was asked to resubmit.
                return;
            }
            // no parse failures occurred - process all the operations
            rpc.processRPCTransaction();
        } catch (Throwable e) {
            Logger.observeThread();
            log.error("Error processing RPC Request: ", Reflection.getRealTargetException(e));
            ServletTools.handleServletError(response," top-level exception", e);
        } finally {
            requestTimer.stop();
            try {
                response.flushBuffer();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Runs requests in queue order, and the send for the last one writes the whole response. An
     * exception from an RPCRequest propagates; a DSRequest exception becomes a failure response
     * carrying the stack trace.
     */
    public void processRPCTransaction() throws Exception {
        log.info("Performing " + requestCount() + " operation(s)");
        for (Iterator i = this.getRequests().iterator(); i.hasNext();) {
            Object r = i.next();
            if ((r instanceof RPCRequest)) {
                RPCRequest rpcRequest = (RPCRequest) r;
                // execute the request
                send(rpcRequest, rpcRequest.execute());
            } else {
                DSRequest dsRequest = (DSRequest) r;
                try {
                    // execute - returns the response, which we send back
                    send(dsRequest, dsRequest.execute());
                } catch (Exception e) {
                    Logger.observeThread();
                    try {
                        log.error("Error executing operation: " + dsRequest.getOperation(), e);
                    } catch (Exception e2) {}
                    sendFailure(dsRequest, e);
                }
            }
        }
    }

    public DataSource getDataSource(String dsName) throws Exception {
        return getDataSource(dsName, null);
    }

    private List dataSourcesToFree = new ArrayList();

    /**
     * Every DataSource returned here is kept in dataSourcesToFree for freeDataSources().
     */
    public DataSource getDataSource(String dsName, DSRequest dsRequest) throws Exception {
        DataSource ds = DataSourceManager.getDataSource(dsName, dsRequest);
        if (ds != null) {
            // remember it so freeDataSources() can release it
            dataSourcesToFree.add(ds);
        }
        return ds;
    }

    public void freeDataSources() throws Exception {
        for (Iterator i = dataSourcesToFree.iterator(); i.hasNext();){
            DataSourceManager.free((DataSource) i.next());
        }
    }

    /**
     * Marks processing as started, which blocks later setTransactionPolicy calls. Operation
     * binding criteria and values are then applied. Each entry needs fieldName and value, and the
     * value is evaluated as a Velocity template against the request's standard context. A single
     * entry may be given without a list.
     */
    public void applyEarlierResponseValues(DSRequest dsReq) throws Exception {
        requestProcessingStarted = true;
        // template context vars for dates
        Date currentDate = new Date();

        // currentDate is refreshed on every call; transactionDate is set only
        // on the first call
        addToTemplateContext("currentDate", currentDate);
        if (getFromTemplateContext("transactionDate") == null) {
            addToTemplateContext("transactionDate", currentDate);
        }

        DataSource ds = dsReq.getDataSource();
        if (ds == null) return;
        
        String opType = dsReq.getOperationType();
        String opId = dsReq.getOperationId();
        Map opBinding = ds.getOperationBinding(opType, opId);
        if (opBinding == null) return;
        Object criteriaObj = opBinding.get("criteria");
        Object valuesObj = opBinding.get("values");
        if (criteriaObj == null && valuesObj == null) return;
        Map params = Velocity.getStandardContextMap(dsReq);

        if (criteriaObj != null) {
            List criteria = null;
            if (criteriaObj instanceof List) {
                criteria = (List)criteriaObj;
            } else {
                criteria = new ArrayList();
                criteria.add(criteriaObj);
            }
            for (Iterator i = criteria.iterator(); i.hasNext();) {
                Map map = (Map)i.next();
                String fieldName = (String)map.get("fieldName");
                String value = (String)map.get("value");
                if (fieldName == null || value == null) continue;
                Object evaluation = Velocity.evaluate(value, params);
                dsReq.addToCriteria(fieldName, evaluation);
            }
        }
        if (valuesObj != null) {
            List values = null;
            if (valuesObj instanceof List) {
                values = (List)valuesObj;
            } else {
                values = new ArrayList();
                values.add(valuesObj);
            }
            for (Iterator i = values.iterator(); i.hasNext();) {
                Map map = (Map)i.next();
                String fieldName = (String)map.get("fieldName");
                String value = (String)map.get("value");
                if (fieldName == null || value == null) continue;
                Object evaluation = Velocity.evaluate(value, params);
                // Evaluated values replace any value the client sent for the same field.
                dsReq.getValues().put(fieldName, evaluation);
            }
        }
    }

    public DSResponse findResponse(String firstOrLast, String dsName, String opType) {
        // The current request is the first DSRequest that has no response yet. If every DSRequest
        // already has one, thisDSReq stays null.
        DSRequest thisDSReq = null;

        // get the current DSRequest - the first in the queue with no DSResponse
        for (Iterator i = requests.iterator(); i.hasNext();) {
            Object obj = i.next();
            if (!(obj instanceof DSRequest)) continue;
            if (responseMap.get(obj) == null) {
                thisDSReq = (DSRequest) obj;
                break;
            }
        }

        // Chaining from the first request has nothing before it to read. The test compares
        // identity with the first queued object, so a queue starting with an RPCRequest passes it.
        if (thisDSReq == requests.get(0)) {
            log.debug("Transaction chaining invoked on first request, ignoring"); 
            return null;
        }

        int loop,inc,stop;
        // Any value other than "first" is treated as "last".
        if (!firstOrLast.equals("first")) {
            // search backwards from the end of the list for the current
            // request, then continue backwards from just before it
            loop = requests.size() -1;
            inc = -1;
            stop = -1;
            // This loop only positions the index. On finding the current request it steps one
            // further back, so the search below starts just before it. If the current request is
            // not in the queue, the index runs down to -1 and the search below checks nothing.
            for (; loop !=stop; loop--) {
                Object dsReq = requests.get(loop);
                if (dsReq == thisDSReq) {
                    loop --; 
                    break;
                }
            }
        } else {
            // work from the start of the list
            loop = 0;
            // "first" scans from index 0 wherever the current request sits. A match that has not
            // run yet, including the current request, ends the search with null.
            inc = 1;
            stop = requests.size();
        }
        for (; loop != stop; loop+=inc) {
            if (!(requests.get(loop) instanceof DSRequest)) continue;
            DSRequest dsReq = (DSRequest) requests.get(loop);

            // if we have a defined DS name, skip if it doesn't match
            if (dsName != null && !dsName.equals(dsReq.getDataSourceName())) continue;

            // skip if we have a defined operation type and it doesn't match
            if (opType != null && !opType.equals(dsReq.getOperationType())) continue;
                
            DSResponse dsResp = (DSResponse)responseMap.get(dsReq);
            // The first matching request decides the result. A match without a response returns
            // null; further matches are not looked at.
            if (dsResp == null) {
                log.warn("Found null DSResponse mapped to valid-looking DSRequest when " +
                         "searching for " + firstOrLast +" operation on DataSource " + 
                         dsName + " with operation type " + opType + ". Maybe requests " +
                         "have been run out of order?");
                return null;
            } else {
                return dsResp;
            }
        }

        log.warn("Could not find a suitable dsRequest searching for " + 
                 firstOrLast + " operation on DataSource " + dsName +
                 " with operation type " + opType);
        return null;
    }

    /**
     * For a list result only the first record is returned, or null when the list is empty. Null
     * data logs a warning.
     */
    public Object findResponseData(String firstOrLast, String dsName, String opType) {
        Object data = null;
        DSResponse dsResponse = findResponse(firstOrLast, dsName, opType);
        if (dsResponse != null) {
            data = dsResponse.getData();
        }
        
        if (data == null) {
            log.warn("Found null dsResponse.data when searching for " + 
                 firstOrLast + " operation on DataSource " + dsName +
                 " with operation type " + opType + ". Looks like the " +
                 "operation does not return anything.");
            return null;
        } else {
            // if it's a list, return the first element (null when the list is empty)
            if (data instanceof List) {
                return ((List) data).isEmpty() ? null : ((List) data).get(0);
            }
            return data;
        }
    }

    /**
     * null until one of the setters is called.
     */
    private Boolean authenticated;
    public Boolean getAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = new Boolean(authenticated);
    }

    public void setAuthenticated(Boolean newValue) {
        this.authenticated = newValue;
    }

    private List userRoles;

    public List getUserRoles() {
        return userRoles;
    }

    /**
     * Roles are comma-separated and trimmed: "admin, user" gives [admin, user]. An empty string
     * gives one empty role.
     */
    public void setUserRoles(String rolesString) {
        this.userRoles = new ArrayList();
        String[] roles = rolesString.split(",");
        for (int i = 0; i < roles.length; i++) {
            this.userRoles.add(roles[i].trim());
        }
    }

    public void setUserRoles(List rolesList) {
        this.userRoles = rolesList;
    }

    // general-purpose way to store per-request values 
    private Map attributes = new HashMap();

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    public void removeAttribute(String key) {
        attributes.remove(key);
    }

    // completion callbacks, notified on success or failure of the queue
    protected Set callbacks = new LinkedHashSet();

    /**
    * register a callback; for the RPCManagerCompletionCallback interface.
    * @param callback implementing an arbitrary set of callbacks for a data source 
    */
    public void registerCallback(RPCManagerCompletionCallback callback) {
        // Registration order is kept, and registering the same callback again has no effect.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    // how this RPCManager handles the case of multiple operations in which one
    // is unsuccessful
    protected int transactionPolicy = Config.getGlobal().getInt("RPCManager.transactionPolicy", 0);
    protected boolean requestProcessingStarted = false;

    public int getTransactionPolicy() {
        return transactionPolicy;
    }

    /**
     * Once applyEarlierResponseValues has run, the policy is fixed.
     */
    public void setTransactionPolicy(int tp) throws QueueAlreadyStartedException {
        if (requestProcessingStarted) {
            throw new QueueAlreadyStartedException("Queue processing has started; transaction policy cannot be changed");
        }
        transactionPolicy = tp;
    }

    // state test - is req itself an update, or does this tran include any
    // requests prior to req that are updates
    public boolean requestQueueIncludesPriorUpdate(DSRequest req) {
        return _requestQueueIncludesPriorUpdate(req);
    }

    // state test - does this tran include any DSRequests that are updates
    public boolean requestQueueIncludesUpdates() {
        return _requestQueueIncludesPriorUpdate(null);
    }

    /**
     * With req null, the first check throws, the exception is swallowed and the whole queue is
     * scanned; requestQueueIncludesUpdates relies on this. Otherwise req counts first, then
     * requests before it. A request whose check throws counts as no update.
     */
    private boolean _requestQueueIncludesPriorUpdate(DSRequest req) {
        try {
            if (req.getDataSource().isModificationRequest(req)) return true;
        } catch (Exception e) {
            // ignored - scan the queue instead
        }
        for (Iterator i = requests.iterator(); i.hasNext();) {
            Object requestObj = i.next();
            // if we identify the current request, then the requests we've
            // looked at so far included no updates, so we end the loop and 
            // return false
            if (requestObj.equals(req)) break;
            if (requestObj instanceof DSRequest) {
                DSRequest request = (DSRequest) requestObj;
                try {
                    if (request.getDataSource().isModificationRequest(request)) return true;
                } catch (Exception e) {
                    continue;
                }
            }
        }
        return false;
    }

    public void dumpResponseMap() {
        log.debug(responseMap);
    }

    private List associatedRequests = new ArrayList();

    public void addAssociatedRequest(DSRequest request) {
        associatedRequests.add(request);
    }
}
