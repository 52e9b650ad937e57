package com.belvenix.rpc;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import org.apache.oro.text.perl.Perl5Util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for exporting a collection of records (passed as a <code>List</code> of
 * <code>Map</code>s).
 * <p>
 * The output can be a list of comma-separated values, a set of XML records, a JavaScript
 * expression representing an array of <code>Object</code>s, or an Excel workbook.
 */
public class DataExport extends Base {
	
	/**
	 * This logger is shared by all instances.
	 */
	private static Logger log = new Logger(DataExport.class.getName());
    
    /**
     * The translator of this instance, so that exports on other threads do not change its modes;
     * they are changed and restored around each JSON export.
     */
    protected JSTranslater jsTrans = new JSTranslater();

    /**
     * Flag meaning file format is comma-delimited (default)
     */
    
     public static final int CSV = 1;
    
     /**
      * A null order means the CSV columns come from the remap keys, or from the record keys when
      * there is no remap.
      */
     protected List order;
    
    /**
     * Flag meaning dataformat is JavaScript literal
     */
    public static final int JS_LITERAL = 2;

    /**
     * Flag meaning dataformat is xml.
     */
    
    public static final int XML_2 = 3;

    public static final int XLS = 4;
    
    public static final int OOXML = 5;

	protected int outputType;

	protected int lineBreakStyle;

  
    /**
     * The delimiter is only used for CSV output.
     */
    protected String exportDelimiter = ",";
    
    protected DataSource dataSource;
    
    /**
     * Creates a mime type based on the specified output format.
     * @param outputFormat The output format to generate a mime type for.
     * @see #JS_LITERAL
     * @see #XLS
     * @see #CSV
     * @see #XML_2
     * @see #OOXML
     * @return A mime type for the format.
     */
    public static String getMimeTypeForFormat(int outputFormat) {
    	String mimeType;
    	switch(outputFormat) {
    		case JS_LITERAL: mimeType = "application/json"; break;
    		case OOXML: mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"; break;
    		case XLS: mimeType = "application/msexcel;charset=iso-8859-1"; break; 
    		case XML_2: mimeType = "text/xml"; break;
    		case CSV : mimeType = "text/csv"; break;
    		// Unknown format ids fall back to the CSV mime type.
    		default: mimeType = "text/csv"; 
		}
		return mimeType;
    }

    public static String getMimeTypeForFormat(String outputFmt) {
        return getMimeTypeForFormat(getFormatIdForFormat(outputFmt)); 
    }
    
    public static int getFormatIdForFormat(String outputFormat) {
    	int outputFormatId; 
    	// The comparison is case-sensitive and the argument must not be null. getDataExport
    	// lowercases the value before calling this.
    	if(outputFormat.equals("json")) {
    		outputFormatId = JS_LITERAL;  
    	} else if(outputFormat.equals("xml")) {
    		outputFormatId = XML_2;  
    	} else if(outputFormat.equals("xls")) {
    		outputFormatId = XLS;  
    	} else if(outputFormat.equals("ooxml")) {
    		outputFormatId = OOXML;  
    	} else {
    		// Any unrecognized name, including "csv", maps to CSV.
    		outputFormatId = CSV;  
    	}
    	
    	return outputFormatId;
    }

    public static int getLineBreakStyleIdForLineBreakStyle(String lineBreakStyle) {
        int lineBreakStyleId;
        if(lineBreakStyle.equals("unix")) {
            lineBreakStyleId = UNIX_LINEBREAK; 
        } else if(lineBreakStyle.equals("mac")) {
            lineBreakStyleId = MAC_LINEBREAK;  
        } else if(lineBreakStyle.equals("dos")) {
            lineBreakStyleId = DOS_LINEBREAK;  
        } else {
            // Unrecognized names fall back to the platform default style.
            lineBreakStyleId = DEFAULT_LINEBREAK;  
        }
        
        return lineBreakStyleId;
    }

	public static DataExport getDataExport(Map settings) throws Exception {
		return getDataExport(settings, null);
	}

