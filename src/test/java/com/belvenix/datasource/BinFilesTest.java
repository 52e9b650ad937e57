/*
 * Tests the binary fields of the binFiles DataSource over IDACall on the embedded web app, with
 * the nested Files class as its DMI. Files keeps each added record in a static map and stores its
 * file as a byte array. The tests send multipart uploads, then post form-encoded transactions for
 * downloadFile, viewFile and fetch. operation() builds the JSON transaction; upload() wraps it in
 * a multipart body, and file() sends it as a URL-encoded _transaction parameter. The records map
 * is static and never cleared, so each test uses its own id (1 to 4).
 */
package com.belvenix.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvenix.EmbeddedWebApp;
import com.belvenix.EmbeddedWebApp.Response;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Binary fields of the DataSource binFiles: multipart upload, download, view, encodeInResponse. */
public class BinFilesTest {

    /** The DMI of binFiles: records kept in memory, the contents of their file (pic or doc) as bytes. */
    public static class Files {
        /**
         * Keyed by the record's "id" value as the request delivers it, and shared by every test in
         * the class.
         */
        static Map records = new HashMap();

        private static String fileField(Map record) {
            // Any record without a "pic" key is treated as a doc record, including one that has
            // neither field.
            return record.containsKey("pic") ? "pic" : "doc";
        }

        public Map add(DSRequest dsRequest) throws Exception {
            Map record = new HashMap(dsRequest.getValues());
            // The value from getValues is replaced by the full bytes of the uploaded stream for
            // the same field, so a stored record always holds bytes.
            record.put(fileField(record), dsRequest.getUploadedFileStream(fileField(record)).readAllBytes());
            records.put(record.get("id"), record);
            // The answer is a copy of the stored record without the byte array, so the stored
            // bytes are never sent back from add.
            Map answer = new HashMap(record);
            answer.remove(fileField(record));
            return answer;
        }

        public List fetch(DSRequest dsRequest) {
            List rows = new ArrayList();
            // The single row is built by fetchFile, so the criteria id must name a stored record.
            rows.add(fetchFile(dsRequest));
            return rows;
        }

        /** The record with its file as a stream, and no <code>doc_filesize</code>; a pic keeps its stored size. */
        public Map fetchFile(DSRequest dsRequest) {
            Map record = (Map)records.get(dsRequest.getCriteria().get("id"));
            Map answer = new HashMap();
            answer.put("id", record.get("id"));
            // A new stream is built over the stored bytes on every call, so repeated fetches and
            // downloads each read the whole file from the start.
            answer.put(fileField(record), new ByteArrayInputStream((byte[])record.get(fileField(record))));
            // Only a pic record carries a size back; a doc answer has no doc_filesize.
            if (record.containsKey("pic")) answer.put("pic_filesize", record.get("pic_filesize"));
            return answer;
        }
    }

    private static final String IDACALL = "/isomorphic/IDACall?isc_rpc=1&isc_xhr=1";

    /**
     * The data string is spliced in as raw JSON members, for example "values":{...} or
     * "criteria":{...}, so it must already be valid JSON.
     */
    private static String operation(String operationType, String data) {
        return "{\"transactionNum\":1,\"operations\":[{\"appID\":\"builtinApplication\","
            + "\"operation\":\"binFiles_" + operationType + "\",\"operationConfig\":{\"dataSource\":"
            + "\"binFiles\",\"operationType\":\"" + operationType + "\"}," + data + "}]}";
    }

    /** Adds record <code>id</code> with a file for <code>field</code> in a multipart request. */
    private static Response upload(int id, String field, String content) throws Exception {
        String boundary = "binFilesBoundary";
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"_transaction\"\r\n\r\n"
            + operation("add", "\"values\":{\"id\":" + id + ",\"" + field + "\":\"C:\\\\up\\\\note.txt\"}")
            + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field
            + "\"; filename=\"note.txt\"\r\nContent-Type: text/plain\r\n\r\n" + content
            + "\r\n--" + boundary + "--\r\n";
        // The boundary in the Content-Type must match the one used in the body, or the parts
        // cannot be split.
        return EmbeddedWebApp.post(IDACALL, body, "Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    private static Response file(String operationType, int id) throws Exception {
        return file(operationType, id, "doc");
    }

    private static Response file(String operationType, int id, String field) throws Exception {
        // The criteria name the field to serve and the file name that the tests expect back in
        // content-disposition.
        String transaction = operation(operationType, "\"criteria\":{\"id\":" + id
            + ",\"download_fieldname\":\"" + field + "\",\"download_filename\":\"note.txt\"}");
        // URL-encoding keeps the quotes, braces and ampersands of the JSON intact inside the form
        // body.
        return EmbeddedWebApp.post(IDACALL, "_transaction=" + java.net.URLEncoder.encode(transaction, "UTF-8"),
            "Content-Type", "application/x-www-form-urlencoded");
    }

    @Test
    public void uploadThenDownloadAndFetchEncoded() throws Exception {
        String text = upload(1, "doc", "hello binary").text();
        assertTrue(text, text.contains("\"status\":0"));
        assertTrue(text, text.contains("\"doc_filename\":\"note.txt\""));
        // "hello binary" is 12 bytes long, hence the expected size of 12.
        assertTrue(text, text.contains("\"doc_filesize\":12"));
        assertTrue(text, text.contains("\"doc_date_created\":new Date("));

        Response download = file("downloadFile", 1);
        assertEquals("attachment; fileName=note.txt", download.header("content-disposition"));
        assertEquals("hello binary", download.text());

        text = file("fetch", 1).text();
        // Unlike downloadFile, a fetch answers the file inside the JSON response as the Base64
        // text of its bytes.
        assertTrue(text, text.contains("\"doc\":\"" + Base64.getEncoder().encodeToString("hello binary".getBytes()) + "\""));
    }

    @Test
    public void viewFileAnswersInlineARecordAddedByServerCode() throws Exception {
        // The returned URL is ignored; the call comes before any server-side DSRequest so that the
        // embedded app is running first.
        EmbeddedWebApp.getBaseURL();
        DSRequest add = new DSRequest("binFiles", "add");
        Map values = new HashMap();
        values.put("id", Long.valueOf(2));
        // The file is handed over as a stream in the values rather than as a multipart upload.
        values.put("doc", new ByteArrayInputStream("shown inline".getBytes()));
        add.setValues(values);
        assertEquals(DSResponse.STATUS_SUCCESS, add.execute().getStatus());

        Response view = file("viewFile", 2);
        // viewFile answers with inline disposition, where downloadFile answered with attachment.
        assertEquals("inline; fileName=note.txt", view.header("content-disposition"));
        assertEquals("shown inline", view.text());
    }

    @Test
    public void fileWithAGeneratedSizeFieldComesBackWhole() throws Exception {
        // The pic record keeps the pic_filesize it was added with, and fetchFile passes that size
        // back; the download must still return all 13 bytes of the content.
        String text = upload(4, "pic", "sized content").text();
        assertTrue(text, text.contains("\"status\":0"));
        assertEquals("sized content", file("downloadFile", 4, "pic").text());
    }

    @Test
    public void fileOverMaxFileSizeIsRefused() throws Exception {
        String text = upload(3, "small", "too big for the field").text();
        // Status -4 is the validation failure. Because it happens before the DMI's add,
        // Files.records never receives id 3.
        assertTrue(text, text.contains("\"status\":-4"));
        assertTrue(text, text.contains("exceeded maximum allowed file size of 100"));
        assertFalse(Files.records.containsKey(Long.valueOf(3)));
    }
}
