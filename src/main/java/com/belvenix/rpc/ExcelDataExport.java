package com.belvenix.rpc;

import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Writes export rows as an Excel workbook through Apache POI: .xls (HSSF) or, for OOXML, .xlsx
 * (streaming SXSSF). One sheet holds the export header, a row of column titles, one row per
 * record (numbers, booleans and dates as typed cells) and the export footer.
 */
public class ExcelDataExport {

    private static Logger log = new Logger(ExcelDataExport.class.getName());

    /**
     * @param de the DataExport whose column order, header and footer are used
     * @param ooxml true for .xlsx, false for .xls
     * @param rows the records: Maps, or beans read through the DataSource
     * @param columnRemap column name to title; also gives the columns when the DataExport has no
     * order (null: the keys of the records)
     * @param os where the workbook is written; <code>secondOs</code> gets a copy when given. The
     * Writers are not used: a workbook is binary.
     */
    public static void exportResultSet(DataExport de, boolean ooxml, List rows, Map columnRemap,
                                       Writer out, Writer secondOut, OutputStream os,
                                       OutputStream secondOs, Map settings, DataSource ds)
        throws Exception
    {
        // Only the byte streams can receive a workbook, so a call with just Writers fails here,
        // before any row is read.
        if (os == null && secondOs == null) {
            throw new Exception("An Excel export needs an OutputStream to write the workbook to");
        }
        List records = new ArrayList();
        for (Iterator i = rows.iterator(); i.hasNext();) {
            Object row = i.next();
            // Rows that are neither Maps nor readable through a DataSource are skipped, so the
            // sheet can have fewer data rows than the input list.
            if (row instanceof Map) records.add(row);
            else if (ds != null) records.add(ds.getProperties(row));
            else log.warn("Either provide a collection of Maps or a DataSource; can't export " + row);
        }

        // Column order comes from the DataExport's order, then the remap's keys, then the names
        // found in the records.
        List columns = de.order;
        if (columns == null && columnRemap != null) columns = new ArrayList(columnRemap.keySet());
        if (columns == null) columns = new ArrayList(de.getColumnNames(records).keySet());

        // SXSSF keeps only the last 100 rows in memory and flushes older ones to temporary files;
        // HSSF holds the whole sheet in memory.
        Workbook workbook = ooxml ? (Workbook)new SXSSFWorkbook(100) : new HSSFWorkbook();
        try {
            Sheet sheet = workbook.createSheet();
            // Styles are made once per workbook and shared by every cell that uses them, not made
            // per cell.
            CellStyle titleStyle = workbook.createCellStyle();
            Font bold = workbook.createFont();
            bold.setBold(true);
            titleStyle.setFont(bold);
            CellStyle dateStyle = workbook.createCellStyle();
            dateStyle.setDataFormat(workbook.createDataFormat().getFormat("yyyy-mm-dd"));
            CellStyle timeStyle = workbook.createCellStyle();
            timeStyle.setDataFormat(workbook.createDataFormat().getFormat("hh:mm:ss"));
            CellStyle dateTimeStyle = workbook.createCellStyle();
            dateTimeStyle.setDataFormat(workbook.createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));

            int rowNum = 0;
            // An empty or null header takes no row, so the titles are then row 0 instead of row 1.
            if (de.header != null && !de.header.equals("")) {
                sheet.createRow(rowNum++).createCell(0).setCellValue(de.header);
            }

            Row titleRow = sheet.createRow(rowNum++);
            CellStyle[] columnDateStyles = new CellStyle[columns.size()];
            for (int c = 0; c < columns.size(); c++) {
                Object column = columns.get(c);
                Object title = columnRemap == null ? null : columnRemap.get(column);
                if (title == null) title = column;
                Cell cell = titleRow.createCell(c);
                cell.setCellValue(title == null ? "" : title.toString());
                cell.setCellStyle(titleStyle);

                // A column with no DataSource field, or a field that is neither 'date' nor 'time',
                // shows both date and time.
                DSField field = ds == null || column == null ? null : ds.getField(column.toString());
                String type = field == null ? null : field.getType();
                columnDateStyles[c] = "date".equals(type) ? dateStyle
                                    : "time".equals(type) ? timeStyle : dateTimeStyle;
            }

            for (Iterator i = records.iterator(); i.hasNext();) {
                Map record = (Map)i.next();
                Row row = sheet.createRow(rowNum++);
                for (int c = 0; c < columns.size(); c++) {
                    Object value = columns.get(c) == null ? null : record.get(columns.get(c));
                    // A null value leaves the cell absent rather than writing an empty string.
                    if (value == null) continue;
                    Cell cell = row.createCell(c);
                    if (value instanceof Number) {
                        // Every Number becomes a double, so a long above 2^53 is not kept exactly.
                        cell.setCellValue(((Number)value).doubleValue());
                    } else if (value instanceof Boolean) {
                        cell.setCellValue(((Boolean)value).booleanValue());
                    } else if (value instanceof Date) {
                        cell.setCellValue((Date)value);
                        cell.setCellStyle(columnDateStyles[c]);
                    } else {
                        // Any other type is written as its toString text.
                        cell.setCellValue(value.toString());
                    }
                }
            }

            if (de.footer != null && !de.footer.equals("")) {
                sheet.createRow(rowNum++).createCell(0).setCellValue(de.footer);
            }

            // Written once into a buffer so both streams get the same bytes without writing the
            // workbook twice.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            workbook.write(bytes);
            if (os != null) bytes.writeTo(os);
            if (secondOs != null) bytes.writeTo(secondOs);
        } finally {
            // dispose deletes the temporary files SXSSF flushed rows to; it sits in finally so a
            // failed export leaves none behind.
            if (workbook instanceof SXSSFWorkbook) ((SXSSFWorkbook)workbook).dispose();
            workbook.close();
        }
    }
}