	/**
     * Creates a DataExport instance based on the settings map passed in. Settings include:
     * <ul>
     * <li>"exportAs": the format to export to, can be "csv" (default),
     * "json", "xml", "xls", or "ooxml"</li>
     * <li>"lineBreakStyle": the line break style used by the exporter:
     * "unix", "dos" or "mac"</li>
     * <li>"exportFields": the order of the fields to export</li>
     * <li>"exportDelimiter": the delimiter to use (defaults to ",")</li>
     * <li>"dataSource": a {@link DataSource} or DataSource name to use for introspecting data
     * to export</li>
     * <li>"exportHeader" and "exportFooter": text written before and after the data</li>
     * </ul>
     * @param settings The settings for the DataExport instance.
     * @see #getDataExport(Map)
     * @see #getFormatIdForFormat(String)
     * @see #getLineBreakStyleIdForLineBreakStyle(String)
     * @see #JS_LITERAL
     * @see #XLS
     * @see #CSV
     * @see #XML_2
     * @see #MAC_LINEBREAK
     * @see #UNIX_LINEBREAK
     * @see #DOS_LINEBREAK
     * @see #DEFAULT_LINEBREAK
     * @see #DataExport(int)
     * @see #DataExport(int, int)
     * @see #DataExport(int, int, List)
     * @see #DataExport(int, int, List, DataSource)
     * @see #DataExport(int, int, List, DataSource, String)
     * @param dsRequest the DSRequest, used for looking up an appropriate DataSource
     * @return A new instance of the DataExport class.
     * @throws Exception if an error occurs. 
     */
    public static DataExport getDataExport(Map settings, DSRequest dsRequest) throws Exception {
        DataExport dataExport = new DataExport();
        
        if(settings != null) {
            dataExport.settings = settings;

            // A missing or non-String "exportAs" leaves the default CSV output in place.
            if(settings.get("exportAs") instanceof String) {
                dataExport.setOutputType(getFormatIdForFormat(((String) settings.get("exportAs")).toLowerCase()));
            }
            
            if(settings.get("lineBreakStyle") instanceof String) {
                dataExport.lineBreakStyle = getLineBreakStyleIdForLineBreakStyle(((String) settings.get("lineBreakStyle")).toLowerCase()); 
            }
            // "exportFields" must be a List or null. A null value means columns are taken from the
            // remap.
            dataExport.setOrder((List)settings.get("exportFields"));
            dataExport.exportDelimiter = (String)settings.get("exportDelimiter");
            // Both a missing delimiter and an empty one fall back to a comma.
            if (dataExport.exportDelimiter == null || dataExport.exportDelimiter.equals("")) {
                dataExport.exportDelimiter = ",";
            }

            Object dsObj = settings.get("dataSource");
            if (dsObj instanceof DataSource) {
                dataExport.setDataSource((DataSource)dsObj);
            } else if (dsObj != null) {
                // dsRequest arg can be null
                dataExport.setDataSource(DataSourceManager.get((String)dsObj,dsRequest));
            }
            
            // "exportHeader" and "exportFooter" must be Strings or null, because any other type
            // fails the cast.
            dataExport.header = (String)settings.get("exportHeader");
            dataExport.footer = (String)settings.get("exportFooter");
            
        }
          
        return dataExport;
    }
    
    
    /**
     * Creates a default instance of DataExport that uses {@link #CSV} as the output format, and
     * providing linebreaks using the default linebreak type.
     * @see #DEFAULT_LINEBREAK
     */
    public DataExport() {
        outputType = DEFAULT_OUTPUT;
        lineBreakStyle = DEFAULT_LINEBREAK;
    }

    /**
     * Creates a DataExport instance with the specified output format.
     * @param outputFormat The format to format output in.
     * @see #JS_LITERAL
     * @see #CSV
     * @see #XML_2
     */
    public DataExport(int outputFormat) {
        outputType = outputFormat;
        lineBreakStyle = DEFAULT_LINEBREAK;
    }

    /**
     * Creates a DataExport instance with the specified output format and line break style.
     * @param outputFormat The format to format output in.
     * @param lineBreakStyle The linebreak style to apply to newlines.
     * @see #JS_LITERAL
     * @see #CSV
     * @see #XML_2
     * @see #MAC_LINEBREAK
     * @see #UNIX_LINEBREAK
     * @see #DOS_LINEBREAK
     * @see #DEFAULT_LINEBREAK
     */
    public DataExport(int outputFormat, int lineBreakStyle) {
        outputType = outputFormat;
        this.lineBreakStyle = lineBreakStyle;
    }

