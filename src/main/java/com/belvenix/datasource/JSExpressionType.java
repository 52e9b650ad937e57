package com.belvenix.datasource;

import com.belvenix.js.JSExpression;
import com.belvenix.xml.XML;

import org.w3c.dom.Element;

/**
 * The type of an element holding a JS expression (the schema JSExpression.ds.xml names it as
 * its serverConstructor): the element's text, or a String, becomes a JSExpression, written
 * into JS output unquoted.
 */
public class JSExpressionType extends BasicDataSource {

    public Object toRecords(Object data, ValidationContext context) throws Exception {
        // Both an element's text and a String become a JSExpression. Anything else, including a
        // value already converted, passes through unchanged.
        if (data instanceof Element) return new JSExpression(XML.getElementText((Element) data));
        if (data instanceof String) return new JSExpression((String) data);
        return data;
    }
}
