package com.belvenix.interfaces;

/**
 * Assembles files from parts: a request URI registered in a config file answers the path of a
 * file holding its parts' contents.
 */
public interface IAssembly {

    /**
     * Registers a config file whose URIs assembleFile will answer.
     */
    public void addConfigFile(String configFile) throws Exception;

    /** The path of the assembled file for <code>requestURI</code>, or null when it is not registered. */
    public String assembleFile(String requestURI) throws Exception;
}