    /**
     * Creates a DataExport instance with the specified output format, line break style, and order of fields
     * to export.
     * @param outputFormat The format to format output in.
     * @param lineBreakStyle The linebreak style to apply to newlines.
     * @param columnOrder The order in which records should be rendered; if <code>null</code>
     * is provided, the order of fields is determined by iterating over the fields in each record.
     * @see #JS_LITERAL
     * @see #CSV
     * @see #XML_2
     * @see #MAC_LINEBREAK
     * @see #UNIX_LINEBREAK
     * @see #DOS_LINEBREAK
     * @see #DEFAULT_LINEBREAK
     * @see #DataExport(int)
     * @see #DataExport(int, int)
     */
    public DataExport(int outputFormat, int lineBreakStyle, List columnOrder) {
        outputType = outputFormat;
        this.lineBreakStyle = lineBreakStyle;
        order = columnOrder;

    }

    /**
     * Creates a DataExport instance with the specified output format, line break style, order of fields
     * to export, and DataSource used.
     * @param outputFormat The format to format output in.
     * @param lineBreakStyle The linebreak style to apply to newlines.
     * @param columnOrder The order in which records should be rendered; if <code>null</code>
     * is provided, the order of fields is determined by iterating over the fields in each record.
     * @param ds The {@link DataSource} to use for processing the records.
     * @see #JS_LITERAL
     * @see #CSV
     * @see #XML_2
     * @see #MAC_LINEBREAK
     * @see #UNIX_LINEBREAK
     * @see #DOS_LINEBREAK
     * @see #DEFAULT_LINEBREAK
     * @see #DataExport(int)
     * @see #DataExport(int, int)
     * @see #DataExport(int, int, List)
     */
    public DataExport(int outputFormat, int lineBreakStyle, List columnOrder, DataSource ds) {
        outputType = outputFormat;
        this.lineBreakStyle = lineBreakStyle;
        order = columnOrder;
        dataSource = ds;
    }

    /**
     * Creates a DataExport instance with the specified output format, line break style, order of fields
     * to export, DataSource used, and delimiter for export (only used in CSV).
     * @param outputFormat The format to format output in.
     * @param lineBreakStyle The linebreak style to apply to newlines.
     * @param columnOrder The order in which records should be rendered; if <code>null</code>
     * is provided, the order of fields is determined by iterating over the fields in each record.
     * @param ds The {@link DataSource} to use for processing the records.
     * @param delimiter The delimiter to use in the export.
     * @see #JS_LITERAL
     * @see #CSV
     * @see #XML_2
     * @see #MAC_LINEBREAK
     * @see #UNIX_LINEBREAK
     * @see #DOS_LINEBREAK
     * @see #DEFAULT_LINEBREAK
     * @see #DataExport(int)
     * @see #DataExport(int, int)
     * @see #DataExport(int, int, List)
     */
    public DataExport(int outputFormat, int lineBreakStyle, List columnOrder, DataSource ds, String delimiter) {
        outputType = outputFormat;
        this.lineBreakStyle = lineBreakStyle;
        order = columnOrder;
        dataSource = ds;
        exportDelimiter = delimiter;
    }

    /**
     * Sets the current output type.
     * @param outputFormat The format to format output in.
     * @see #JS_LITERAL
     * @see #CSV
     * @see #XML_2
     */
    public void setOutputType(int outputFormat) {
        outputType = outputFormat;
    }
    
    /**
     * Sets the order that fields should be rendered.
     * @param columnOrder The order of the fields.
     */
    public void setOrder(List columnOrder) {
        order = columnOrder;
    }
    
    /**
     * Sets the Fields that should be displayed.
     * @param columnOrder The Fields that should be displayed.
     */
    public void setOrder(String[] columnOrder) {
        order = DataTools.arrayToList(columnOrder);
    }
    
    /**
     * Sets the {@link DataSource} that is associated with the data records; it is used to read
     * the properties of records that are not Maps.
     * @param ds The {@link DataSource}.
     */
    public void setDataSource(DataSource ds) {
        dataSource = ds;
    }
 
    /**
     * Writes the contents of the specified List to the specifed Writer.
     * <p>
     * The List must be a simple List of Maps, allowing iteration over the set, and then
     * access to each record.
     * @param rs The records to convert to output.
     * @param out The Writer to write the results to.
     * @throws Exception Trouble processing the results.
     */
    public void exportResultSet(List rs, Writer out) throws Exception {
    	exportResultSet(rs, (Map)null, out);
    }

