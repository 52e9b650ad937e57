package com.belvenix.store;

import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * A cache of objects made from files: a file is processed once by
 * {@link #loadObjectFromFile(ISCFile)}, and again when its modification time changes.
 * Entries are keyed by the file's canonical path.
 */
public abstract class ProcessedFileCache {

    private static Logger log = new Logger(ProcessedFileCache.class.getName());

    /** canonical path -> Object[] { processed object, Long lastModified } */
    protected Map cache = new HashMap();

    /** Makes the cached object from the file. */
    public abstract Object loadObjectFromFile(ISCFile file) throws Exception;

    public Object getObjectFromFile(String filename) throws Exception {
        // The name is taken as given. The cache key is still its canonical path.
        return getObjectFromFile(new ISCFile(filename), null);
    }

    /**
     * The object made from <code>file</code>, loaded anew when the file changed since it was
     * cached. The flags are accepted for callers that pass them; none is read. The cache is not
     * locked while a file loads, since loading may read other cached files.
     */
    public Object getObjectFromFile(ISCFile file, Map flags) throws Exception {
        String path = file.getCanonicalPath();
        // Read before loading, so a change made while the file loads shows up as a mismatch on the
        // next call, and the file is loaded again.
        long lastModified = file.lastModified();
        Object[] entry;
        // The lock is held only for the map access.
        synchronized (cache) {
            entry = (Object[])cache.get(path);
        }
        // Compared for equality, not order, so a file replaced by an older copy is loaded again
        // too.
        if (entry != null && ((Long)entry[1]).longValue() == lastModified) {
            return entry[0];
        }
        if (entry != null) log.debug("File changed, reloading: " + path);
        // Two threads that both miss may both load the file. The later put wins.
        Object obj = loadObjectFromFile(file);
        synchronized (cache) {
            cache.put(path, new Object[] { obj, Long.valueOf(lastModified) });
        }
        return obj;
    }
}
