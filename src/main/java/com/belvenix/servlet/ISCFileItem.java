package com.belvenix.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.commons.fileupload.FileItem;

/**
 * A file uploaded with a multipart request (see {@link ISCHttpServletRequest#getUploadedFile}),
 * with the errors found for it, such as a size over the limit.
 */
public class ISCFileItem {

    /**
     * The errors list is kept as given, not copied. It is null when the file was looked up through
     * getUploadedFile(fieldName).
     */
    private FileItem item;
    private List errors;
    private String fileName;
    private String shortFileName;

    public ISCFileItem(FileItem item, List errors) {
        this.item = item;
        this.errors = errors;
    }

    public String getFieldName() {
        return item.getFieldName();
    }

    /** The file's name: the one set by setFileName, else the one the client sent. */
    public String getName() {
        return fileName != null ? fileName : item.getName();
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** Records the file's name without its path. */
    public void setShortFileName(String shortFileName) {
        this.shortFileName = shortFileName;
    }

    public long getSize() {
        return item.getSize();
    }

    /**
     * The item's IOException is rethrown unchecked, so callers of this method need no throws
     * clause.
     */
    public InputStream getInputStream() {
        try {
            return item.getInputStream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List getErrors() {
        return errors;
    }
}
