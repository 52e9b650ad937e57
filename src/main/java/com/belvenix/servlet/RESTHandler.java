/*
 * Serves data source operations over REST, treating GET and POST the same. init resolves each
 * setting from the servlet's init parameter, then the context's init parameter, then a default:
 * JSON wrapping (true), JSON prefix and suffix (none), default data format (xml or json, else xml)
 * and the name of the request parameter that picks the format (isc_dataFormat). For each request,
 * a RestRequestParser built from those settings is handed to an RPCManager, each DSRequest it
 * yields is run through handleDSRequest, and the result is sent back. A failing operation gets its
 * own failure response while the others go on; anything thrown outside that loop goes to
 * handleError, and the timer stop and buffer flush always run.
 */
package com.belvenix.servlet;

import com.belvenix.base.UpdateWithoutPKException;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.log.Logger;
import com.belvenix.rpc.ClientMustResubmitException;
import com.belvenix.rpc.RPCManager;
import com.belvenix.rpc.RestRequestParser;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RESTHandler extends BaseServlet {

    /**
     * Named after the runtime class, so subclasses log under their own name.
     */
    Logger log = new Logger(this.getClass().getCanonicalName());

    public final static String WRAP_JSON_RESPONSES = "wrapJSONResponses";
    public final static String JSON_PREFIX_PARAM_NAME = "jsonPrefix";
    public final static String JSON_SUFFIX_PARAM_NAME = "jsonSuffix";
    private Boolean wrapJSONResponses;
    private String  jsonPrefix;
    private String  jsonSuffix;

    public final static String DEFAULT_DATA_FORMAT = "defaultDataFormat";
    private String  defaultDataFormat;
    public final static String DYNAMIC_DATA_FORMAT_PARAM_NAME = "dynamicDataFormatParamName";
    private String  dynamicDataFormatParamName;

    public void init() throws ServletException {
        super.init();
        wrapJSONResponses = Boolean.TRUE;


        String parameterWrapJSON = this.getInitParameter(WRAP_JSON_RESPONSES);
        if(parameterWrapJSON != null) {
            // new Boolean(String) is true only for "true" in any case; e.g. "yes" or "1" give
            // false.
            wrapJSONResponses = new Boolean(parameterWrapJSON);
        } else {
            parameterWrapJSON = this.getServletContext().getInitParameter(WRAP_JSON_RESPONSES);
            if(parameterWrapJSON != null) {
                wrapJSONResponses = new Boolean(parameterWrapJSON);
            }
        }
        log.debug("Wrapping json responses:" + wrapJSONResponses.toString());

        String parameterJSONPrefix = this.getInitParameter(JSON_PREFIX_PARAM_NAME);
        if(parameterJSONPrefix != null) {
            // Prefix and suffix stay null when neither parameter is set, and are passed to the
            // parser as null.
            jsonPrefix = parameterJSONPrefix;
        } else {
            parameterJSONPrefix = this.getServletContext().getInitParameter(JSON_PREFIX_PARAM_NAME);
            if(parameterJSONPrefix != null) {
                jsonPrefix = parameterJSONPrefix;
            }
        }
        log.debug("json prefix:" + jsonPrefix);
        String parameterJSONSuffix = this.getInitParameter(JSON_SUFFIX_PARAM_NAME);
        if(parameterJSONSuffix != null) {
            jsonSuffix = parameterJSONSuffix;
        } else {
            parameterJSONSuffix = this.getServletContext().getInitParameter(JSON_SUFFIX_PARAM_NAME);
            if(parameterJSONSuffix != null) {
                jsonSuffix = parameterJSONSuffix;
            }
        }
        log.debug("json suffix:" + jsonSuffix);


        String parameterDefaultDataFormat = this.getInitParameter(DEFAULT_DATA_FORMAT);
        if (parameterDefaultDataFormat == null) {
            parameterDefaultDataFormat = this.getServletContext().getInitParameter(DEFAULT_DATA_FORMAT);
        }

        if (parameterDefaultDataFormat != null) {
            // E.g. "JSON" becomes "json", while "csv" falls back to "xml" with a warning.
            if ("xml".equalsIgnoreCase(parameterDefaultDataFormat) || "json".equalsIgnoreCase(parameterDefaultDataFormat)) {
                defaultDataFormat = parameterDefaultDataFormat.toLowerCase();
            } else {
                defaultDataFormat = "xml";
                log.warn("Specified incorrect 'defaultDataFormat':" + parameterDefaultDataFormat +
                         ". Using default - xml");
            }
        } else {
            defaultDataFormat = "xml";
        }


        log.debug("Default response data format:" + defaultDataFormat);


        // Local variable with the field's name, so the field is set through this below.
        String dynamicDataFormatParamName = this.getInitParameter(DYNAMIC_DATA_FORMAT_PARAM_NAME);
        if (dynamicDataFormatParamName == null) { 
            dynamicDataFormatParamName = this.getServletContext().getInitParameter(DYNAMIC_DATA_FORMAT_PARAM_NAME);
        }
        if (dynamicDataFormatParamName != null) {
            this.dynamicDataFormatParamName = dynamicDataFormatParamName;
        } else {
            this.dynamicDataFormatParamName = "isc_dataFormat";
        }
    }

    /**
     * Handle a POST request by passing it to processRequest
     *
     * @param request an http servlet request
     * @param response an http servlet response
     * @throws javax.servlet.ServletException if servlet error
     * @throws java.io.IOException if I/O error
     */
    public void doPost (
            HttpServletRequest request,
            HttpServletResponse response
    ) throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Handle a GET request by passing it to processRequest
     *
     * @param request an http servlet request
     * @param response an http servlet response
     * @throws javax.servlet.ServletException if servlet error
     * @throws java.io.IOException if I/O error
     */
    public void doGet (
            HttpServletRequest request,
            HttpServletResponse response
    ) throws ServletException, IOException {
        processRequest(request, response);
    }


    public void processRequest (HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // Created before anything else so that the finally block can always stop it.
        RequestTimer requestTimer = new RequestTimer(request);
        RPCManager rpc = null;

        try {

            // Built before parsing and passed to handleDSRequest for each operation.
            RequestContext context = RequestContext.instance(this, request, response);

            try {

                RestRequestParser parser = new RestRequestParser(this.defaultDataFormat,
                                                                 this.dynamicDataFormatParamName);
                parser.setWrapJSONResponses(this.wrapJSONResponses);
                parser.setJSONPrefix(this.jsonPrefix);
                parser.setJSONSuffix(this.jsonSuffix);
                // Constructing the RPCManager parses the request through the parser; on
                // ClientMustResubmitException the method returns, but the finally block still
                // stops the timer and flushes.
                rpc = new RPCManager(this, request, response, parser);
            } catch (ClientMustResubmitException cmre) {
                // the client has to resubmit, so there is nothing to process here
                return;
            }

            log.info("Performing " + rpc.requestCount() + " operation(s)");

            Iterator i = rpc.getRequests().iterator();

            while (i.hasNext()) {
                Object r = i.next();
                // Entries that are not DSRequest objects are skipped without a response.
                if (r instanceof DSRequest) {
                    DSRequest dsRequest = (DSRequest)r;

                    try {
                        DSResponse dsResponse = handleDSRequest(dsRequest, rpc, context);
                        rpc.send(dsRequest, dsResponse);
                    } catch (Exception e) {
                        Logger.observeThread();
                        // A logging failure is swallowed so that sendFailure still runs.
                        try {   
                            log.error("Error executing operation: " + dsRequest.getOperation(), e);
                        } catch (Exception e2) {}
                        rpc.sendFailure(dsRequest, e);
                    }
                }

            }

        } catch (Throwable t) {
            // Receives anything else thrown, including Errors and failures inside sendFailure.
            handleError(response, t);
        } finally {
            requestTimer.stop();
            try {
                // An IOException from the final flush is ignored so it cannot escape after the
                // response has been handled.
                response.flushBuffer();
            } catch (IOException e) {}
        }

    }

    /**
     * Turns a failure in execute into a failure DSResponse instead of throwing, so such failures
     * never reach the catch in processRequest.
     */
    public DSResponse handleDSRequest (DSRequest dsRequest, RPCManager rpc, RequestContext context) throws Exception {

        DSResponse dsResponse;

        try {

            dsResponse = dsRequest.execute();

        } catch (Exception e) {

            RequestContext.staticLog.warn("dsRequest.execute() failed: ", e);

            // build a failure response carrying the exception message
            dsResponse = new DSResponse(dsRequest == null ? null : dsRequest.getDataSource());
            if (e instanceof UpdateWithoutPKException) {
                // UpdateWithoutPKException is given its own status code; every other exception
                // gets STATUS_FAILURE.
                dsResponse.setStatus(-9);
            } else {
                dsResponse.setStatus(DSResponse.STATUS_FAILURE);
            }
            // The data is the exception message, which may be null.
            dsResponse.setData(e.getMessage());
        }

        return dsResponse;
    }
}
