package com.belvenix.sql;

import com.belvenix.datasource.DSRequest;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/** Server object of the test DataSource sqlCounts: counts rows on the connection it is handed. */
public class SqlCountsDMI {

    /** The connection the last fetch was handed. */
    static Connection lastConnection;

    public Map fetch(DSRequest dsRequest, Connection connection) throws Exception {
        // Kept so a test can check which connection the fetch was handed.
        lastConnection = connection;
        ResultSet rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM sqlItemsTable WHERE name LIKE 's-%'");
        // COUNT(*) always gives one row.
        rows.next();
        Map record = new HashMap();
        record.put("total", new Integer(rows.getInt(1)));
        return record;
    }
}
