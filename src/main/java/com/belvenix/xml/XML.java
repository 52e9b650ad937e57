package com.belvenix.xml;

import com.belvenix.base.Base;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.ValidationContext;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.store.DataStructCache;
import com.belvenix.store.ProcessedFileCache;
import com.belvenix.util.DataTools;
import com.belvenix.util.ISCDate;
import com.belvenix.util.ISCHttpClient;
import com.belvenix.util.ISCTime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.collections.map.LinkedMap;
import org.apache.commons.jxpath.JXPathContext;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * A collection of XML utilities
 *
 **/
public class XML extends Base {

    private static Logger log = new Logger(XML.class.getName());

    static String webRoot = config.getPath("webRoot");

    static Set ignoreNamespaceAttributes = new HashSet();

    static {
        ignoreNamespaceAttributes.add("http://www.w3.org/2000/10/XMLSchema-instance");
        ignoreNamespaceAttributes.add("http://www.w3.org/2000/xmlns/");
    }

    //-----------------------------------------------------------------------------------------------------
    //
    //                                    XML Parsing
    //
    //-----------------------------------------------------------------------------------------------------

    public static int totalParseTime = 0;
    public static int totalDSParseTime = 0;

    /** Shorthand method for internal uses; simple XML string to Map conversion routine with no error handling or validation */
    public static Map parseXMLToMap(String source) throws Exception {
    	return parseXMLToMap(new InputSource(new StringReader(source)));
    }

    /** For converting simple xml to a Map */
    public static Map parseXMLToMap(org.xml.sax.InputSource source) throws Exception {
        XMLReader xr = XMLReaderFactory.createXMLReader();
        // don't resolve external entities in the parsed input
        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        XmlToMapHandler mh = new XmlToMapHandler();
        mh.setUseListsForMultipleElements(true);
        xr.setContentHandler(mh);

        xr.parse(source);

        return mh.getResult();
    }

    /** No validation. */
    public static Document parseXML(InputSource src) throws Exception {
        return parseXML(src, false);
    }

    /** When doValidation is false, external entities are resolved to an empty document. */
    public static Document parseXML(InputSource src, boolean doValidation) throws Exception {
        // NB: caller must close the Reader, if any

        String filename = (src.getSystemId() != null ? src.getSystemId() : "(in memory stream)");

        InputStream is = null;
        // A system id with no byte stream is opened as a file here; the stream is closed in the
        // finally block, while a caller-supplied Reader stays open.
        if (src.getSystemId() != null && src.getByteStream() == null) {
            ISCFile file = new ISCFile(src.getSystemId());
            is = file.getInputStream();
            src = new InputSource(is);
        }

        try {
            long start = System.currentTimeMillis();

            DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
            dbfactory.setNamespaceAware(true);
            // don't resolve external entities in the parsed input
            dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbfactory.setXIncludeAware(false);
            DocumentBuilder parser = dbfactory.newDocumentBuilder();
            if (!doValidation) {
                EntityResolver emptyER = new EntityResolver() {
                    public InputSource resolveEntity (String publicId, String systemId) throws SAXException, IOException {
                        // Every external entity, including any DTD, resolves to an XML declaration
                        // with no content, so a non-validating parse never fetches anything
                        // outside the input.
                        return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
                    }
                };
                parser.setEntityResolver(emptyER);
            }
            final List errors = new ArrayList();
            // This flag is never read; parse failure is detected by the SAXException catch below.
            boolean fatalError = true;
            ErrorHandler eh = new ErrorHandler() {
                public void warning(SAXParseException e) {
                    String msg = "XML parser warning: file '" + filename + "' line " + e.getLineNumber() + ": " + e;
                    errors.add(msg);
                    log.warn(msg);
                }

                public void error(SAXParseException e) {
                    String msg = "XML parser error: file '" + filename + "' line " + e.getLineNumber() + ": " + e;
                    errors.add(msg);
                    log.warn(msg);
                }

                public void fatalError(SAXParseException e) {
                    String msg = "XML parser fatal error: file '" + filename + "' line " + e.getLineNumber() + ": " + e;
                    errors.add(msg);
                    log.error(msg);
                }
            };
            parser.setErrorHandler(eh);

            Document doc = null;
            try {
                doc = parser.parse(src);
                doc.normalize();
            } catch (SAXException saxE) {
                log.debug("Exception thrown during XML parsing");
                XMLParsingException e = new XMLParsingException(DataTools.prettyPrint(errors));
                e.setErrors(errors);
                throw e;
            }
            long end = System.currentTimeMillis();
            log.debug("Parsed XML from " + filename + ": " + (end-start) + "ms");
            // These totals are static and updated without synchronization, so parallel parses may
            // lose updates; resetCounters sets them back to zero.
            totalParseTime += (end-start);
            // Only files named like "*.ds.xml" count toward the DataSource parse total; in-memory
            // streams never do.
            if (filename != null && filename.endsWith(".ds.xml")) {
                totalDSParseTime += (end-start);
            }

            return doc;
        } finally {
            try {
                if (is != null) is.close();
            } catch (Exception e) {}
        }
    }

    //
    // Methods for loading XML Files from disk
    //

    // A cache for XML DOM Documents
    static class DocumentCache extends ProcessedFileCache {
        public Object loadObjectFromFile(ISCFile f) throws Exception {
            InputStream is = f.getInputStream();
            try {
                InputSource src = new InputSource(is);
                src.setSystemId(f.getCanonicalPath());
                return XML.parseXML(src);
            } finally {
                try {
                    is.close();
                } catch (Exception e) {}
            }
        }
    }

    static DocumentCache cache = new DocumentCache();

    /**
     * Read in a document and return a DOM Document object representing its contents, loaded
     * through the document cache.
     */
    public static Document getXMLDocument(String filename) throws Exception {
        // The path is made absolute first so that one file reached through different relative
        // paths maps to a single cache entry.
        filename = DataTools.makePathAbsolute(filename);
        return (Document) cache.getObjectFromFile(filename);
    }

