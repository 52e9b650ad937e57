/*
 * Preloads a fixed list of data sources once when the servlet is initialised, so later requests
 * find them already loaded. The work is guarded by a static flag under the class lock, so only the
 * first init call in the class loader does anything, even with several instances. The global
 * config key "datasources.preCacheOnStartup" (default true) turns it off. Any exception during
 * loading is logged as a warning rather than rethrown, so servlet start-up still succeeds.
 */
package com.belvenix.servlet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class PreCache extends BaseServlet {

    /**
     * Shared by all instances; read and written only inside the PreCache.class lock.
     */
    private static boolean started = false;

    public void init (ServletConfig config) throws ServletException {

        super.init(config);

        // only run once
        synchronized (PreCache.class) {
            if (started) return;
            // Set before loading starts, so a preload that fails is not retried by a later init.
            started = true;

            com.belvenix.base.Config iscConfig = com.belvenix.base.Config.getGlobal();
            if (iscConfig.getBoolean("datasources.preCacheOnStartup", true)) {

                log.info("Isomorphic PreCache servlet loading");
                long start = System.currentTimeMillis();

                try {
                    preLoadDataSources();
                } catch (Exception e) {
                    log.warn("Problem during PreCache: " + com.belvenix.util.DataTools.getStackTrace(e));
                }

                long end = System.currentTimeMillis();

                log.info("Isomorphic PreCache complete (" + (end - start) + "ms)");
            } else {
                log.info("Isomorphic PreCache disabled in config - not precaching.");
            }
        }

    }

    public void preLoadDataSources () throws Exception {

        String dsNames[] = {
            "DataSource",
            "DataSourceField",
            "Validator",
            "ValueMap",
            "InstantDataApp",
            "IDAPage",
            "IDAUserType",
            "IDAOperation",
            "IDAComponent",
            "ComponentButton",
            "Canvas",
            "Img",
            "Button",
            "ListViewer",
            "ListViewerField",
            "DynamicForm",
            "FormItem",
            "DetailViewer",
            "DetailViewerField",
            "isomorphicXML"
        };

        for (int i = 0; i < dsNames.length; i++) {
            String dsName = dsNames[i];
            log.debug("Preloading DataSource: " + dsName);
            // Each data source is fetched and then handed straight back to the manager, so this
            // servlet holds no reference to any of them.
            com.belvenix.datasource.DataSource ds = com.belvenix.datasource.DataSourceManager.getDataSource(dsName, null);
            com.belvenix.datasource.DataSourceManager.freeDataSource(ds);
        }

    }

}
