package com.belvenix.store;

import com.belvenix.base.Config;
import com.belvenix.datasource.DataSource;
import com.belvenix.io.ISCFile;
import com.belvenix.xml.XML;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds and caches the framework's definition files. An instance <code>id</code> of a kind
 * (e.g. "App", "DS") in a set (e.g. "apps", "datasources") is the file
 * <code>&lt;id&gt;.&lt;kind, lower case&gt;.xml</code> in the first of the directories listed by
 * the setting <code>project.&lt;set&gt;</code> that holds it. <code>getInstance</code> answers the
 * file's records (see {@link XML#loadCacheableDSRecords}), read again when the file changes.
 */
public class DataStructCache {

    /**
     * Running totals of calls to getInstanceFile and of the milliseconds spent in it.
     */
    public static int getInstanceFileCalls = 0;
    public static long getInstanceFileTime = 0;

    /** Objects that have no definition file, by ID. */
    protected static Map objectsWithNoConfigFile = new HashMap();

    public static Object getInstance(String id, String setName, String type) throws Exception {
        String path = getInstanceFile(id, setName, type);
        // A missing file gives null, not an exception.
        if (path == null) return null;
        return XML.loadCacheableDSRecords(new ISCFile(path));
    }

    /** The canonical path of the instance's file, or null when no listed directory holds it. */
    public static String getInstanceFile(String id, String setName, String type) throws Exception {
        long start = System.currentTimeMillis();
        getInstanceFileCalls++;
        try {
            // Directories are searched in listed order, so an earlier one shadows a later one that
            // holds the same id.
            List dirs = Config.getGlobal().getCommaSeparatedList("project." + setName);
            for (int i = 0; i < dirs.size(); i++) {
                // For example, id "foo" of type "DS" is looked for as "<dir>/foo.ds.xml".
                ISCFile file = new ISCFile(dirs.get(i) + "/" + id + "." + type.toLowerCase() + ".xml");
                if (file.exists()) return ISCFile.canonicalizePath(file.getCanonicalPath());
            }
            return null;
        } finally {
            // Done in finally so the time is counted for returns and exceptions alike.
            getInstanceFileTime += System.currentTimeMillis() - start;
        }
    }

    /** The directory holding the instance's file, or null when there is none. */
    public static String getInstanceDir(String id, String setName, String type) throws Exception {
        String path = getInstanceFile(id, setName, type);
        if (path == null) return null;
        // Expects '/' as the separator. For example, "/a/b/foo.ds.xml" gives "/a/b".
        return path.substring(0, path.lastIndexOf('/'));
    }

    public static synchronized Object getCachedObjectWithNoConfigFile(String id) {
        return objectsWithNoConfigFile.get(id);
    }

    public static synchronized void addCachedObjectWithNoConfigFile(String id, DataSource ds) {
        objectsWithNoConfigFile.put(id, ds);
    }
}
