package com.belvenix.servlet;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * The request as the framework sees it (<code>RequestContext.request</code>): a multipart
 * request's body is parsed once, on first use, so its uploaded files can be had by field name
 * and its form fields are read as parameters.
 */
public class ISCHttpServletRequest extends HttpServletRequestWrapper {

    private List items;

    public ISCHttpServletRequest(HttpServletRequest request) {
        super(request);
    }

    public boolean isMultipart() {
        return ServletFileUpload.isMultipartContent((HttpServletRequest)getRequest());
    }

    /**
     * A request body can be read only once, so the parsed items are kept. Synchronized so that
     * concurrent first calls parse it only once. A failed parse leaves items null, so the next
     * call parses again.
     */
    private synchronized List getItems() throws Exception {
        if (items == null) {
            items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest((HttpServletRequest)getRequest());
        }
        return items;
    }

    /** A form field of a multipart body, else the request's own parameter. */
    public String getParameter(String name) {
        if (isMultipart()) {
            try {
                // Form fields are decoded with the request's encoding, or with UTF-8 when the
                // request names none.
                String encoding = getCharacterEncoding() != null ? getCharacterEncoding() : "UTF-8";
                for (Iterator i = getItems().iterator(); i.hasNext();) {
                    FileItem item = (FileItem)i.next();
                    // The first form field of that name wins. File parts with the same name are
                    // passed over.
                    if (item.isFormField() && item.getFieldName().equals(name)) return item.getString(encoding);
                }
            } catch (Exception e) {
                // A body that fails to parse is only logged, and the container's own parameter is
                // answered instead.
                RequestContext.staticLog.warn("Can't parse multipart request", e);
            }
        }
        return super.getParameter(name);
    }

    public ISCFileItem getUploadedFile(String fieldName) throws Exception {
        return getUploadedFile(fieldName, null);
    }

    /** The file uploaded for <code>fieldName</code>, carrying <code>errors</code>; null if none. */
    public ISCFileItem getUploadedFile(String fieldName, List errors) throws Exception {
        // Only a multipart body can carry files, so the body is not parsed for other requests.
        if (!isMultipart()) return null;
        for (Iterator i = getItems().iterator(); i.hasNext();) {
            FileItem item = (FileItem)i.next();
            // Form fields are skipped even when they share the name. The first file part of that
            // name is the one taken.
            if (!item.isFormField() && item.getFieldName().equals(fieldName)) return new ISCFileItem(item, errors);
        }
        return null;
    }
}