    public void exportResultSet(List rs, List columnRemap, Writer out) 
    	throws Exception 
    {
		// A list of column names becomes a map from each name to itself, so headers equal column
		// names.
		exportResultSet(rs, DataTools.identityMap(columnRemap), out);	  
	}

    public int exportResultSet(List rs, Map columnRemap, Writer out) 
        throws Exception 
    {
        // A null remap is replaced by an identity map of every key found in any row.
        if (columnRemap == null) columnRemap = getColumnNames(rs);
        return exportResultSet(rs.iterator(), columnRemap, out, null);
    }
    
    public int exportResultSet(Iterator rows, Map columnRemap, Writer out, Writer secondOut) throws Exception {
    	return exportResultSet(rows, columnRemap, out, secondOut, null, null);
    }

    public int exportResultSet(Iterator rows, Map columnRemap, OutputStream os) throws Exception {
        return exportResultSet(rows, columnRemap, null, null, os, null);
    }

    public int exportResultSet(Iterator rows, Map columnRemap, OutputStream os, OutputStream secondOs)
        throws Exception
    {
        return exportResultSet(rows, columnRemap, null, null, os, secondOs);
    }

    
    public int exportResultSet(Iterator rows, Map columnRemap, Writer out, Writer secondOut, OutputStream os, 
        OutputStream secondOs) 
        throws Exception 
    {
        // When only a stream is given, it is wrapped in a writer that uses the platform's default
        // charset.
        if (out == null) out = new OutputStreamWriter(os);
        if (secondOut == null && secondOs != null) secondOut = new OutputStreamWriter(secondOs);
        int contentLength = 0;

        // For Excel and OOXML, let the ExcelDataExport insert any headers, along with columns
        //   in it.
        if (outputType != XLS && outputType != OOXML && 
                header != null && !header.equals("")) 
        {
            // The header is written before the null-iterator check. A null iterator therefore
            // still gets the header but returns before the footer and the final flush.
            contentLength += write(out, secondOut, header);
        }
        
        if (rows == null) {
            log.debug("Null iterator passed to export process");
            return 0;
        } else {
        	List rs = null;
        	if (outputType == JS_LITERAL) {

	            // jsTrans belongs to this instance. Its strict-JSON and date modes are saved here and
	            // restored once the array has been written.
	            boolean saveStrictMode = jsTrans.getStrictJSONMode();
	            jsTrans.strictJSONMode();

	            // Write dates as XML Schema dates, not in UTC
	            boolean saveXmlSchemaDate = jsTrans.shouldWriteXMLSchemaDate();
	            jsTrans.setWriteXMLSchemaDate(true);
	            boolean saveUseUTC = jsTrans.shouldUseUTCInXMLSchemaDates();
	            jsTrans.setUseUTCInXMLSchemaDates(false);

	            
	            contentLength += write(out, secondOut, "[\n");

	            boolean firstRow = true;
	            while (rows.hasNext()) {
	            	Map row = (Map)rows.next();
	                row = DataTools.remapRow(row, columnRemap, false);
	                // Rows whose remap leaves no fields are dropped from the JSON array.
	                if (row.size() == 0) continue;
	                StringWriter work = new StringWriter();
	                jsTrans.toJS(row, work);
	                
	                // The separator goes before every row written but the first, so no comma
	                // follows the last row written.
	                if(!firstRow) contentLength += write(out, secondOut, ",\n");
	                firstRow = false;
	                contentLength += write(out, secondOut, work.toString());
	            }

	            contentLength += write(out, secondOut, "\n]");

	            jsTrans.setStrictJSONMode(saveStrictMode);
	            jsTrans.setWriteXMLSchemaDate(saveXmlSchemaDate);
	            jsTrans.setUseUTCInXMLSchemaDates(saveUseUTC);

	        } else if (outputType == XML_2) {
	            
	        	contentLength += write(out, secondOut, "<List>\n");

	            while (rows.hasNext()) {
	            	Map row = (Map)rows.next();
	                row = DataTools.remapRow(row, columnRemap, false);
	                // Rows whose remap leaves no fields are skipped. Each remaining record is
	                // written as an "Object" element with no separator between records.
	                if (row.size() == 0) continue;
	                StringWriter work = new StringWriter();
	                XML.recordToXML("Object", row, work, false, null);
	                
	                contentLength += write(out, secondOut, work.toString());
	            }

	            contentLength += write(out, secondOut, "</List>");

	        } else if (outputType == CSV) {
	            Collection columns, headers;
	            if (order != null) {
	                columns = order;

	                // With no remap, the header line simply repeats the ordered column names.
	                if (columnRemap == null) {
	                    headers = columns;
	                } else {
	                    headers = new ArrayList();
	                    Iterator orderIter = order.iterator();
	                    while (orderIter.hasNext()) {
	                        Object col = orderIter.next();
	                        Object remapped = columnRemap.get(col);
	                        // A column with no remap entry keeps its own name as its header.
	                        if (remapped != null)
	                            headers.add(remapped);
	                        else
	                            headers.add(col);
	                    }
	                }
	            } else {
	                if (columnRemap == null) {
	                    // No remap given: buffer the rows to collect the column names from them.
	                    rs = new ArrayList();
	                    while (rows.hasNext()) {
	                        rs.add(rows.next());                        
	                    }
	                    columnRemap  = getColumnNames(rs);
	                    rows = rs.iterator();
	                }
	                // The keySet and values views of the same unmodified map iterate in matching
	                // order, so each header stays aligned with the column it names.
	                columns = columnRemap.keySet();
	                headers = columnRemap.values();
	            }
	            
	            String[] columnArray = DataTools.listToStringArray(columns);

	            // the line break of lineBreakStyle, as printLine prints it
	            StringWriter lineBreak = new StringWriter();
	            printLine(new PrintWriter(lineBreak), "");

	            // Header line
	            contentLength += write(out, secondOut, getDelimitedHeaders(headers, exportDelimiter, "\"") + lineBreak.toString());

	            // Let's write everything out one at a time, instead of doing it all at once, to avoid
	            // memory upsets.
	            // Flush periodically rather than after every row.
	            int i = 0;
	            // The batch size comes from the inherited config, with a default of 1000. With
	            // 2500 rows, flushes happen after rows 1000 and 2000, and the remainder is flushed
	            // at the end.
	            int batchSize = config.getInt("sql.streaming.batchSize",1000);
	            
	            long start = System.currentTimeMillis();
	            while(rows.hasNext()) {
	            	Map row = (Map)rows.next();
	                // Empty rows produce no line at all.
	                if(row.size() == 0) continue;

	            	// CSV rows are not passed through remapRow. Values are looked up by the
	            	// original column names, and only the header line shows the remapped names.
	            	// Rows are separated by the line break of lineBreakStyle.
	            	contentLength += write(out, secondOut, getDelimitedValuesForRow(row, columnArray, exportDelimiter, "\""));
	                
	                // If we have more rows, then add a newline.
	                if(rows.hasNext()) contentLength += write(out, secondOut, lineBreak.toString());

	                // Watch for batch size.
	                i++;
	                if(i % batchSize == 0) {
	                    // Flush the buffer.
	                    out.flush();
	                    if (secondOut != null) secondOut.flush();
	                    // Resetting the counter keeps it small on very long exports. The modulo
	                    // test works the same either way.
	                    i = 0;
	                }
	            }
	            
	            long end = System.currentTimeMillis();
	            log.debug("Export took " +(end -start)+ "ms");
	        } else if (outputType == XLS || outputType == OOXML) {
	        	try {
	        		// rs is only assigned in the CSV branch, so here it is always null. The whole
	        		// iterator is loaded into memory before the Excel exporter runs.
	        		if (rs == null) {
	        			// The Excel exporter needs all rows in hand.
	        			rs = new ArrayList();
	        			while (rows.hasNext()) {
	        				rs.add(rows.next());
	        			}
	        		}
	        		// Defer to special-case Excel exporter for Excel output.
	        		ExcelDataExport.exportResultSet(this,
	                    outputType == OOXML ? true : false,
	                    rs, columnRemap, out, secondOut, os, secondOs, settings, dataSource);
	        	} catch (NoClassDefFoundError ex) {
	        		// This converts a missing-class error into a checked Exception and keeps the
	        		// cause, so callers catching Exception also see it.
	        		throw new Exception("Trouble loading Apache POI classes - is the " +
	        				" POI .jar file deployed?", ex);
	        	}

	        } else {
	            throw new Exception("Invalid output type: " + outputType);
	        }
        }
        
        // For Excel output the header and footer are left to the Excel exporter, and only the raw
        // streams are flushed here.
        if (outputType != XLS && outputType != OOXML) {
            if (footer != null && !footer.equals(""))  {
                // The closing "]" and "</List>" have no trailing newline, so one is added before
                // the footer. In CSV the footer follows the last row directly.
                if (outputType == JS_LITERAL || outputType == XML_2)
                    contentLength += write(out, secondOut, "\n");
                contentLength += write(out, secondOut, footer);
            }

            out.flush();
            if (secondOut != null) {
                secondOut.flush();
            }
        } else {
            if (os != null) {
                os.flush();
            }
            if (secondOs != null) {
                secondOs.flush();
            }
        }
        return contentLength;
    }

