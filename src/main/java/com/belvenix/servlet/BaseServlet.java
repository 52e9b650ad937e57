package com.belvenix.servlet;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

/**
 * <code>BaseServlet</code> is the superclass of the framework's servlets.  Its init makes the
 * servlet context known to the framework, takes webRoot from the context when it is set to
 * <code>__AUTODETECT__</code>, and applies the servlet's config subtree and init-params to its
 * setters (see {@link ServletTools#applyConfigToServletOrFilter}).
 */
public class BaseServlet extends HttpServlet {

    // made at construction, since setters applied during init already log
    protected Logger log = new Logger(getClass().getName());

    /** The global server configuration. */
    protected Config config;

    /** The web application's root directory, with '/' separators and no trailing '/'. */
    protected String webRoot;

    public void init(ServletConfig servletConfig) throws ServletException {
        // initContext must run first, so the webRoot read below is already the resolved real path.
        initContext(servletConfig.getServletContext());
        config = Config.getGlobal();
        webRoot = config.getPath("webRoot");
        ServletTools.applyConfigToServletOrFilter(this, servletConfig);
        // HttpServlet's init stores the ServletConfig, so setters applied above cannot yet use
        // getServletConfig.
        super.init(servletConfig);
    }

    /**
     * Makes the servlet context known to the framework and replaces a webRoot of
     * <code>__AUTODETECT__</code> by the context's real path.  Used by servlets and filters.
     */
    static void initContext(ServletContext servletContext) {
        // A static field: the context of the last servlet or filter initialized is the one the
        // framework keeps.
        ISCFile.servletContext = servletContext;
        Config config = Config.getGlobal();
        if (Config.AUTODETECT.equals(config.getString("webRoot"))) {
            String realPath = servletContext.getRealPath("/");
            // getRealPath returns null when the application is not on the file system; webRoot
            // then stays __AUTODETECT__.
            if (realPath != null) {
                realPath = realPath.replace('\\', '/');
                // length > 1 keeps a root of "/" intact; e.g. "C:\app\" becomes "C:/app".
                if (realPath.length() > 1 && realPath.endsWith("/")) {
                    realPath = realPath.substring(0, realPath.length() - 1);
                }
                config.put("webRoot", realPath);
            }
        }
    }

    /**
     * Reports an error that ended the handling of a request: logs it and sends the error
     * response through {@link ServletTools#handleServletError}.
     */
    public void handleError(HttpServletResponse response, Throwable t) {
        // Unwraps an exception thrown through reflection, so the log and the response show its
        // cause.
        Throwable realError = Reflection.getRealTargetException(t);
        log.error("Error handling request", realError);
        ServletTools.handleServletError(response, "Error handling request", realError);
    }
}
