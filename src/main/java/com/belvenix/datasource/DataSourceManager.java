package com.belvenix.datasource;

/**
 * Hands out DataSources by name: a DataSource made by a registered DynamicDSGenerator, else
 * one loaded from its definition file (see {@link DSRepoRegistry}). Each <code>get</code>
 * answers a new instance, made from the definition as last read (a file is read again once it
 * changed); <code>free</code> hands it back when the caller is done, releasing what it holds.
 * Freeing null, or an instance twice, does nothing more.
 */
public class DataSourceManager {

    /** The named DataSource, or null when there is none of that name. */
    public static DataSource getDataSource(String name, DSRequest dsRequest) throws Exception {
        // A null name answers null without asking DataSource.forName.
        if (name == null) return null;
        return DataSource.forName(name, dsRequest);
    }

    /** See {@link #getDataSource}. */
    public static DataSource get(String name, DSRequest dsRequest) throws Exception {
        return getDataSource(name, dsRequest);
    }

    public static void freeDataSource(DataSource ds) {
        // Freeing clears the instance's state through clearState. Null is ignored.
        if (ds != null) ds.clearState();
    }

    /** See {@link #freeDataSource}. */
    public static void free(DataSource ds) {
        freeDataSource(ds);
    }
}