    /** Helper method to write to multiple streams.
     * 
     * @param out first stream
     * @param secondOut a second stream
     * @param string the text to write
     * @return the length written
     * @throws IOException if the stream write fails
     */
    private int write(Writer out, Writer secondOut, String string) throws IOException {
        if (out != null) 
            out.write(string);
        if (secondOut != null)
            secondOut.write(string);
        // The count is in characters, not encoded bytes, and it is counted once even when a second
        // writer also receives the text. For example, "[\n" adds 2.
        return string.length();
    }
    
    /**
     * Returns a String containing the delimited list of column names.
     * @param columns The columns to export.
     */
    protected String getDelimitedHeaders(String[] columns, String delimiter, String quote) {
    	return getDelimitedHeaders(Arrays.asList(columns), delimiter, quote); 
    }
    
    /**
     * Quoted headers are joined by the delimiter with nothing after the last one. Columns
     * ["a","b"] with quote "\"" give "a","b".
     */
    protected String getDelimitedHeaders(Collection columns, String delimiter, String quote) {
        StringBuffer out = new StringBuffer();
        Iterator i = columns.iterator();
        while(i.hasNext()) {
        	String column = (String)i.next();
        	// A null header becomes an empty field, and it is still quoted when a quote is given.
        	if(column == null) column = "";
        	if(quote != null) column = quote + column + quote;
            out.append(column);
        	if(i.hasNext()) out.append(delimiter);
        }
        
        return out.toString();
    }
    
