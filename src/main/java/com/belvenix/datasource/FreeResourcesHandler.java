package com.belvenix.datasource;

/**
 * Registered with a DSRequest (see DSRequest.registerFreeResourcesHandler) to release what it
 * holds for that request once the request is complete.
 */
public interface FreeResourcesHandler {

    /**
     * Called with the request this handler was registered with.
     */
    public void freeResources(DSRequest req);
}
