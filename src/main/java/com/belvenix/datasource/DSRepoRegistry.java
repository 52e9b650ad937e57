package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The repositories DataSources are loaded from, by ID. The one repository, "default", holds
 * the DataSource files <code>&lt;ID&gt;.ds.xml</code> of the directories listed by
 * <code>project.datasources</code>, then those of <code>framework.datasources</code> (the
 * framework's own schema DataSources).
 */
public class DSRepoRegistry extends Base {

    private static Logger log = new Logger(DSRepoRegistry.class.getName());

    /**
     * This is one shared instance; FileDSRepo holds no fields, so every caller uses the same one.
     */
    private static DSRepo defaultRepo = new FileDSRepo();

    public static DSRepo loadDSRepo(String repoId) throws Exception {
        // A null ID means the default repository; any other ID is an error.
        if (repoId == null || "default".equals(repoId)) return defaultRepo;
        throw new Exception("No DataSource repository with ID '" + repoId + "'");
    }

    /**
     * Loads DataSources from their files. A file is parsed once (XML.loadCacheableDSRecords)
     * and again when it changes; each load makes a new DataSource of the definition, which
     * records the file and its time so that isStale() sees a later edit.
     */
    static class FileDSRepo implements DSRepo {

        public DataSource loadDS(String dsName, DSRequest dsRequest) throws Exception {
            String path = DataStructCache.getInstanceFile(dsName, "datasources", "DS");
            // Project files come first, so a project DataSource overrides a framework one of the
            // same name.
            if (path == null) path = findFrameworkFile(dsName);
            if (path == null) return null;

            // The time is read before the file is parsed, so an edit made during the load has a
            // newer time than the one recorded.
            long timestamp = new File(path).lastModified();
            // a copy, since a DataSource's init and validation put their state into its config
            Map config = (Map) DataTools.deepClone(XML.loadCacheableDSRecords(new ISCFile(path)));
            log.debug("Loading DataSource '" + dsName + "' from " + path);
            DataSource ds = DataSource.fromConfig(config, dsRequest);
            // The file and time are set after fromConfig returns, so they are not yet set while
            // the DataSource initializes.
            ds.dsConfigFile = path;
            ds.configTimestamp = timestamp;
            return ds;
        }

        // the file of that DataSource in the directories of framework.datasources, or null
        private String findFrameworkFile(String dsName) throws Exception {
            List dirs = config.getCommaSeparatedList("framework.datasources");
            // Directories are tried in listed order, and the first one holding the file wins.
            for (Iterator i = dirs.iterator(); i.hasNext();) {
                ISCFile file = new ISCFile(ISCFile.canonicalizePath((String) i.next()) + "/" + dsName + ".ds.xml");
                // The returned path is canonical, the same form as the directory paths built
                // above.
                if (file.exists()) return ISCFile.canonicalizePath(file.getCanonicalPath());
            }
            return null;
        }
    }
}
