/*
 * Exports the expRows DataSource through an IDACall fetch with exportResults set, then checks the
 * returned bytes as CSV, JSON, XML, XLS and XLSX, and checks files written under WEB-INF/export.
 * Rows is the DMI that supplies two fixed records. export wraps the caller's settings into a
 * one-operation transaction, and the expected CSV shows that column headings are the field titles
 * Full Name and Remark. The last tests call DataExport directly, without a DataSource, to check
 * column handling and that one JSON export keeps its settings while another ends on a different
 * thread.
 */
package com.belvenix.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvenix.EmbeddedWebApp;
import com.belvenix.EmbeddedWebApp.Response;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.util.DataTools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/** Export of the DataSource expRows through IDACall, to the filesystem and from server code. */
public class ExpRowsTest {

    /** The DMI of expRows: two fixed records. */
    public static class Rows {
        /**
         * The request is not read, so the direct DataExport test can pass null; each call builds
         * new maps.
         */
        public List fetch(DSRequest dsRequest) {
            List rows = new ArrayList();
            // The embedded quotes test escaping: they come out doubled in CSV and
            // backslash-escaped in JSON.
            rows.add(row(1, "Ann \"A\"", "x"));
            rows.add(row(2, "Bob", "y"));
            return rows;
        }

        /** The response, not the request, says the export goes to the filesystem only. */
        public DSResponse fetchToFile(DSRequest dsRequest) {
            DSResponse dsResponse = new DSResponse(null, DSResponse.STATUS_SUCCESS);
            dsResponse.setData(fetch(dsRequest));
            dsResponse.setExportToClient(Boolean.FALSE);
            return dsResponse;
        }

        /**
         * A HashMap has no fixed key order, which is why export names the columns explicitly.
         */
        private static Map row(int id, String name, String note) {
            Map row = new HashMap();
            row.put("id", Integer.valueOf(id));
            row.put("name", name);
            row.put("note", note);
            return row;
        }
    }

    /**
     * Header of field titles, then one line per row; every value is quoted, including the numeric
     * id, inner quotes are doubled, lines end in a bare newline, and there is no newline after the
     * last row.
     */
    private static final String CSV = "\"id\",\"Full Name\",\"Remark\"\n\"1\",\"Ann \"\"A\"\"\",\"x\"\n\"2\",\"Bob\",\"y\"";

    /**
     * Posts an exporting fetch of expRows; <code>settings</code> are JSON members of the operation.
     * The columns are named, since a DataSource does not keep its fields' order.
     */
    private static Response export(String operation, String settings) throws Exception {
        // operation selects the operation binding on expRows (expRows_fetch, asJson or toFile
        // here), and settings is spliced into the operation object as raw JSON members.
        String transaction = "{\"transactionNum\":1,\"operations\":[{\"appID\":\"builtinApplication\","
            + "\"operation\":\"" + operation + "\",\"operationConfig\":{\"dataSource\":\"expRows\","
            + "\"operationType\":\"fetch\"},\"criteria\":{},\"exportResults\":true,"
            + "\"exportFields\":[\"id\",\"name\",\"note\"]," + settings + "}]}";
        // The transaction travels form-encoded in _transaction; isc_xhr selects the bare response
        // form rather than an HTML page.
        return EmbeddedWebApp.post("/isomorphic/IDACall?isc_rpc=1&isc_xhr=1",
            "_transaction=" + java.net.URLEncoder.encode(transaction, "UTF-8"),
            "Content-Type", "application/x-www-form-urlencoded");
    }

    private static File exportDir() throws Exception {
        // The export location that filesystem exports are checked against; the tests that write
        // there delete their file afterwards.
        return new File(EmbeddedWebApp.getWebRoot(), "WEB-INF/export");
    }

