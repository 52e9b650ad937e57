/*
 * STAND-IN: the SQL DataSource module is not part of this project. This class stands in for the
 * DataSource that the program loads by name for serverType "sql" or a tableName
 * (interface.SQLDataSource in server.properties), and for the ISQLDataSource whose connections
 * DataSourceDMI hands to DMI methods and scripts. It keeps one table (tableName, else the
 * DataSource's ID) over plain JDBC, at the URL, user and password of sql.url, sql.user and
 * sql.password in server.properties; the driver for that URL must be on the classpath. It opens
 * a connection per use and joins no transactions.
 */
package com.belvenix.sql;

import com.belvenix.base.Config;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.interfaces.ISQLDataSource;
import com.belvenix.log.Logger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SQLDataSource extends BasicDataSource implements ISQLDataSource {

    private static Logger log = new Logger(SQLDataSource.class.getName());

    /** Always null: the stand-in joins no transactions, so callers take a plain connection. */
    public Connection getTransactionalConnection(DSRequest dsRequest) throws Exception {
        return null;
    }

    public Connection getConnection() throws Exception {
        Config config = Config.getGlobal();
        String url = config.getString("sql.url");
        if (url == null || url.length() == 0) {
            throw new Exception("No database for DataSource " + getName() +
                                ": set 'sql.url' in server.properties");
        }
        return DriverManager.getConnection(url, config.getString("sql.user", ""),
                                           config.getString("sql.password", ""));
    }

    public void freeConnection(Connection connection) throws Exception {
        connection.close();
    }

    /**
     * The rows that match the criteria, in the order of sortBy, from startRow to endRow.
     * Simple criteria become the WHERE clause; AdvancedCriteria are applied to the rows read.
     */
    public DSResponse executeFetch(DSRequest req) throws Exception {
        Map criteria = req.getCriteria();
        boolean advanced = isAdvancedCriteria(criteria);
        List params = new ArrayList();
        String where = advanced ? "" : whereClause(criteria, params);

        // the order of sortBy; a "-" before the field name sorts descending
        Map columns = getExpandedDs2NativeFieldMap();
        String orderBy = "";
        for (Iterator i = req.getSortByFields().iterator(); i.hasNext();) {
            String sortBy = (String)i.next();
            String fieldName = sortBy.startsWith("-") ? sortBy.substring(1) : sortBy;
            if (!columns.containsKey(fieldName)) continue;
            orderBy += (orderBy.length() == 0 ? " ORDER BY " : ", ") + columns.get(fieldName) +
                       (sortBy.startsWith("-") ? " DESC" : "");
        }
        List records = query(where + orderBy, params);

        if (advanced) {
            for (Iterator i = records.iterator(); i.hasNext();) {
                if (!matchesCriteria((Map)i.next(), criteria)) i.remove();
            }
        }

        long totalRows = records.size();
        long endRow = req.getEndRow() < 0 ? totalRows : Math.min(req.getEndRow(), totalRows);
        long startRow = Math.min(req.getStartRow(), endRow);
        DSResponse response = new DSResponse(this);
        response.setData(new ArrayList(records.subList((int)startRow, (int)endRow)));
        response.setStartRow(startRow);
        response.setEndRow(endRow);
        response.setTotalRows(totalRows);
        return response;
    }

    /** Inserts the values and answers the stored row, read back by its primary key. */
    public DSResponse executeAdd(DSRequest req) throws Exception {
        Map values = columnValues(req.getValues());
        String columns = "", marks = "";
        for (Iterator i = values.keySet().iterator(); i.hasNext();) {
            columns += (columns.length() == 0 ? "" : ", ") + i.next();
            marks += (marks.length() == 0 ? "?" : ", ?");
        }
        Map keys = new HashMap();
        Connection connection = getConnection();
        try {
            PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + getTableName() + " (" + columns + ") VALUES (" + marks + ")",
                Statement.RETURN_GENERATED_KEYS);
            setParameters(statement, new ArrayList(values.values()));
            statement.executeUpdate();

            // a primary key left out of the values is one the database generated
            Map generated = new HashMap();
            ResultSet generatedKeys = statement.getGeneratedKeys();
            if (generatedKeys.next()) {
                ResultSetMetaData meta = generatedKeys.getMetaData();
                for (int c = 1; c <= meta.getColumnCount(); c++) {
                    generated.put(meta.getColumnLabel(c).toUpperCase(), generatedKeys.getObject(c));
                }
            }
            Map columnNames = getExpandedDs2NativeFieldMap();
            for (Iterator i = getPrimaryKeys().iterator(); i.hasNext();) {
                String pk = (String)i.next();
                Object value = req.getValues().get(pk);
                keys.put(pk, value != null ? value
                                           : generated.get(((String)columnNames.get(pk)).toUpperCase()));
            }
            statement.close();
        } finally {
            freeConnection(connection);
        }
        // without a primary key the row is read back by the values inserted
        return recordsResponse(keys.isEmpty() ? req.getValues() : keys);
    }

    /** Updates the rows of the criteria (the primary key) and answers them as stored. */
    public DSResponse executeUpdate(DSRequest req) throws Exception {
        Map criteria = req.getCriteria();
        Map values = columnValues(req.getValues());
        Map columnNames = getExpandedDs2NativeFieldMap();
        for (Iterator i = getPrimaryKeys().iterator(); i.hasNext();) {
            values.remove(columnNames.get(i.next()));
        }
        if (!values.isEmpty()) {
            String set = "";
            for (Iterator i = values.keySet().iterator(); i.hasNext();) {
                set += (set.length() == 0 ? "" : ", ") + i.next() + " = ?";
            }
            List params = new ArrayList(values.values());
            execute("UPDATE " + getTableName() + " SET " + set + whereClause(criteria, params), params);
        }
        return recordsResponse(criteria);
    }

    /** Deletes the rows of the criteria (the primary key) and answers them as they were. */
    public DSResponse executeRemove(DSRequest req) throws Exception {
        Map criteria = req.getCriteria();
        DSResponse response = recordsResponse(criteria);
        List params = new ArrayList();
        execute("DELETE FROM " + getTableName() + whereClause(criteria, params), params);
        return response;
    }

    // the table: tableName, else the DataSource's ID
    private String getTableName() {
        String tableName = (String)getConfig().get("tableName");
        return tableName != null ? tableName : getName();
    }

    // the response of add, update and remove: the rows that match the criteria
    private DSResponse recordsResponse(Map criteria) throws Exception {
        List params = new ArrayList();
        DSResponse response = new DSResponse(this);
        response.setData(query(whereClause(criteria, params), params));
        return response;
    }

    /**
     * The WHERE clause of simple criteria on the DataSource's fields, with a parameter for each
     * value: a List value as IN, null as IS NULL. Criteria on no field are left out.
     */
    private String whereClause(Map criteria, List params) {
        String where = "";
        if (criteria == null) return where;
        Map columns = getExpandedDs2NativeFieldMap();
        for (Iterator i = criteria.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            String column = (String)columns.get(entry.getKey());
            if (column == null) continue;
            Object value = entry.getValue();
            where += (where.length() == 0 ? " WHERE " : " AND ") + column;
            if (value == null) {
                where += " IS NULL";
            } else if (value instanceof List) {
                String marks = "";
                for (int v = 0; v < ((List)value).size(); v++) marks += (v == 0 ? "?" : ", ?");
                where += " IN (" + marks + ")";
                params.addAll((List)value);
            } else {
                where += " = ?";
                params.add(value);
            }
        }
        return where;
    }

    // column -> value for the values of the DataSource's fields
    private Map columnValues(Map values) {
        Map columnValues = new HashMap();
        Map columns = getExpandedDs2NativeFieldMap();
        for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            if (columns.containsKey(entry.getKey())) {
                columnValues.put(columns.get(entry.getKey()), entry.getValue());
            }
        }
        return columnValues;
    }

    // the rows of the table, as records of the DataSource's fields, for the given clauses
    private List query(String clauses, List params) throws Exception {
        Map columns = getExpandedDs2NativeFieldMap();
        List fieldNames = new ArrayList(columns.keySet());
        String select = "";
        for (Iterator i = fieldNames.iterator(); i.hasNext();) {
            select += (select.length() == 0 ? "" : ", ") + columns.get(i.next());
        }
        String sql = "SELECT " + select + " FROM " + getTableName() + clauses;
        log.debug("Executing SQL: " + sql);
        List records = new ArrayList();
        Connection connection = getConnection();
        try {
            PreparedStatement statement = connection.prepareStatement(sql);
            setParameters(statement, params);
            ResultSet rows = statement.executeQuery();
            while (rows.next()) {
                Map record = new HashMap();
                for (int c = 0; c < fieldNames.size(); c++) {
                    record.put(fieldNames.get(c), rows.getObject(c + 1));
                }
                records.add(record);
            }
            statement.close();
        } finally {
            freeConnection(connection);
        }
        return records;
    }

    private void execute(String sql, List params) throws Exception {
        log.debug("Executing SQL: " + sql);
        Connection connection = getConnection();
        try {
            PreparedStatement statement = connection.prepareStatement(sql);
            setParameters(statement, params);
            statement.executeUpdate();
            statement.close();
        } finally {
            freeConnection(connection);
        }
    }

    private static void setParameters(PreparedStatement statement, List params) throws Exception {
        for (int p = 0; p < params.size(); p++) {
            Object value = params.get(p);
            // a date of the request is no JDBC type: it goes as a timestamp
            if (value instanceof Date && !value.getClass().getName().startsWith("java.sql.")) {
                value = new Timestamp(((Date)value).getTime());
            }
            statement.setObject(p + 1, value);
        }
    }
}
