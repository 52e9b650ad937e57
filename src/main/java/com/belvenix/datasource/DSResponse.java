package com.belvenix.datasource;

import com.belvenix.js.JSONFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.LinkedMap;

/**
 * The response to a DSRequest: a status, the data (a List of records or beans, a single record
 * or bean, or a message), the rows of a fetch, the validation errors, and the export settings
 * of the operation.
 * <p>
 * Row numbers that were not set are derived from the data: startRow is 0, endRow is startRow
 * plus the number of records, and totalRows is endRow.
 */
public class DSResponse {

    /**
     * Success is 0 and every failure is negative. statusIsSuccess tests only the sign, so any new
     * failure code must be below zero.
     */
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILURE = -1;
    public static final int STATUS_VALIDATION_ERROR = -4;

    protected DataSource dataSource;
    protected int status = STATUS_SUCCESS;
    protected Object data;
    protected long startRow = 0;
    /**
     * -1 means not set. getEndRow then derives the value from startRow plus the row count, and
     * getTotalRows falls back to endRow.
     */
    protected long endRow = -1;
    protected long totalRows = -1;
    // ErrorReports, one per record: field name -> error(s)
    protected List errors;
    protected String operationType;
    protected Boolean dropExtraFields;
    protected boolean bypassDataFilter = false;
    protected boolean connectionClose = false;
    // further properties sent to the client, e.g. queueStatus
    protected Map properties = new LinkedMap();

    protected Boolean exportResults;
    protected Boolean exportToClient;
    protected Boolean exportToFilesystem;
    protected String exportAs;
    protected String exportDelimiter;
    protected String exportDisplay;
    protected String exportFilename;
    protected String exportFooter;
    protected String exportHeader;
    protected String exportPath;
    protected String exportTitleSeparatorChar;
    protected String lineBreakStyle;
    protected List exportFields;
    protected Map exportFieldTitles;

    public DSResponse() {
    }

