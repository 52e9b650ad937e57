package com.belvenix.xml;

import java.util.List;

/**
 * Thrown when XML fails to parse; carries the parser's error list.
 */
public class XMLParsingException extends Exception {

    /**
     * The parser's errors; null until setErrors is called.
     */
    protected List errors;

    public XMLParsingException(String message) {
        super(message);
    }

    public void setErrors(List errors) {
        this.errors = errors;
    }

    public List getErrors() {
        return errors;
    }
}