    /** Simple invocation of <code>toDSRecords(String, ValidationContext)</code> with a fresh
        <code>ValidationContext</code> that is discarded upon completion. */
    public static Object toDSRecords(String xmlFile) throws Exception {
        return toDSRecords(xmlFile, new ValidationContext());
    }

    /** Converts the contents of the XML file to DataSource records. */
    public static Object toDSRecords(String xmlFile, ValidationContext context) throws Exception {
    	return toDSRecords(getXMLDocument(xmlFile).getDocumentElement(), context);
    }

    /** Invocation of <code>toDSRecords(Reader, ValidationContext)</code> with a fresh
     *  <code>ValidationContext</code> that is discarded upon completion. */
    public static Object toDSRecords(ISCFile schemaFile) throws Exception {
    	// The reader is opened with the platform default charset.
    	Reader reader = new InputStreamReader(schemaFile.getInputStream());
    	try {
    		return toDSRecords(reader);
    	} finally {
    		reader.close();
    	}
    }
 
    /** Invocation of <code>toDSRecords(Reader, ValidationContext)</code> with the caller's
     *  <code>ValidationContext</code>. */
    public static Object toDSRecords(ISCFile schemaFile, ValidationContext context) throws Exception {
    	Reader reader = new InputStreamReader(schemaFile.getInputStream());
    	try {
    		return toDSRecords(reader, context);
    	} finally {
    		reader.close();
    	}
    }

    /** Invocation of <code>toDSRecords(Reader, ValidationContext)</code> with a fresh
     *  <code>ValidationContext</code> that is discarded upon completion. */
    public static Object toDSRecords(Reader reader) throws Exception {
    	return toDSRecords(reader, new ValidationContext());
    }

    /** Invocation of <code>toDSRecords(InputSource, ValidationContext)</code> with a fresh
     *  <code>ValidationContext</code> that is discarded upon completion. */
    public static Object toDSRecords(InputSource src) throws Exception {
    	return toDSRecords(src, new ValidationContext());
    }

    /** Invocation of <code>toDSRecords(InputSource, ValidationContext)</code> with the caller's
     *  <code>ValidationContext</code>. */
    public static Object toDSRecords(Reader reader, ValidationContext context) throws Exception {
    	return toDSRecords(new InputSource(reader), context);
    }

    /** Converts the contents of the XML input source to DataSource records. */
    public static Object toDSRecords(InputSource src, ValidationContext context) throws Exception {
        Element element = parseXML(src).getDocumentElement();
        return XML.toDSRecords(element, context);
    }

    public static Object toDSRecords(Element element) throws Exception {
    	return toDSRecords(element, new ValidationContext());
    }

    public static Object toDSRecords(Element element, ValidationContext context) throws Exception {
    	long start = System.currentTimeMillis();
        Object result = DataSource.recordsFromXML(element, context);
        long end = System.currentTimeMillis();
        Logger.timing.debug("DataSource record created from XML with document element: '"+element.getTagName()+"': "+(end-start) +"ms");
        return result;
    }

    /** 
     * Invocation of <code>XML.toJS(Reader, Writer)</code> with the readerized contents of the
     * <code>schemaFile</code>, with a fresh <code>ValidationContext</code>.
     */
    public static ValidationContext toJS(ISCFile schemaFile, Writer out) throws Exception {
    	Reader reader = schemaFile.getReader();
    	try {
    		return toJS(reader, out);
    	} finally {
    		reader.close();
    	}
    }

    /** 
     * Invocation of <code>XML.toJS(Reader, Writer)</code> with the readerized contents of the
     * <code>String</code>, with a fresh <code>ValidationContext</code>.
     */
    public static ValidationContext toJS(String xml, Writer out) throws Exception {
        return toJS(new StringReader(xml), out);
    }

    /** Convert XML into JS (uses a fresh ValidationContext that is returned) */
    public static ValidationContext toJS(Reader xml, Writer out) throws Exception {
        ValidationContext context = new ValidationContext();
        // The context is filled in while records are built, then returned so the caller can
        // inspect it after the JS has been written.
        JSTranslater.instance().toJS(toDSRecords(xml, context), out);
        return context;
    }

    /** Convert an XML element into JS (uses a fresh ValidationContext that is returned) */
    public static ValidationContext toJS(Element analyzedXml, Writer out) throws Exception {
        ValidationContext context = new ValidationContext();
        JSTranslater.instance().toJS(toDSRecords(analyzedXml, context), out);
        return context;
    }

    /**
     * A cache of the DataSource records produced by <code>toDSRecords()</code> from XML files.
     */
    static class RecordsFromXMLCache extends ProcessedFileCache {
        public Object loadObjectFromFile(ISCFile f) throws Exception  {
            InputStream is = f.getInputStream();
            try {
                InputSource src = new InputSource(is);
                src.setSystemId(f.getCanonicalPath());
                return XML.toDSRecords(src);
            } finally {
                try {
                    is.close();
                } catch (Exception e) {}
            }
        }
    }

    static RecordsFromXMLCache recordsCache = new RecordsFromXMLCache();

    public static Object loadCacheableDSRecords(ISCFile xmlFile) throws Exception {
        return loadCacheableDSRecords(xmlFile, null);
    }

    /** Like <code>loadCacheableDSRecords(ISCFile)</code> but with the given <code>java.util.Map</code> of ProcessedFileCache flags.
     */  
    public static Object loadCacheableDSRecords(ISCFile xmlFile, Map flags) throws Exception {
        return recordsCache.getObjectFromFile(xmlFile, flags);
    }

    //-----------------------------------------------------------------------------------------------------
    //
    //                                    XML DOM Creation
    //
    //-----------------------------------------------------------------------------------------------------

