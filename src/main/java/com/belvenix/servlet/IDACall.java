/*
 * Runs every request of an incoming RPC transaction and sends one response per request. GET and
 * POST both go to processRequest, which sets the character encoding, builds the RPCManager from
 * the HTTP request and hands it to processRPCTransaction. That loop walks the requests in order,
 * answering plain RPC requests with an RPCResponse and DataSource requests with a DSResponse.
 * handleDSRequest and handleRPCRequest turn an exception from execute into a failure response, so
 * execution errors reach the client as ordinary responses.
 */
package com.belvenix.servlet;

import com.belvenix.base.UpdateWithoutPKException;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.rpc.ClientMustResubmitException;
import com.belvenix.rpc.RPCManager;
import com.belvenix.rpc.RPCRequest;
import com.belvenix.rpc.RPCResponse;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that executes the RPC and DataSource requests of an RPC transaction.
 */
public class IDACall extends BaseServlet {
    
    public void doPost(HttpServletRequest request,
    HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }
    
    public void doGet(HttpServletRequest request,                      
    HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }
    
    public void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        
        RequestTimer requestTimer = new RequestTimer(request);
        
        RPCManager rpc = null;
        
        // The "encoding" init parameter defaults to UTF-8; the value "none", in any letter case,
        // leaves both the request encoding and the response content type untouched.
        String encoding = this.getServletConfig().getInitParameter("encoding");
        if (encoding == null) encoding = "UTF-8";
        if (!encoding.toLowerCase().equals("none")) {
            // The request encoding must be set before anything reads the request, which is why
            // this happens before the RPCManager is built.
            request.setCharacterEncoding(encoding);
            response.setContentType("text/plain;charset="+encoding);
        }
        
        try {
            RequestContext context = RequestContext.instance(this, request, response);
            
            try {
                rpc = new RPCManager(this, request, response);
            } catch (ClientMustResubmitException cmre) {
                // The manager has asked the client to resubmit; the finally block still stops the
                // timer and flushes.
                return;
            }            
            
            processRPCTransaction(rpc, context);
            
        } catch (Throwable t) {
            handleError(response, t);
        } finally {
            requestTimer.stop();
            try { response.flushBuffer(); } catch (IOException e) {;}
        }
    }
    
    public void processRPCTransaction(RPCManager rpc, RequestContext context) throws Exception {
        log.info("Performing "+rpc.requestCount()+" operation(s)");               
        
        // Requests are handled and answered in transaction order; anything that is not an
        // RPCRequest is cast to DSRequest.
        for (java.util.Iterator i = rpc.getRequests().iterator(); i.hasNext();) {                
            Object r = i.next();            
            if (r instanceof com.belvenix.rpc.RPCRequest) {
                RPCRequest rpcRequest = (RPCRequest) r;                
                // RPC requests have no per-request catch: an exception while sending one leaves
                // the loop and reaches handleError in processRequest.
                rpc.send(rpcRequest, handleRPCRequest(rpcRequest, rpc, context));
            } else {                
                DSRequest dsRequest = (DSRequest) r;
                try {
                    // handleDSRequest already converts execution failures, so this catch sees
                    // exceptions from sending or from an overriding handleDSRequest; it sends a
                    // failure for that one request and the loop continues.
                    rpc.send(dsRequest, handleDSRequest(dsRequest, rpc, context));                    
                } catch (Exception e) {                    
                    com.belvenix.log.Logger.observeThread();
                    try {
                        // Logging is wrapped so an error while building the message, e.g. from
                        // getOperation, cannot prevent sendFailure.
                        log.error("Error executing operation: "+dsRequest.getOperation(),e);
                    } catch (Exception e2) {};                        
                    rpc.sendFailure(dsRequest, e);
                }
            }
        }
    }
    /**
     * Executes a DSRequest. If execution throws, a failure DSResponse carrying
     * the exception message is returned instead.
     * 
     * @param dsRequest The DSRequest to handle
     * @param rpc The RPC manager associated with the DSRequest
     * @param context The current RequestContext for the request
     * @return the DSResponse
     */
    public DSResponse handleDSRequest(DSRequest dsRequest, RPCManager rpc, RequestContext context) throws Exception {
        try {            
            return dsRequest.execute();
        } catch (Exception e) {
            RequestContext.staticLog.warn("dsRequest.execute() failed: ", e);            
            // A null dsRequest throws on execute and lands here, so the response is built with a
            // null data source.
            DSResponse dsResponse = new DSResponse(dsRequest == null ? null : dsRequest.getDataSource());            
            if (e instanceof UpdateWithoutPKException) {
                // UpdateWithoutPKException gets its own status, -9, rather than STATUS_FAILURE; in
                // both cases the exception message becomes the response data.
                dsResponse.setStatus(-9);                
            } else {
                dsResponse.setStatus(DSResponse.STATUS_FAILURE);
            }            
            dsResponse.setData(e.getMessage());            
            return dsResponse;            
        }
    }
    
    /**
     * Executes an RPCRequest. If execution throws, a failure RPCResponse carrying
     * the exception message is returned instead.
     * 
     * @param rpcRequest The RPCRequest to handle
     * @param rpc The RPC manager associated with the RPCRequest
     * @param context The current RequestContext for the request
     * @return the RPCResponse
     */
    public RPCResponse handleRPCRequest(RPCRequest rpcRequest, RPCManager rpc, RequestContext context) throws Exception {
        try {
            return rpcRequest.execute();
        } catch (Exception e) {
            RequestContext.staticLog.warn("rpcRequest.execute() failed: ", e);
            RPCResponse rpcResponse = new RPCResponse();
            // Unlike the DataSource path, every exception type maps to STATUS_FAILURE, with the
            // exception message as the response data.
            rpcResponse.setStatus(RPCResponse.STATUS_FAILURE);
            rpcResponse.setData(e.getMessage());
            return rpcResponse;
        }
    }
}
