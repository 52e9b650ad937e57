package com.belvenix.servlet;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * <code>BaseFilter</code> is the superclass of the framework's filters.  Like
 * {@link BaseServlet}, its init makes the servlet context known to the framework, resolves an
 * autodetected webRoot and applies the filter's config subtree and init-params to its setters.
 */
public abstract class BaseFilter implements Filter {

    /** The servlet context of the filter, set in init. */
    protected ServletContext servletContext;

    public void init(FilterConfig filterConfig) throws ServletException {
        servletContext = filterConfig.getServletContext();
        // The context is set up before config is applied, so an __AUTODETECT__ webRoot is already
        // replaced when the setters run.
        BaseServlet.initContext(servletContext);
        ServletTools.applyConfigToServletOrFilter(this, filterConfig);
    }

    public void destroy() {
        // Drops only this filter's reference; the context handed to the framework in init stays.
        servletContext = null;
    }
}
