package com.belvenix.interfaces;

import java.sql.Connection;

import com.belvenix.datasource.DSRequest;

/**
 * A DataSource that hands its JDBC connections to DMI methods and scripts.
 */
public interface ISQLDataSource {

    /** The connection of the request's transaction, or null when it joins none. */
    public Connection getTransactionalConnection(DSRequest dsRequest) throws Exception;

    /**
     * A connection outside any transaction; the caller hands it back through freeConnection.
     */
    public Connection getConnection() throws Exception;

    public void freeConnection(Connection connection) throws Exception;
}
