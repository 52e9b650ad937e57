package com.belvenix.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that turns simple XML into nested Maps: an element's attributes and child
 * elements become the entries of its Map, keyed by name; an element with neither gives its text.
 * A repeated child element keeps its last value, or, with
 * <code>setUseListsForMultipleElements(true)</code>, collects its values in a List.
 * <code>getResult()</code> answers the root element's Map.
 */
public class XmlToMapHandler extends DefaultHandler {

    protected boolean useListsForMultipleElements = false;

    /**
     * Parallel stacks whose heads are the innermost open element's Map and text; both are pushed
     * and popped together.
     */
    protected LinkedList elements = new LinkedList();
    protected LinkedList texts = new LinkedList();
    protected Map result;

    public void setUseListsForMultipleElements(boolean useListsForMultipleElements) {
        this.useListsForMultipleElements = useListsForMultipleElements;
    }

    public Map getResult() {
        return result;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        Map element = new LinkedHashMap();
        for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.getQName(i);
            // Falls back to the local name when the parser gives no qualified name.
            if (name == null || name.length() == 0) name = attributes.getLocalName(i);
            element.put(name, attributes.getValue(i));
        }
        elements.addFirst(element);
        texts.addFirst(new StringBuffer());
    }

    public void characters(char[] ch, int start, int length) {
        // Text outside any element is dropped.
        if (!texts.isEmpty()) ((StringBuffer)texts.getFirst()).append(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName) {
        Map element = (Map)elements.removeFirst();
        String text = texts.removeFirst().toString();
        // The root's text is discarded, so the result is always a Map, even for a root holding
        // only text.
        if (elements.isEmpty()) {
            result = element;
            return;
        }
        // An element with attributes or children gives its Map and loses its text: <a x="1">t</a>
        // gives {x=1}.
        Object value = element.isEmpty() ? (Object)text.trim() : element;
        String name = qName == null || qName.length() == 0 ? localName : qName;
        Map parent = (Map)elements.getFirst();
        Object existing = parent.get(name);
        // containsKey also catches an attribute of the same name: with lists on, <a
        // n="1"><n>2</n></a> gives n=[1, 2].
        if (useListsForMultipleElements && parent.containsKey(name)) {
            List values;
            if (existing instanceof List) {
                values = (List)existing;
            } else {
                values = new ArrayList();
                values.add(existing);
                parent.put(name, values);
            }
            values.add(value);
        } else {
            parent.put(name, value);
        }
    }
}
