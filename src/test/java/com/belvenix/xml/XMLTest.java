/*
 * Exercises the XML utility class end to end: reading files, Elements and Strings into records or
 * Maps, XPath with namespaces, writing records and collections as XML and reading them back, XSLT,
 * parse errors, and WSDL translation into DataSource definitions. The parse helper returns a root
 * Element, and the text helper returns the text of the first node an XPath selects. Tests that
 * rely on the builtin types, the List schema or the WSDL file touch EmbeddedWebApp first so that
 * these come from the running web app.
 */
package com.belvenix.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvenix.EmbeddedWebApp;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class XMLTest {

    /**
     * constructor="List" makes the children of lines read as a List of records.
     */
    private static final String ORDER =
        "<order id=\"7\"><customer>Ann</customer><lines constructor=\"List\"><line sku=\"a\"/><line sku=\"b\"/></lines></order>";

    private static Element parse(String xml) throws Exception {
        return XML.parseXML(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /**
     * The XPath must select at least one node, since get(0) is taken unchecked.
     */
    private static String text(Object context, String xpath) {
        return XML.getElementText((Element)XML.selectNodes(context, xpath).get(0));
    }

    @Test
    public void libraryCallsReadWriteAndTransformXML() throws Exception {
        // records from a file and from an Element; JS from a String
        File file = File.createTempFile("xmlOrder", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), ORDER.getBytes("UTF-8"));
        // The attribute and the simple child element both become String fields, so id reads as
        // "7".
        Map order = (Map)XML.toDSRecords(file.getPath());
        assertEquals("7", order.get("id"));
        assertEquals("Ann", order.get("customer"));
        assertEquals("b", ((Map)((List)order.get("lines")).get(1)).get("sku"));
        // The Element form yields the same Map as the file-path form.
        assertEquals(order, XML.toDSRecords(parse(ORDER)));
        StringWriter js = new StringWriter();
        XML.toJS(ORDER, js);
        // The List constructor becomes a JSON array, and every value stays a string.
        assertEquals("{\"id\":\"7\",\"customer\":\"Ann\",\"lines\":[{\"sku\":\"a\"},{\"sku\":\"b\"}]}", js.toString());

        // SAX into nested Maps, repeated elements as a List
        Map map = XML.parseXMLToMap("<order id=\"7\"><line>a</line><line>b</line><customer><name>Ann</name></customer></order>");
        assertEquals("7", map.get("id"));
        // The repeated line elements collect into a List in document order.
        assertEquals(Arrays.asList("a", "b"), map.get("line"));
        assertEquals("Ann", ((Map)map.get("customer")).get("name"));

        // XPath: the element's own namespace under the configured default prefix, or the caller's
        Element namespaced = parse("<a xmlns=\"urn:xmlTest\"><b>1</b><b>2</b></a>");
        // Both b children are found in the unprefixed namespace, giving 2.
        assertEquals(2, XML.selectNodes(namespaced, "default:b").size());
        Map namespaces = new HashMap();
        namespaces.put("t", "urn:xmlTest");
        // The caller's map binds t to the same URI; index 1 is the second b, whose text is 2.
        assertEquals("2", XML.getElementText((Element)XML.selectNodes(namespaced, "//t:b", namespaces).get(1)));

        // records written as XML read back to the same values
        Map record = new LinkedHashMap();
        record.put("id", "7");
        // Markup characters, a List and a newline check that escaping and multi-valued fields
        // survive the round trip.
        record.put("name", "a <b> & \"c\"");
        record.put("tags", Arrays.asList("x", "y"));
        record.put("note", "line 1\nline 2");
        StringWriter xml = new StringWriter();
        XML.recordToXML("item", record, xml);
        // Map.equals ignores entry order, so the record read back need not keep the LinkedHashMap
        // order.
        assertEquals(record, XML.toDSRecords(new StringReader(xml.toString())));
        xml = new StringWriter();
        XML.recordsToXML("item", Arrays.asList(record, record), xml, true, null);
        // The test wraps the written items in <List> so they read back as a List of two records.
        assertEquals(Arrays.asList(record, record), XML.toDSRecords(new StringReader("<List>" + xml + "</List>")));
        // a childless element's value attribute is its simple value
        assertEquals("Olive", XML.toSimpleValue(parse("<value ID=\"o\" value=\"Olive\"/>")));

        Map data = new LinkedHashMap(record);
        // count is an Integer, so the DOM marks it with xsi:type xsd:int.
        data.put("count", 3);
        Element dom = XML.collectionsToDOM(data, "data");
        // The DOM holds the text unescaped, so the raw string comes back.
        assertEquals("a <b> & \"c\"", text(dom, "name"));
        assertEquals("xsd:int", ((Element)XML.selectNodes(dom, "count").get(0)).getAttribute("xsi:type"));
        Element reread = parse(XML.collectionsToXMLString(data, "data"));
        // List values become elem children; XPath indexes from 1, so elem[2] is y.
        assertEquals("y", text(reread, "tags/elem[2]"));
        assertEquals("3", text(reread, "count"));

        StringWriter transformed = new StringWriter();
        // The stylesheet maps <a><b>x</b></a> to <c>x</c>, and omit-xml-declaration keeps the
        // output to that one element.
        XML.applyXSLT(new StringReader("<a><b>x</b></a>"), new StringReader(
            "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">" +
            "<xsl:output omit-xml-declaration=\"yes\"/>" +
            "<xsl:template match=\"/a\"><c><xsl:value-of select=\"b\"/></c></xsl:template></xsl:stylesheet>"),
            transformed);
        assertEquals("<c>x</c>", transformed.toString());

        try {
            XML.toDSRecords(new StringReader("<a><b></a>"));
            fail("malformed XML parsed");
        } catch (XMLParsingException e) {
            assertEquals(1, e.getErrors().size());
            assertTrue(e.getErrors().get(0).toString().contains("line 1"));
        }
    }

    // what collectionsToXMLString writes reads back to the same values: the xsi declaration and
    // types are not read as fields
    @Test
    public void collectionsWrittenAsXMLReadBack() throws Exception {
        EmbeddedWebApp.getBaseURL(); // the builtin types and the List schema come from the web app
        Map data = new LinkedHashMap();
        data.put("plant", "Olive");
        data.put("age", 7);
        data.put("tags", Arrays.asList("tree", "evergreen"));
        // A null value must come back as a key mapped to null, or the maps would differ.
        data.put("note", null);
        Object back = XML.toDSRecords(new StringReader(XML.collectionsToXMLString(data, "data")));
        data.put("age", 7L); // whole numbers read back as Long
        assertEquals(data, back);
    }

    /**
     * The JS form of the first definition, xmlItem, as the HTTP test expects it.
     */
    private static final String ITEM_JS = "{\"ID\":\"xmlItem\",\"fields\":[{\"name\":\"itemID\",\"type\":\"integer\"}," +
                                          "{\"name\":\"itemName\",\"type\":\"string\"}]}";

    @Test
    public void loadWSDLFromFileTranslatesSchemaToDataSourceXML() throws Exception {
        StringWriter out = new StringWriter();
        // The file-path form with format xml writes the definitions as XML, which is read back
        // here as a List.
        XML.loadWSDL(new File(EmbeddedWebApp.getWebRoot(), "shared/wsdl/xmlItems.wsdl").getPath(), "xml", out);
        List definitions = (List)XML.toDSRecords(new StringReader(out.toString()));
        // Two definitions: xmlItem first, then xmlGetItem.
        assertEquals(2, definitions.size());
        Map item = (Map)definitions.get(0);
        assertEquals("xmlItem", item.get("ID"));
        assertEquals("itemName", ((Map)((List)item.get("fields")).get(1)).get("name"));
        assertEquals("xmlGetItem", ((Map)definitions.get(1)).get("ID"));
    }

    @Test
    public void loadWSDLOverHttpAnswersJS() throws Exception {
        StringWriter out = new StringWriter();
        // Fetched over HTTP without a format argument, the WSDL is written as JS: an array of the
        // same two definitions.
        XML.loadWSDL(EmbeddedWebApp.getBaseURL() + "/shared/wsdl/xmlItems.wsdl", out);
        assertEquals("[" + ITEM_JS + ",{\"ID\":\"xmlGetItem\",\"fields\":[{\"name\":\"itemID\",\"type\":\"integer\"}]}]",
                     out.toString());
    }
}