    @Test
    public void csvDownloadWithTitles() throws Exception {
        Response response = export("expRows_fetch",
            "\"exportAs\":\"csv\",\"exportDisplay\":\"download\",\"exportFilename\":\"rows\"");
        assertEquals(200, response.status);
        assertTrue(response.header("Content-Type").startsWith("text/csv"));
        // The attachment disposition carries exportFilename with the .csv extension added.
        assertTrue(response.header("content-disposition").startsWith("attachment; fileName"));
        assertTrue(response.header("content-disposition").contains("rows.csv"));
        assertEquals(CSV, response.text());
    }

    @Test
    public void csvLinesFollowLineBreakStyle() throws Exception {
        Response response = export("expRows_fetch",
            "\"exportAs\":\"csv\",\"exportDisplay\":\"download\",\"lineBreakStyle\":\"dos\"");
        // With lineBreakStyle dos every separator becomes CR LF, and still nothing follows the
        // last row.
        assertEquals(CSV.replace("\n", "\r\n"), response.text());
    }

    @Test
    public void jsonOnlyWhereABindingAllowsIt() throws Exception {
        // The plain fetch binding refuses a json export and answers with a text message instead of
        // a file.
        Response refused = export("expRows_fetch", "\"exportAs\":\"json\",\"exportDisplay\":\"inline\"");
        assertTrue(refused.text().startsWith("For security reasons, client is not allowed"));

        // without an exportDisplay the file is shown inline
        Response response = export("asJson", "");
        assertTrue(response.header("content-disposition").startsWith("inline;"));
        String text = response.text();
        // One object per line inside the array, with rows joined by a comma and a newline, and
        // keys taken from the field titles.
        assertTrue(text, text.startsWith("[\n{") && text.endsWith("}\n]"));
        assertTrue(text, text.contains("\"Full Name\":\"Ann \\\"A\\\"\"") && text.contains("},\n{"));
    }

    @Test
    public void xmlWithSeparatedTitlesAndFooter() throws Exception {
        // The separator character replaces the space in Full Name so that the title can serve as
        // an element name; the footer text follows the closing List tag.
        String text = export("expRows_fetch", "\"exportAs\":\"xml\",\"exportDisplay\":\"download\","
            + "\"exportTitleSeparatorChar\":\"_\",\"exportFooter\":\"<!-- end -->\"").text();
        assertTrue(text, text.startsWith("<List>\n<Object"));
        assertTrue(text, text.contains("<Full_Name>Bob</Full_Name>"));
        assertTrue(text, text.endsWith("</List>\n<!-- end -->"));
    }

    /**
     * The workbook is closed after reading. Row 0 holds the titles and row 2 the second record,
     * whose id is read back as a number.
     */
    private static void assertSheet(Workbook workbook) throws Exception {
        try (Workbook book = workbook) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("Full Name", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals(2.0, sheet.getRow(2).getCell(0).getNumericCellValue(), 0);
            assertEquals("Bob", sheet.getRow(2).getCell(1).getStringCellValue());
        }
    }

    @Test
    public void xls() throws Exception {
        Response response = export("expRows_fetch", "\"exportAs\":\"xls\",\"exportDisplay\":\"download\"");
        // Without exportFilename, the download is named export plus the format's extension.
        assertTrue(response.header("content-disposition").contains("export.xls"));
        assertSheet(new HSSFWorkbook(new ByteArrayInputStream(response.body)));
    }

    @Test
    public void xlsxReadBackWithPoi() throws Exception {
        Response response = export("expRows_fetch", "\"exportAs\":\"ooxml\",\"exportDisplay\":\"download\"");
        assertTrue(response.header("Content-Type").startsWith("application/vnd.openxmlformats"));
        assertTrue(response.header("content-disposition").contains("export.xlsx"));
        assertSheet(new XSSFWorkbook(new ByteArrayInputStream(response.body)));
    }

