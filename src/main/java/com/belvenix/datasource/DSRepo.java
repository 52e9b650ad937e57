package com.belvenix.datasource;

/**
 * A repository of DataSource definitions, as handed out by {@link DSRepoRegistry}.
 */
public interface DSRepo {

    /**
     * A new, initialized instance of the named DataSource, or null when the repository holds
     * no DataSource of that name.
     */
    public DataSource loadDS(String dsName, DSRequest dsRequest) throws Exception;
}
