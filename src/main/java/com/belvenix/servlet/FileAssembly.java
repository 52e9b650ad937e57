package com.belvenix.servlet;

import com.belvenix.interfaces.IAssembly;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that serves files assembled by the configured IAssembly implementation
 * for the requested URI.
 */
public class FileAssembly extends BaseServlet {

    /**
     * The name of the configuration file for this instance of the FileAssembly servlet.
     * Default = "/isomorphicConfig/fileAssembly.xml".
     * <P>In devenv mode the default is not used unless the file was set explicitly.
     */
    public String configFile="/isomorphicConfig/fileAssembly.xml";
    /**
     * Records whether setConfigFile() was called, so doGet can tell an explicit config file from
     * the default.
     */
    private boolean configFileModified=false;

    /**
     * Set the configFile.
     */
    public void setConfigFile(String configFile) {
		this.configFile = configFile;
        this.configFileModified = true;
	}

    /**
     * Assembles the requested file based on configuration information.
     */
    public void doGet(HttpServletRequest request,
                      HttpServletResponse response)
    throws ServletException, IOException {
        String localConfigFile=configFile;
        // In devenv the default file is dropped, but an explicitly set one is still used.
        if (!configFileModified && config.getBoolean("devenv", false)) localConfigFile=null;

        // A request that sets the isc_fa_configOnly attribute only asks for the config file name
        // through a request attribute; no file is assembled or sent.
        if (request.getAttribute("isc_fa_configOnly")!=null) {
            // only the configFile name is requested
            if (localConfigFile!=null) {
                request.setAttribute("isc_fa_configFile", localConfigFile);
            }
            return;
        }

        RequestTimer requestTimer = new RequestTimer(request);
        try {

            RequestContext context = RequestContext.instance(this, request, response);

            // Get a reference to the configured or default IAssembly interface
            IAssembly assembly = ((IAssembly)
                    com.belvenix.interfaces.InterfaceProvider.
                            load("IAssembly"));

            // Add any configuration files we might have been called with
            if (localConfigFile != null) assembly.addConfigFile(webRoot + localConfigFile);

            // Call the interface method, getting back the path of the assembled file
            String requestURI = ServletTools.getCanonicalRequestURI(request);
            String assembledFilePath = assembly.assembleFile(requestURI);
            // A null path means no assembly is registered for this URI; it is turned into an error
            // rather than sending nothing.
            if (assembledFilePath==null) {
                throw new Exception("URI: " + requestURI + " is not registered with the FileAssembler.");
            }

            ServletTools.sendStaticFile(context, assembledFilePath, null, null, null, true);
            context.completeResponse();

        } catch (Throwable e) {

            handleError(response, e);

        } finally {

            try {
                response.flushBuffer();
            } catch (Exception e) {
            }

            requestTimer.stop();
            
        }

    }

    public void doPost(HttpServletRequest request,
            HttpServletResponse response)
    throws ServletException, IOException  {
        doGet(request,response);
    }
}