    @Test
    public void filesystemExportOnlyInsideTheExportLocation() throws Exception {
        // A name that climbs out of the export location with .. must be refused, and no file may
        // appear beside that location.
        File file = new File(exportDir(), "expRows-fs.csv");
        try {
            Response response = export("toFile",
                "\"exportToFilesystem\":true,\"exportFilename\":\"expRows-fs.csv\"");
            assertTrue(response.text(), response.text().contains("Successfully exported"));
            assertEquals(CSV, new String(Files.readAllBytes(file.toPath()), "UTF-8"));

            File outside = new File(exportDir().getParentFile(), "expRows-out.csv");
            Response refused = export("toFile",
                "\"exportToFilesystem\":true,\"exportFilename\":\"../expRows-out.csv\"");
            assertFalse(refused.text().contains("Successfully exported"));
            assertFalse(outside.exists());
        } finally {
            file.delete();
        }
    }

    @Test
    public void serverSideExportWithoutPathOrFormat() throws Exception {
        // The returned URL is unused; the call is there so the embedded app is set up before the
        // DSRequest runs outside any HTTP request.
        EmbeddedWebApp.getBaseURL();
        File file = new File(exportDir(), "export.csv");
        try {
            DSRequest dsRequest = new DSRequest("expRows", "fetch");
            // With no exportFilename or exportAs set, the file is export.csv in the export
            // location and its content is the CSV.
            dsRequest.setExportToFilesystem(true);
            dsRequest.setExportFields(java.util.Arrays.asList(new String[] {"id", "name", "note"}));
            dsRequest.execute();
            assertEquals(CSV, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        } finally {
            file.delete();
        }
    }

    @Test
    public void dataExportWithoutOrderOrRemap() throws Exception {
        StringWriter out = new StringWriter();
        // With null settings and a null remap, columns are the raw map keys in HashMap order, so
        // only the line count and Bob's quoted value are checked.
        DataExport.getDataExport(null).exportResultSet(new Rows().fetch(null).iterator(), null, out, null);
        String[] lines = out.toString().split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[2], lines[2].contains("\"Bob\""));
    }

    private static String json(Iterator rows, Map columnRemap) throws Exception {
        StringWriter out = new StringWriter();
        DataExport.getDataExport(DataTools.buildMap("exportAs", "json")).exportResultSet(rows, columnRemap, out, null);
        return out.toString();
    }

    @Test
    public void jsonExportWithoutCommaAfterItsLastRow() throws Exception {
        // Only remapped columns are written: the row that has only a note yields no object, and no
        // comma follows Bob's object even though another row came after it.
        assertEquals("[\n{\"Full Name\":\"Bob\"}\n]", json(Arrays.asList(DataTools.buildMap("name", "Bob"),
            DataTools.buildMap("note", "y")).iterator(), DataTools.buildMap("name", "Full Name")));
    }

    @Test
    public void jsonExportKeepsItsModesWhileAnotherEnds() throws Exception {
        // started tells this thread that the other export is inside its row loop; go lets that
        // export finish once this one has begun.
        CountDownLatch started = new CountDownLatch(1), go = new CountDownLatch(1);
        Thread other = new Thread(() -> {
            try {
                // Pauses in hasNext until released and then reports no rows, so the other export
                // writes nothing and ends.
                json(new Iterator() {
                    public boolean hasNext() {
                        started.countDown();
                        try { go.await(); } catch (InterruptedException e) { }
                        return false;
                    }
                    public Object next() { return null; }
                }, null);
            } catch (Exception e) { }
        });
        other.start();
        started.await();
        // this export writes its date after the other one has ended
        String text = json(new Iterator() {
            boolean done;
            public boolean hasNext() {
                // Releases the other export and waits until it has ended before returning the
                // single row, so the date is written after the other export finished.
                go.countDown();
                try { other.join(); } catch (InterruptedException e) { }
                return !done;
            }
            public Object next() { done = true; return DataTools.buildMap("d", new Date(0)); }
        }, null);
        // Date(0) falls on the first day of 1970 in UTC and on the last day of 1969 west of it, so
        // a value written as a date string starts with 19 in any time zone.
        assertTrue(text, text.startsWith("[\n{\"d\":\"19"));
    }
}