    /** XML Quote/Escape the given <code>String</code> and return it. */
    public static String quoteXMLString(String xml, boolean asAttr)
        throws Exception // whatever IO exceptions may be thrown
    {
        StringWriter buffer = new StringWriter();
        quoteXMLString(xml, buffer, asAttr);
        return buffer.toString();
    }

    /** XML Quote/Escape the given <code>String</code> and deposit it in the given
        <code>Writer</code>; unchanged runs of characters are copied in one piece. */
    public static void quoteXMLString(String xml, Writer out, boolean asAttr)
        throws Exception // whatever IO exceptions may be thrown
    {
        boolean substituting = false;
        int copied_from = 0;
        final int length = xml.length();
        for (int i = 0; i < length; i++) {
            char ch = xml.charAt(i);
            switch (ch) {
            case '"':
            case '\n':
            case '&':
            case '<':
            case '>':
                substituting = true;
                // Writes the unchanged run since the last substitution before the replacement; for
                // "a<b" this writes "a", then "&lt;", and the final "b" is written after the loop.
                out.write(xml.substring(copied_from, i));
                switch (ch) {
                case '&':
                    out.write("&amp;");
                    break;
                case '<':
                    out.write("&lt;");
                    break;
                case '>':
                    out.write("&gt;");
                    break;
                case '"':
                    if (asAttr) {
                        out.write("&quot;");
                    } else {
                        out.write(ch);
                    }
                    break;
                case '\n':
                    if (asAttr) {
                        // In attribute mode a newline is written as the character reference
                        // "&#010;", so a parser reads it back as a newline, not as a space.
                        out.write("&#010;");
                    } else {
                        out.write(ch);
                    }
                    break;
                }                
                copied_from = i + 1;
            // Every substituted case falls through to here; copied_from now points just past the
            // replaced character, so the next unchanged run starts there.
            default:
                break;
            }
        }
        // When nothing was replaced the whole input is written in one call instead of copying a
        // substring.
        if (substituting) {
            out.write(xml.substring(copied_from));
        } else {
            // no substitutions were necessary, return the unmodified String
            out.write(xml);
        }
    }

    /** Create an XML string from the given NodeList. */
    public static String toXML(NodeList nodes)
        throws IOException
    {
        if (nodes == null) return "";
        StringWriter sb = new StringWriter();
        final int length = nodes.getLength();
        for (int i = 0; i < length; i++) {
            Node node = nodes.item(i);
            // Always true for a non-null item; a null item is still passed on and prints a
            // newline.
            if (node instanceof Node) {
                toXML(sb, node);
            }
        }
        return sb.toString();
    }

    /** Create an XML string from the given Node. */
    public static String toXML(Node node)
        throws IOException
    {
        if (node == null) return "";
        StringWriter sb = new StringWriter();
        toXML(sb, node);
        return sb.toString();
    }

    /** Prints XML (actually, prints anything that DOMSource/DOMResult can handle) from the given Node */
    public static void toXML(Writer out, Node node)
        throws IOException
    {
        toXML(out, node, getUnchangedTransformer());
    }

    /** Prints XML (actually, prints anything that DOMSource/DOMResult can handle) from each Node
        in the given Collection; other objects are skipped. */
    public static void toXML(Writer out, Collection nodes, Transformer transformer)
        throws IOException
    {
        Iterator i = nodes.iterator();
        while (i.hasNext()) {
            Object node = i.next();
            if (node instanceof Node) {
                toXML(out, (Node)node, transformer);
            }
        }
    }

    /** Prints XML (actually, prints anything that DOMSource/DOMResult can handle) from the given Node,
        allowing the use of a custom Transformer.  A null Node prints a newline. */
    public static void toXML(Writer out, Node node, Transformer transformer)
        throws IOException
    {
        // A null node writes a single newline rather than failing.
        if (node == null) {
            out.write("\n");
            return;
        }
        try {
            transformer.transform(new DOMSource(node),
                                  new StreamResult(out));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    //-----------------------------------------------------------------------------------------------------
    //
    //                                    W3C DOM Utility Methods
    //
    //-----------------------------------------------------------------------------------------------------
    // although often painful to work with, the W3C DOM is ubiquitous in its support among XML tools.
    // these methods try to streamline common tasks

    /** 
     * Returns the string appearing between a given element's opening and closing tags, or
     * <code>null</code> if there isn't any.
     */
    public static String getElementText(Element e) {
        String ret = null;
        NodeList l = e.getChildNodes();
        for (int i = 0 ; i < l.getLength() ; i++) {
            Node n = l.item(i);
            // Only text and CDATA children count; comments, processing instructions and
            // whitespace-only runs are skipped. Text that is kept is not trimmed, so "<a> x </a>"
            // returns " x ".
            if (!(n instanceof Element) && ("#text".equals(n.getNodeName()) || "#cdata-section".equals(n.getNodeName()))) {
                String s = n.getNodeValue();
                if (s != null) {
                    if(!"".equals(s.trim())) {
                        ret = (ret == null ? s : ret + s);
                    }
                }
            }
        }
        return ret;
    }

    /** 
     * Return a List of all child nodes of a Node as a <code>List</code>. This can easily be
     * iterated with a for(:) loop.  The List is backed by the nodeList, so modifying the Nodes
     * will result in corresponding changes in the List.
     */
    public static List getChildren(Node node) {
        final NodeList nodeList = node.getChildNodes();

        // The view reads the live NodeList on each call and has no add or remove methods, so
        // changes to the DOM show through but the List itself is read-only.
        return new AbstractList()
            {
                public Object get(int index) {
                    return nodeList.item(index);
                }

                public int size() {
                    return nodeList.getLength();
                }
            };
    }

    /**
     * Return all Element children of the given <code>Element</code> as
     * <code>List</code> of <code>Element</code> objects in a <code>Map</code>
     * keyed by the tagName of each element.
     */
    public static Map getElementChildrenMap(Element element) {
        Map elementChildren = new HashMap();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element) {
                Element childElement = (Element) child;
                // putMultiple groups repeated tag names, so an element with two <item> children
                // yields a single "item" entry holding both.
                DataTools.putMultiple(elementChildren, childElement.getTagName(), childElement);
            }
        }
        return elementChildren;
    }