    /**
     * This returns the union of keys across all rows, each mapped to itself, and keys repeated
     * across rows collapse to one. Because a HashMap is used, the resulting column order is
     * unspecified. An empty list yields an empty map.
     */
    protected Map getColumnNames(List rs) {
        Map columns = new HashMap();

        Iterator listEnum = rs.iterator();
        while(listEnum.hasNext()) {
        	Map row = (Map)listEnum.next();
            Iterator rowEnum = row.keySet().iterator();
            while(rowEnum.hasNext()) {
            	Object column = rowEnum.next();
            	columns.put(column, column);
            }
        }
        
        return columns;
    }
    
    /**
     * Gets a delimited list of values to export, given the passed {@link java.util.List} of {@link java.util.Map}s.
     * @param rs The results to format.
     * @param columns The columns that dictate what should be exported, and how.
     * @param delimiter The delimiter to use between fields of a record.
     * @param quote The quote to use around each field; provide <code>null</code>
     * if no quoting is desired.
     * @return The delimited text for all records.
     */
    public String getDelimitedValues(Collection rs,
            Collection columns,
            String delimiter, String quote) 
    {
    	return getDelimitedValues(rs, DataTools.listToStringArray(columns), delimiter, quote); 
    }

    /**
     * Gets a delimited list of values to export, given the passed {@link java.util.List} of {@link java.util.Map}s.
     * @param rs The results to format.
     * @param columns The columns that dictate what should be exported, and how.
     * @param delimiter The delimiter to use between fields of a record.
     * @param quote The quote to use around each field; provide <code>null</code>
     * if no quoting is desired.
     * @return The delimited text for all records.
     */
    public String getDelimitedValues(Collection rs,
    		String[] columns,
            String delimiter, String quote) 

                {

            StringWriter output = new StringWriter();
            PrintWriter out = new PrintWriter(output);

            Iterator rowIter = rs.iterator();
            while(rowIter.hasNext()) {
                Object o = rowIter.next();

                Map row;
                // Non-Map records are only exportable through the DataSource. Without one, they
                // are skipped with a warning rather than failing the export.
                if (o instanceof Map) {
                    row = (Map) o;
                } else if (dataSource == null) {
                    log.warn("Either provide a collection of Maps or a DataSource; can't export " + o.getClass().getName());
                    continue;
                } else {
                    row = dataSource.getProperties(o);
                }

                // Each record's line is produced by the same routine the streaming CSV export
                // uses.
                out.print(getDelimitedValuesForRow(row, columns, delimiter, quote));
                
                // The line break goes between records only and follows lineBreakStyle through
                // printLine.
                if(rowIter.hasNext()) printLine(out, "");
            }

            out.flush();
            return output.toString();
        }

