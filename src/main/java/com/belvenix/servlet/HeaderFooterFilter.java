package com.belvenix.servlet;

import com.belvenix.log.Logger;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A filter that surrounds the output of the filter chain with the output of
 * a header and a footer include.
 * <p>
 * An exception is logged and answered with status 500, or, once the response
 * is committed, passed on to the container, which drops the connection.  The
 * response is flushed in every case.
 */
public class HeaderFooterFilter extends BaseFilter {    

    private static Logger log = new Logger(HeaderFooterFilter.class.getName());

    /**
     * The resource included before the filter chain's output.
     */
    public String header;

    /**
     * The resource included after the filter chain's output.
     */
    public String footer;

    /**
     * <code>setHeader(String header)</code> sets the header resource.
     * 
     * @param header The header resource
     */
    public void setHeader(String header) {
        this.header = header;
    }
   
    /**
     * <code>setFooter(String footer)</code> sets the footer resource.
     * 
     * @param footer The footer resource
     */
    public void setFooter(String footer) {
        this.footer = footer;
    }
    
    /**
     * Calls the BaseFilter init() to set up the filter.
     * 
     *  @see com.belvenix.servlet.BaseFilter#init(FilterConfig)
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        super.init(filterConfig);
    }    
    
    /**
     * <code>doFilter()</code> writes the header, the chain's output and the footer
     * 
     *  @param req The servlet request
     *  @param res The servlet response
     *  @param chain The filter chain
     */
    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
                  throws ServletException, IOException {       
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        try {
            // The header, the chain output and the footer all go to the same output stream, so
            // they reach the client in this order.
            OutputStream out = response.getOutputStream();                       
        
            ServletTools.bufferedInclude(servletContext, header, request, response, out, "HeaderFooterFilter" );
            
            // a page that redirected, sent an error or wrote to the response itself gets no footer
    	    if (ServletTools.bufferedDoFilter(servletContext, chain, request, response, out, "HeaderFooterFilter")) return;
        
            ServletTools.bufferedInclude(servletContext, footer, request, response, out, "HeaderFooterFilter" );
            
        } catch (Exception e) {
            if (response.isCommitted()) throw e;
            log.error("Error wrapping " + request.getRequestURI() + " in header and footer", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (Throwable t) {
            // Errors and other non-Exception throwables are still passed on to the container.
            throw (t);
        } finally { 
            try { res.flushBuffer(); } catch (Exception e) {;}
        }
    }
}