    public DSResponse(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public DSResponse(DataSource dataSource, int status) {
        this.dataSource = dataSource;
        this.status = status;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DSResponse setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        return this;
    }

    public int getStatus() {
        return status;
    }

    public DSResponse setStatus(int status) {
        this.status = status;
        return this;
    }

    public DSResponse setSuccess() {
        return setStatus(STATUS_SUCCESS);
    }

    /** Negative statuses are failures. */
    public boolean statusIsSuccess() {
        return status >= 0;
    }

    public DSResponse setOperationType(String operationType) {
        this.operationType = operationType;
        return this;
    }

    public Object getData() {
        return data;
    }

    public DSResponse setData(Object data) {
        this.data = data;
        return this;
    }

    /**
     * The records of the data as a List: the data's own List (so changes to it change the
     * response), a single record or bean wrapped in a new List, or an empty List when the data
     * is empty or a plain value such as a message.
     */
    public List getDataList() {
        // Data wrapped in a JSONFilter is unwrapped, so its records are counted and read like
        // plain data.
        Object obj = data instanceof JSONFilter ? ((JSONFilter) data).getObj() : data;
        if (obj instanceof List) return (List) obj;
        // A Collection that is not a List is copied. Changes to the answered List then do not
        // reach the data.
        if (obj instanceof Collection) return new ArrayList((Collection) obj);
        List list = new ArrayList();
        // Plain values are taken as a message, not a record. For example, setData("Saved") gives a
        // row count of 0.
        if (obj != null && !(obj instanceof String || obj instanceof Number || obj instanceof Boolean)) {
            list.add(obj);
        }
        return list;
    }

    /**
     * The records as Maps: beans are read through the DataSource's fields; without a
     * DataSource they are left as they are.
     */
    public List getRecords() {
        List list = getDataList();
        List records = new ArrayList(list.size());
        boolean converted = false;
        for (Iterator i = list.iterator(); i.hasNext();) {
            Object record = i.next();
            // Maps and nulls are kept as they are. Beans are converted only when a DataSource is
            // set.
            if (record != null && !(record instanceof Map) && dataSource != null) {
                record = dataSource.getProperties(record);
                converted = true;
            }
            records.add(record);
        }
        // When no record needed converting, the same List getDataList answered is returned, not
        // the copy.
        return converted ? records : list;
    }

    /** The first record, or null when there is none. */
    public Map getRecord() {
        List records = getRecords();
        if (records.isEmpty()) return null;
        Object record = records.get(0);
        // A first record that stays a bean, because there is no DataSource, also gives null.
        return record instanceof Map ? (Map) record : null;
    }

    /** The single record of the data; see {@link #getRecord()}. */
    public Map getDataMap() {
        return getRecord();
    }

    public int getRowCount() {
        return getDataList().size();
    }

    /** The number of records an add, update or remove answered; 0 for a failure. */
    public long getAffectedRows() {
        // A failure reports no affected rows, whatever data it carries.
        return statusIsSuccess() ? getRowCount() : 0;
    }

    public long getStartRow() {
        return startRow;
    }

    /** The row number of the data's first record, for a page of a larger result. */
    public DSResponse setStartRow(long startRow) {
        this.startRow = startRow;
        return this;
    }

    public long getEndRow() {
        // For example, startRow 20 with 10 records gives endRow 30, and then totalRows 30 unless
        // totalRows was set.
        return endRow >= 0 ? endRow : getStartRow() + getRowCount();
    }

    public DSResponse setEndRow(long endRow) {
        this.endRow = endRow;
        return this;
    }

    public long getTotalRows() {
        return totalRows >= 0 ? totalRows : getEndRow();
    }

    public DSResponse setTotalRows(long totalRows) {
        this.totalRows = totalRows;
        return this;
    }

    /**
     * Sets the errors, one ErrorReport (field name -> error) per record. A response that
     * carries errors and was still successful becomes a validation failure.
     */
    public DSResponse setErrors(List errors) {
        this.errors = errors;
        // Only a successful status is changed. An existing failure status is kept, and null or
        // empty errors never restore success.
        if (errors != null && !errors.isEmpty() && statusIsSuccess()) {
            status = STATUS_VALIDATION_ERROR;
        }
        return this;
    }

    /** The errors of the first record, or an empty Map when there are none. */
    public Map getErrorReport() {
        if (errors != null && !errors.isEmpty() && errors.get(0) instanceof Map) {
            return (Map) errors.get(0);
        }
        // A new empty Map each time, so entries put into it are not kept by the response.
        return new LinkedMap();
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public DSResponse setProperty(String name, Object value) {
        properties.put(name, value);
        return this;
    }

    public Boolean getDropExtraFields() {
        return dropExtraFields;
    }

    public DSResponse setDropExtraFields(Boolean dropExtraFields) {
        this.dropExtraFields = dropExtraFields;
        return this;
    }

    public boolean getBypassDataFilter() {
        return bypassDataFilter;
    }

    /** With true the data is sent as it is, not filtered through the DataSource's fields. */
    public DSResponse setBypassDataFilter(boolean bypassDataFilter) {
        this.bypassDataFilter = bypassDataFilter;
        return this;
    }

    /** Asks that the HTTP connection be closed after this response is sent. */
    public void requestConnectionClose() {
        connectionClose = true;
    }

    public boolean wantsConnectionClosed() {
        return connectionClose;
    }

    /** The response as the client receives it, without the row numbers; see below. */
    public Map getJSResponse() {
        return getJSResponse(false);
    }

    /**
     * The response as the client receives it: isDSResponse, operationType, status, data, with
     * <code>withRows</code> the startRow, endRow and totalRows of a successful response,
     * errors if any, and the further properties. The Map is new each time, so a caller may
     * replace its entries (as the data filter does with "data").
     */
    public Map getJSResponse(boolean withRows) {
        Map response = new LinkedMap();
        response.put("isDSResponse", Boolean.TRUE);
        if (operationType != null) response.put("operationType", operationType);
        response.put("status", new Integer(status));
        response.put("data", data);
        // Row numbers go out only for a successful response, even when withRows is true.
        if (withRows && statusIsSuccess()) {
            response.put("startRow", new Long(getStartRow()));
            response.put("endRow", new Long(getEndRow()));
            response.put("totalRows", new Long(getTotalRows()));
        }
        if (errors != null) response.put("errors", errors);
        // Put last on purpose, so the further properties override the entries above.
        response.putAll(properties);
        return response;
    }

    public DSResponse setExportResults(Boolean exportResults) {
        this.exportResults = exportResults;
        return this;
    }

    /**
     * Null when not set, unlike the boolean getters.
     */
    public Boolean shouldExportToClient() {
        return exportToClient;
    }

    public DSResponse setExportToClient(Boolean exportToClient) {
        this.exportToClient = exportToClient;
        return this;
    }

    public Boolean shouldExportToFilesystem() {
        return exportToFilesystem;
    }

    public DSResponse setExportToFilesystem(Boolean exportToFilesystem) {
        this.exportToFilesystem = exportToFilesystem;
        return this;
    }

    public String getExportAs() {
        return exportAs;
    }

    public DSResponse setExportAs(String exportAs) {
        this.exportAs = exportAs;
        return this;
    }

    public String getExportDelimiter() {
        return exportDelimiter;
    }

    public DSResponse setExportDelimiter(String exportDelimiter) {
        this.exportDelimiter = exportDelimiter;
        return this;
    }

    public String getExportDisplay() {
        return exportDisplay;
    }

    public DSResponse setExportDisplay(String exportDisplay) {
        this.exportDisplay = exportDisplay;
        return this;
    }

    public String getExportFilename() {
        return exportFilename;
    }

    public DSResponse setExportFilename(String exportFilename) {
        this.exportFilename = exportFilename;
        return this;
    }

    public String getExportFooter() {
        return exportFooter;
    }

    public DSResponse setExportFooter(String exportFooter) {
        this.exportFooter = exportFooter;
        return this;
    }

    public String getExportHeader() {
        return exportHeader;
    }

    public DSResponse setExportHeader(String exportHeader) {
        this.exportHeader = exportHeader;
        return this;
    }

    public String getExportPath() {
        return exportPath;
    }

    public DSResponse setExportPath(String exportPath) {
        this.exportPath = exportPath;
        return this;
    }

    public String getExportTitleSeparatorChar() {
        return exportTitleSeparatorChar;
    }

    public DSResponse setExportTitleSeparatorChar(String exportTitleSeparatorChar) {
        this.exportTitleSeparatorChar = exportTitleSeparatorChar;
        return this;
    }

    public String getLineBreakStyle() {
        return lineBreakStyle;
    }

    public DSResponse setLineBreakStyle(String lineBreakStyle) {
        this.lineBreakStyle = lineBreakStyle;
        return this;
    }

    public List getExportFields() {
        return exportFields;
    }

    public DSResponse setExportFields(List exportFields) {
        this.exportFields = exportFields;
        return this;
    }

    public Map getExportFieldTitles() {
        return exportFieldTitles;
    }

    public DSResponse setExportFieldTitles(Map exportFieldTitles) {
        this.exportFieldTitles = exportFieldTitles;
        return this;
    }
}