    public String getDelimitedValuesForRow(Map row,
            Collection columns,
            String delimiter, String quote) {
        return getDelimitedValuesForRow(row, DataTools.listToStringArray(columns), delimiter, quote);
    }
    	
    /**
     * Formats a given row as a delimited list, based on the columns and data given.
     * @param row The record that should be formatted.
     * @param columns The columns that dictate what should be exported, and how.
     * @param delimiter The delimiter to use between fields of the record.
     * @param quote The quote to use around each field; provide <code>null</code>
     * if no quoting is desired.
     * @return The delimited text for the record.
     */
    public String getDelimitedValuesForRow(Map row,
                                           String[] columns,
                                           String delimiter, String quote) {
        StringBuffer serialized = new StringBuffer();

        // The loop has no exit test of its own; it returns after appending the value for the last
        // column. The columns array must therefore hold at least one entry, because columns[0] is
        // read before any length check. For columns {"a","b"} with delimiter "," and quote "\"",
        // the output is "1","2".
        for (int i = 0; ; i++) {
            String column = columns[i];
            Object value = null;
            // A null column name produces an empty value instead of a lookup.
            if(column != null) value = row.get(column);

            
            String strVal;
            try {
                // Dates use the DataTools fast format. If toString throws, the field is exported
                // as empty rather than aborting the export.
                if(value == null) strVal = "";
                else if(value instanceof Date) strVal = DataTools.fastDateFormat((Date)value);
                else strVal = value.toString();
            } catch (Exception exc) {
                strVal = "";
            }
            if(quote != null) {
            	// Double any embedded quote characters, then wrap the value in quotes
            	Perl5Util perl = new Perl5Util();
                String substitution; 
                // Perl5Util takes the character after "s" as the pattern delimiter. When the quote
                // is "/", "#" is used instead so that the quote does not end the pattern early.
                if(quote.equals("/")){
                	substitution = "s#" + quote + "#" + quote + quote + "#g";
                }else{
                	// Every quote inside the value is doubled before the value is wrapped. With
                	// quote "\"", the value ab"c becomes "ab""c".
                	substitution = "s/" + quote + "/" + quote + quote + "/g";
                }
            	strVal = perl.substitute(substitution, strVal);
            	strVal = quote + strVal + quote;
            }
	    
            serialized.append(strVal);
            if (i >= columns.length - 1)
        	return serialized.toString();
            serialized.append(delimiter);
        }
    }
    
    /**
     * Used with lineBreakStyle to insert a carriage return at the end of each line
     */
    public static final int MAC_LINEBREAK = 1;
    
    /**
     * Used with lineBreakStyle to insert a linefeed at the end of each line
     */
    public static final int UNIX_LINEBREAK = 2;
    
    /**
     * Used with lineBreakStyle to insert a carriage return and linefeed 
     * at the end of each line.
     */
    public static final int DOS_LINEBREAK = 3;
	
    /**
     * Used with lineBreakStyle, to insert the default linebreaks for the platform. 
     * Unless configured otherwise, this is the default setting.
     */
    public static final int DEFAULT_LINEBREAK = 4;
    /**
     * The no-argument constructor and unrecognized format names both resolve to CSV.
     */
    public static final int DEFAULT_OUTPUT = CSV;


    protected String header;
    protected String footer;
    protected Map settings;

    public void printLine(PrintWriter out, String printText) {
        // Empty text prints only the line break.
        if (!printText.equals("")) {
            out.print(printText);
        }

            if (lineBreakStyle == DataExport.MAC_LINEBREAK) {
                out.print("\r");
            } else if (lineBreakStyle == DataExport.UNIX_LINEBREAK) {
                out.print("\n");
            } else if (lineBreakStyle == DataExport.DOS_LINEBREAK) {
                out.print("\r\n");
            } else {
                // DEFAULT_LINEBREAK, or any unrecognized style, falls back to println, which uses
                // the platform line separator.
                out.println();
            }


    }
}