    /** Get the child Elements of a given Element */
    public static List getElementChildren(Element element) {
        return getElementChildren(element, (Map)null);
    }

    /** Get the child Elements of a given Element that are of a particular type. */
    public static List getElementChildren(Element element, String tagName) {
        // Only the key of the map matters; the value is a placeholder for the containsKey test.
        return getElementChildren(element, DataTools.buildMap(tagName, new Object()));
    }

    /** Get the child Elements of a given Element that are of one of the types given as keys in the <code>Map</code>. */
    public static List getElementChildren(Element element, Map tags) {
        List elementChildren = new ArrayList();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element) {
                Element childElement = (Element) child;
                if (tags == null || tags.containsKey(childElement.getTagName())) {
                    elementChildren.add(childElement);
                }
            }
        }
        return elementChildren;
    }

    /** Get the value of the given Attribute of the given <code>Element</code> */
    public static String getAttribute(Element element, String attrName) {
        // Element.getAttribute returns "" for an absent attribute; this returns null so "absent"
        // and "empty" stay apart.
        return (element.hasAttribute(attrName) ? element.getAttribute(attrName) : null);
    }

    static public Map attributesToMap(Element element) {
        return addAttributesToMap(element, null);
    }

    static public Map addAttributesToMap(Element element, Map map) {
        // LinkedMap keeps document order of attributes; when a map is supplied, keys already
        // present, such as child tag names, are not overwritten.
        if (map == null) map = new LinkedMap();
        if (element.hasAttributes()) {
            NamedNodeMap attrs = element.getAttributes();
            for(int i = 0; i < attrs.getLength(); i++) {
                Node attr = attrs.item(i);
                // ignore attributes in the ignored system namespaces (the XML Schema instance namespace)
                String namespace = attr.getNamespaceURI();
                // Attributes in the XML Schema instance namespace are dropped, so declarations
                // such as the schema location never reach the map.
                if (namespace != null && ignoreNamespaceAttributes.contains(namespace)) continue;
                
                String attrName = attr.getLocalName();
                // getLocalName is null for nodes built without namespace support, so the qualified
                // node name is used instead.
                if (attrName == null) attrName = attr.getNodeName();
                // The name "_BLANK_" stands for an attribute with an empty name, which XML syntax
                // cannot express directly.
                if (attrName.equals("_BLANK_")) attrName = "";

                if (!map.containsKey(attrName)) {
                    // we only process the FIRST occurance of a node-name (e.g. prefix:blah)
                    // there are other attributes with the same node-name (but other prefixes), but
                    // we have no way of dealing with them (Map keyed by name), so we ignore them
                    map.put(attrName, attr.getNodeValue());
                }
            }
        }
        return map;
    }

    public static Transformer getUnchangedTransformer() {
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer unchanged = null;
        try {
            unchanged = tf.newTransformer();

            // plain XML output: no XML declaration, no indentation, UTF-8 encoding
            unchanged.setOutputProperty(OutputKeys.METHOD, "xml");
            unchanged.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            unchanged.setOutputProperty(OutputKeys.INDENT, "no");
            unchanged.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        } catch (Exception e) {
            log.error("Error trying to create basic XML transformer");
        }  
        // Returns null if the transformer could not be created; toXML will then fail with an
        // IOException.
        return unchanged;
    }

    /** Convert a W3C DOM element into a simple string value.
     *  Note: the "nil" XML Schema instance attribute is translated into <code>null</code>*/
    public static String toSimpleValue(Element e) {
        // A childless element yields its "value" attribute if present, null if marked
        // xsi:nil="true", and "" otherwise. The nil test matches the literal prefix "xsi", not the
        // namespace.
        if (!e.hasChildNodes()) {
            String value = XML.getAttribute(e, "value");
            // note that getAttribute returns null if the attribute isn't there
            if (value == null) {
                // test for an explicit nil attribute
                if ("true".equals(e.getAttribute("xsi:nil"))) return null;
                // otherwise, treat this as the empty string
                return "";
            }
            return value;
        }
        
        Writer out = new StringWriter();
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            try {
                Node child = children.item(i);
                // Text and CDATA children are copied raw, without escaping; child elements are
                // serialized as markup, and comments are dropped.
                if (child instanceof Text) {
                    out.write(((Text)child).getData());
                } else if (child instanceof Element) {
                    toXML(out, child, getUnchangedTransformer());
                }
            } catch (IOException e1) { /* a child that can't be written is left out */ }
        }
        return out.toString();
    }
    
    /** 
     * Get an XPath segment for an <code>Element</code> node: the tag name, followed by
     * <code>[@ID=...]</code> if an <code>ID</code> attribute is present, or else by
     * <code>[@name=...]</code> if a <code>name</code> attribute is present.
     */
    public static String getXPathSegment(Element e) {
        String tag = e.getTagName();

        // the path segment that identifies a particular record (context) of this type
        String idPath = tag;

        // check for an identifying attribute, ID first and then name
        if (e.hasAttribute("ID")) {
            // The attribute value is inserted unquoted, e.g. a <field name="x"> element yields
            // field[@name=x].
            idPath += ("[@ID=" + e.getAttribute("ID") + "]");
        } else if (e.hasAttribute("name")) {
            idPath += ("[@name=" + e.getAttribute("name") + "]");
        }

        return idPath;
    }

    /** Get the entire XPath path for an <code>Element</code> node.  This is similar to 
     * <code>/tag[attr]/subTag/desiredTag</code>.  See 
     * <code>XML.getXPathSegment(Element)</code> for a definition of a path segment. */
    public static String getXPath(Element e) {
        String xpath = "";
        Element next = e;
        for (;;) {
            xpath = "/" + getXPathSegment(next) + xpath;
            Node parentNode = next.getParentNode();
            // The walk stops at the Document node, so the result always starts with "/" at the top
            // element.
            if (parentNode == null || !(parentNode instanceof Element)) return xpath;
            next = (Element)parentNode;
        }
    }

    public static List selectNodes(Object context, String xpath) {
        return selectNodes(context, xpath, null);
    }

    public static List selectNodes(Object context, String xpath, Map namespaces) {
        JXPathContext jxpathContext = JXPathContext.newContext(context);

        // register the element's own namespace under the default prefix, unless already mapped
        {
            Element element = null;
            if (context instanceof Element) {
                element = (Element)context;
            } else if (context instanceof Document) {
                element = ((Document)context).getDocumentElement();
            }
            if (element != null) {
                String ns = element.getNamespaceURI();
                if (ns != null) {
                    if (namespaces == null) namespaces = new HashMap();
                    // An entry the caller gives for the default prefix wins over the element's own
                    // namespace. The caller's map is modified when one is passed.
                    if (namespaces.get(XML.defaultNamespacePrefix) == null) {
                        namespaces.put(XML.defaultNamespacePrefix, ns);
                    }
                }
            }
        }

        // register namespace rules (if there are any)
        if (namespaces != null) {
            Iterator i = namespaces.keySet().iterator();
            while (i.hasNext()) {
                String prefix = (String)i.next();
                String namespaceURI = (String)namespaces.get(prefix);
                jxpathContext.registerNamespace(prefix, namespaceURI);
            }
        }

        return jxpathContext.selectNodes(xpath);
    }

    /**
     * Initialised from configuration when the class loads; if it is null, the element namespace is
     * registered under a null prefix.
     */
    static String defaultNamespacePrefix = config.getString("XML.defaultNamespacePrefix");

    /** Converts an element to a <code>Map</code> holding its child Elements keyed by tag name
     *  together with its attribute values keyed by attribute name.
     *  <p>If the element has no attributes and no child elements, it is converted to a simple
     *  value via <code>toSimpleValue()</code> instead.
     * 
     * @param e the XML element to be converted
     * 
     * @return A <code>Map</code> of <code>e</code>'s child elements and attributes, or a String if
     * <code>e</code> has neither.
     */
    public static Object elementAsPropertyMap(Element e) {
        Map childMap = XML.getElementChildrenMap(e);
        // Only an element with neither child elements nor attributes becomes a plain string; text
        // beside child elements is lost in the map form.
        if (childMap.isEmpty() && !e.hasAttributes()) {
            return toSimpleValue(e);
        } else {
            XML.addAttributesToMap(e, childMap);
            return childMap;
        }
    }

    /**
     * Converts the XML children of a given element to a <code>Map</code> with the following rules:
     * <ol>
     * <li> When a child element has no child elements or attributes of its own, its text value is
     *  stored under the child's tag name.
     * </li>
     * <li> When a child element has attributes, the child Element itself is stored under its tag name.
     * </li>
     * <li> Otherwise, the child's own child elements are combined into a list under its tag name.
     * </li>
     * </ol>
     * <p>The element's tag name is stored under <code>"__tagName__"</code> and its attributes are added too.
     * 
     * @param e the XML element to be converted
     * 
     * @return <code>null</code> for a nil element, the text value of an element with no child elements
     * or attributes, or otherwise the <code>Map</code> described above.
     */
    public static Object elementAsNamedProperties(Element e) {
        List childElements = getElementChildren(e);
        if (childElements.isEmpty()) {
            // With child elements present, xsi:nil is not checked.
            if ("true".equals(e.getAttribute("xsi:nil")))
                return null;
            if (!e.hasAttributes()) {
                Node child = e.getFirstChild();
                // Returns only the first child node's value, so mixed text and comments are not
                // joined; an empty element returns null.
                return (child != null ? child.getNodeValue() : null);
            }
        }
        Map result = new LinkedMap();
        result.put("__tagName__", e.getTagName());
        Iterator allChildren = childElements.iterator();
        while (allChildren.hasNext()) {
            Element child = (Element) allChildren.next();
            String tagString = child.getTagName();
            List grandChildren = getElementChildren(child);
            if (!child.hasAttributes() && grandChildren.isEmpty()) {
                // use the node value and not a sub-Map for the child
                Node rawChild = child.getFirstChild();
                // An empty leaf child has no first node and is left out of the result rather than
                // stored as "" or null.
                if (rawChild != null)
                    DataTools.putMultiple(result, tagString, rawChild.getNodeValue());
            } else {
                // if something has attributes, it gets an entry in the parent
                if (child.hasAttributes())
                    DataTools.putMultiple(result, tagString, child);
                else {
                    // for a list of grandchildren, hop the list
                    DataTools.putCombinedList(result, tagString, grandChildren);
                }
            }
        }
        // Attributes are added last and do not replace keys from child tags, since
        // addAttributesToMap skips existing keys.
        addAttributesToMap(e, result);
        return result;
    }

    /** Get all the data for an element, concatenated into a single String */
    public static String getData(Element element) {
        NodeList list = element.getChildNodes();
        String output = "";
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if (node instanceof CharacterData) {
                output += ((CharacterData)node).getData();
            } 
        }
        return output;
    }

    public static String nodeType(int n) {
        switch(n) {
        case Node.ELEMENT_NODE: return "element";
        case Node.ATTRIBUTE_NODE: return "attribute";
        case Node.TEXT_NODE: return "text";
        case Node.CDATA_SECTION_NODE: return "cdata";
        case Node.ENTITY_REFERENCE_NODE: return "entity reference";
        case Node.ENTITY_NODE: return "entity";
        case Node.PROCESSING_INSTRUCTION_NODE: return "processing instruction";
        case Node.COMMENT_NODE: return "comment";
        case Node.DOCUMENT_NODE: return "document";
        case Node.DOCUMENT_TYPE_NODE: return "document type";
        case Node.DOCUMENT_FRAGMENT_NODE: return "document fragment";
        case Node.NOTATION_NODE: return "notation";
        default: return "";
        }
    }

    //-----------------------------------------------------------------------------------------------------
    //
    //                                    Output as XML
    //
    //-----------------------------------------------------------------------------------------------------

    /** The simplest invocation of <code>recordToXML()</code>: simple values as attributes, no DSRequest */
    public static void recordToXML(String tagName, Map record, Writer out) 
        throws Exception // just because advanced features exist and could throw
    {
        recordToXML(tagName, record, out, true, false, null);
    }

    public static void recordToXML(String tagName, Map record, Writer out, DSRequest dsRequest)
        throws Exception // just because advanced features exist and could throw
    {
        recordToXML(tagName, record, out, true, false, dsRequest);
    }

    public static void recordToXML(String tagName, Map record, DataSource ds, Writer out)
    	throws Exception 
    {
    	recordToXML(tagName, record, out, true, false, ds, null);
    }

    public static void recordToXML(String blockName, Map record, Writer out, boolean useAttributes, DSRequest dsrequest) throws Exception {
        recordToXML(blockName, record, out, useAttributes, false, dsrequest);
    }
    
    public static void recordToXML(String tagName, Map record, Writer out, boolean attributesToAttributes, boolean collapseSingleValuesToAttributes, DSRequest dsRequest)
        throws Exception // just because advanced features exist and could throw
    {
        recordToXML(tagName, record, out, attributesToAttributes, collapseSingleValuesToAttributes, null, dsRequest);
    }

    
    /** Write the given Map as XML.
     * @param formalSchema optional DataSource whose field definitions control how multiple-valued
     * fields and fields with nested "fields" are written.
     */
    public static void recordToXML(String tagName, Map record, Writer out, boolean attributesToAttributes, boolean collapseSingleValuesToAttributes, DataSource formalSchema, DSRequest dsRequest)
        throws Exception // just because advanced features exist and could throw
    {
        // invalid input, but easy not to crash
        if (record == null) return; 
        
        // walk over all the data elements in the Map
        Collection subElementKeys = new ArrayList();
        out.write("<" + tagName);

        if (attributesToAttributes) {
	        // Simple values (String, Boolean, Number) are written as attributes; everything else
	        // becomes a child element.  If requested, a List holding a single simple value is
	        // collapsed to that value, and empty Lists are skipped.
	        for (Iterator e = record.keySet().iterator(); e.hasNext(); ) {
	            String name = (String)e.next();
	            Object value = record.get(name);
	            // With collapsing, [] is skipped entirely and ["x"] is written as the attribute x;
	            // a one-item list of a non-simple value still becomes a child element.
	            if (collapseSingleValuesToAttributes && value instanceof List) {
		            List l = (List)value;
		            if (l.size() == 0) continue;
		            if (l.size() == 1) {
		                Object o = l.get(0);
		                if (o instanceof String || o instanceof Boolean || o instanceof Number) value = o;
		            }
	            }
                if (value instanceof String) {
                    value = XML.quoteXMLString((String)value, true);
                    // Keys are written as attribute names unescaped, so each key must already be a
                    // legal XML name.
                    out.write(" " + name + "=\"" + value + "\"");
                } else if (value instanceof Boolean || value instanceof Number) {
                	out.write(" " + name + "=\"" + value + "\"");
                } else {
                	// all other data will be stored as child tags
                    subElementKeys.add(name);
                }
	        }
        } else {
        	// With attributesToAttributes false every key, simple values included, becomes a child
        	// element; the key set is iterated live.
        	subElementKeys = record.keySet();
        }
        
        out.write(">");
        // The opening tag is written before children are known, so a record with only simple
        // values closes as <tag></tag> on one line.
        if (subElementKeys.size() > 0) out.write("\n");

        // only child nodes remain
        for (Iterator e = subElementKeys.iterator(); e.hasNext(); ) {
            String elementName = (String)e.next();
            
            List elementValue = DataTools.makeListIfSingle(record.get(elementName));
            // a List valueMap is written as the ValueMap type reads it: <value> entries in one <valueMap>
            boolean valueList = "valueMap".equals(elementName) && record.get(elementName) instanceof List;
            if (valueList) out.write("<valueMap>\n");
            String valueTag = valueList ? "value" : elementName;
            
            String typeName = null;
            DataSource subDs = null;
            boolean multipleMode = false;
            
            if (formalSchema != null) {
	            DSField field = formalSchema.getField(elementName);
	            if (field != null && field.getBoolean("multiple")) {
	            	multipleMode = true;
	            	// A "multiple" field gets a wrapper element; each value inside is written with
	            	// the childTagName, or else the field type, as its tag.
	            	out.write("<" + elementName + ">\n");
	            	
	            	// get ready to subserialize: each value is written as a <childTagName> or <type> element
	            	typeName = field.getType();
	            	if (typeName != null) {
	            		// The sub-DataSource is looked up from the type before childTagName may
	            		// replace typeName with a tag name.
	            		subDs = DataSource.forName(typeName, dsRequest);
	            	}
	            	if (field.get("childTagName") != null) typeName = field.get("childTagName").toString();
		        }
	            
	            // a field with nested "fields" describes its sub-records with an inline DataSource
	            if (field != null && field.get("fields") != null) {
	                Map theConfig = new HashMap();
	                theConfig.put("fields", field.get("fields"));
                    // A field with inline "fields" takes priority over the type's DataSource for
                    // nested records.
                    subDs = DataSource.fromConfig(theConfig, dsRequest);
	            }
            }
            
            for (Iterator ee = elementValue.iterator(); ee.hasNext(); ) {
                Object value = ee.next();
                if (value instanceof String || value instanceof Boolean || value instanceof Number || value instanceof Date
                	|| value instanceof ISCDate || value instanceof ISCTime) 
                {
                	// Strings are escaped in element mode, so quotes and newlines pass through
                	// unchanged.
                	if (value instanceof String) value = XML.quoteXMLString((String)value, false);
                	
                	String strValue = value.toString();
                	// ISCDate and ISCTime are tested before Date because they are formatted
                	// without a time or a date part.
                	if (value instanceof ISCDate) {
                		strValue = new java.text.SimpleDateFormat("yyyy-MM-dd").format((ISCDate)value);
                	} else if (value instanceof ISCTime) {
                		strValue = new java.text.SimpleDateFormat("HH:mm:ss").format((ISCTime)value);
                	} else if (value instanceof Date) {
	                    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	                    // Plain Dates are written in UTC with no zone suffix, e.g.
	                    // 2020-01-01T00:00:00.
	                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                		strValue = sdf.format((Date)value);
                	}
                    out.write("    <" + valueTag + ">" + strValue + "</" + valueTag + ">\n");
                } else if (value instanceof Map) {
                	// In multiple mode nested records take the item tag name; otherwise they reuse
                	// the field name.
                	if (multipleMode) {
                		recordToXML(typeName, (Map)value, out, attributesToAttributes, collapseSingleValuesToAttributes, subDs, dsRequest);
                	} else {
                    	recordToXML(elementName, (Map)value, out, attributesToAttributes, collapseSingleValuesToAttributes, subDs, dsRequest);
                	}
                } else {
                    // other value types are skipped
                }
            }
            // close the wrapper element of a "multiple" field
            if (multipleMode) out.write("</" + elementName + ">\n");
            if (valueList) out.write("</valueMap>\n");
                        
        }
        out.write("</" + tagName + ">\n");
    }

    public static void recordsToXML(String tagName, List records, Writer out, boolean useAttributes, DSRequest dsrequest) 
        throws Exception // just because advanced features exist and could throw
    {
        for (Iterator i = records.iterator(); i.hasNext(); ) {
            recordToXML(tagName, (Map)i.next(), out, useAttributes, dsrequest);
        }
    }

    /** Shortcut that returns a <code>String</code> containing the generated XML, or <code>null</code> for
     *  <code>null</code> data.  For large amounts of data, use the streaming method,
     *  <code>collectionsToXML(Writer, Object, String)</code>.
     */
    public static String collectionsToXMLString(Object data, String rootName) throws Exception {
        if (data == null) return null;

        StringWriter sw = new StringWriter();
        collectionsToXML(sw, data, rootName);
        return sw.toString();
    }

    /** Builds a DOM of the data under an element named <code>rootName</code> and prints it as XML
     *  to the given Writer.
     */
    public static void collectionsToXML(Writer out, Object data, String rootName) throws Exception {
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        // The default Transformer is used, so the output carries an XML declaration, unlike
        // getUnchangedTransformer.
        toXML(out, collectionsToDOM(data, rootName), transformer);
    }

    /** Converts nested Maps, Collections and simple values to a new DOM Document whose root element
     *  is named <code>rootName</code>, tagging each element with an <code>xsi:type</code>, and returns the root element.
     */
    public static Element collectionsToDOM(Object data, String rootName) 
        throws Exception // just because advanced features exist and could throw
    {
        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
        dbfactory.setNamespaceAware(true);
        DocumentBuilder documentBuilder = dbfactory.newDocumentBuilder();
        Document doc = documentBuilder.newDocument();
        Element docElement = doc.createElement(rootName);
        // The xsi prefix is bound to the schema-instance namespace that addAttributesToMap filters.
        docElement.setAttribute("xmlns:xsi", "http://www.w3.org/2000/10/XMLSchema-instance");
        doc.appendChild(docElement);
        _collectionsToXML(data, doc, docElement);
        return docElement;
    }
    
    public static void _collectionsToXML(Object data, Document doc, Element e) throws Exception {
        if (data instanceof Map) {
            // each Map entry becomes a child element named by its key
            e.setAttribute("xsi:type", "xsd:Object");
            Map m = (Map)data;
            Iterator i = m.keySet().iterator();
            while (i.hasNext()) {
                Object key = i.next();
                Object value = m.get(key);
                // Keys become tag names unchanged, so a key that is not a legal XML name makes
                // createElement throw.
                Element newElement = doc.createElement(key.toString());
                _collectionsToXML(value, doc, newElement);
                e.appendChild(newElement);
            }
        } else if (data instanceof Collection) {
            Collection c = (Collection)data;
            e.setAttribute("xsi:type", "xsd:List");
            Iterator i = c.iterator();
            while (i.hasNext()) {
                Object obj = i.next();
                // each Collection member becomes an <elem> child element
                Element newElement = doc.createElement("elem");
                _collectionsToXML(obj, doc, newElement);
                e.appendChild(newElement);
            }
        } else {
            String xmlData = null; // possibly overriden

            // a null value is written as an empty element marked xsi:nil, which reads back as null
            if (data == null) {
                e.setAttribute("xsi:nil", "true");
                return;
            }

            // calendars are handled as Dates
            if (data instanceof Calendar) data = ((Calendar) data).getTime();

            if (data instanceof Byte) e.setAttribute("xsi:type", "xsd:byte");
            else if (data instanceof Boolean) e.setAttribute("xsi:type", "xsd:boolean");
            else if (data instanceof Date) {
                e.setAttribute("xsi:type", "xsd:dateTime");
                // xmlDateFormat is a shared static SimpleDateFormat, which is not thread-safe, so
                // it is used by one thread at a time; it uses the server's default time zone.
                synchronized (xmlDateFormat) {
                    xmlData = xmlDateFormat.format((Date)data);
                }
            }
            else if (data instanceof BigDecimal) e.setAttribute("xsi:type", "xsd:decimal");
            else if (data instanceof Double) e.setAttribute("xsi:type", "xsd:double");
            else if (data instanceof Float) e.setAttribute("xsi:type", "xsd:float");
            else if (data instanceof Integer) e.setAttribute("xsi:type", "xsd:int");
            else if (data instanceof BigInteger) e.setAttribute("xsi:type", "xsd:integer");
            else if (data instanceof Long) e.setAttribute("xsi:type", "xsd:long");
            else if (data instanceof Short) e.setAttribute("xsi:type", "xsd:short");            
            // anything else is written as a string
            else e.setAttribute("xsi:type", "xsd:string");
            
            if (xmlData == null) xmlData = data.toString();
            e.appendChild(doc.createTextNode(xmlData));
        }
    }

    public static void applyXSLT(Reader in, Reader xslt, Writer out) throws Exception {
        applyXSLT(new StreamSource(in), new StreamSource(xslt), new StreamResult(out));
    }

    public static void applyXSLT(InputStream in, InputStream xslt, OutputStream out) throws Exception {
        applyXSLT(new StreamSource(in), new StreamSource(xslt), new StreamResult(out));
    }

    public static void applyXSLT(StreamSource source, StreamSource xslt, StreamResult result) throws Exception {
        TransformerFactory tf = TransformerFactory.newInstance();
        // don't resolve external entities or DTDs of the input
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        Transformer t = tf.newTransformer(xslt);
        t.transform(source, result);
    }

    /** Loads a WSDL document and translates it with the schema translator XSLT, writing JS output.
     * 
     * @param url http(s) URL or absolute file path to load
     * 
     * @param out Output for the resulting schema
     */
    public static void loadWSDL(String url, Writer out) throws Exception {
        loadWSDL(url, "js", out);
    }

    /** Loads a WSDL document from an http(s) URL or an absolute file path and translates it with the
     *  schema translator XSLT.  If <code>format</code> is "xml" the translated XML is written to
     *  <code>out</code>; otherwise it is further converted to JS.
     */
    public static void loadWSDL(String url, String format, Writer out) throws Exception {
        InputStream is = null;
        if (url.startsWith("https://") || url.startsWith("http://")) {
            ISCHttpClient httpClient = new ISCHttpClient().warnOnStatusNotOk(true);
            is = httpClient.GET(url);
            // A failed fetch returns null rather than throwing, so it is turned into an exception
            // here.
            if ( is == null ) throw new Exception( "HTTP Fetch of " + url + " failed." );
        } else {
            // Relative file paths are refused, so the working directory never decides what gets
            // loaded.
            if (DataTools.pathIsRelative(url)) throw new Exception("loadWebService() called with non-absolute url: " + url);
            ISCFile file = new ISCFile(url);
            is = file.getInputStream();
        }

        boolean outputXML = "xml".equals(format);

        // For JS output, translate into a temporary StringWriter and then convert that to JS
        Writer tmp = outputXML ? out : new StringWriter();

        // The stylesheet path is built from webRoot and the configured Isomorphic root, defaulting
        // to "isomorphic". The input stream and the stylesheet reader are closed once translated.
        Reader xslt = null;
        try {
            xslt = (new ISCFile(config.getPath("webRoot")
                                                                         + "/" + config.getString("isomorphicPathRootRelative", "isomorphic")
                                                                         + "/system/schema/schemaTranslator.xsl")).getReader();
            applyXSLT(new InputStreamReader(is), xslt, tmp);
        } finally {
            is.close();
            if (xslt != null) xslt.close();
        }
        // For JS output the whole translated XML is held in memory, then parsed again into
        // records.
        if (!outputXML) toJS(new StringReader(tmp.toString()), out);
    }

    //-----------------------------------------------------------------------------------------------------
    //
    //                                    Miscellaneous XML stuff 
    //
    //-----------------------------------------------------------------------------------------------------

    public static void resetCounters() {
        totalParseTime = 0;
        totalDSParseTime = 0;

        DataSource.totalInstantiationTime = 0;
        ValidationContext.typeLookupTime = 0;

        DataStructCache.getInstanceFileCalls = 0;
        DataStructCache.getInstanceFileTime = 0;

        BasicDataSource.numRecords = 0;
        BasicDataSource.numFields = 0;
    }

    public static void printCounters() {
        // The counters are reset even when debug logging is off, so each call starts a new
        // measuring period.
        if (log.isDebugEnabled()) {
            log.debug("******************************************************* Profiling ************");
            log.debug("XML parsing: " + totalParseTime);
            log.debug("- .ds.xml parsing: " + totalDSParseTime);
            log.debug("- other XML parsing: " + (totalParseTime - totalDSParseTime));
            log.debug("DS instantiation: " + DataSource.totalInstantiationTime);
            log.debug("getInstanceFile(): " + DataStructCache.getInstanceFileTime);
            log.debug("getInstanceFile() #calls: " + DataStructCache.getInstanceFileCalls);
            log.debug("DataSources validated " + BasicDataSource.numRecords + " records containing " + BasicDataSource.numFields + " fields");
        }

        // The closing banner is logged outside the debug check; log.debug itself then decides
        // whether it appears.
        log.debug("******************************************************* Profiling ************");

        resetCounters();
    }

    public static void main(String[] args) throws Exception {
        Object result;

        result = toDSRecords("datasources/AppTemplate_DS.ds.xml");
        log.warn("result: " + DataTools.prettyPrint(result));

        result = toDSRecords("sampleComm.xml");
        log.warn("result: " + DataTools.prettyPrint(result));
    }

    public static SimpleDateFormat xmlDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
}
