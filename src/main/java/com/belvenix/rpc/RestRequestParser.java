/*
 * Turns one HTTP request into one or more DSRequest objects and hands each to the RPCManager.
 * parseRequest reads the whole body and decodes it as XML or JSON, using a per-request parameter
 * or the configured default. It then finds a transaction of operations, an operations/request
 * list, or a single request map. For each request it merges URL parameters into meta-data or data,
 * derives values and criteria from the operation type, converts date criteria through
 * parseOutCriteria, and copies the JSON wrapping settings onto the DSRequest. The setters only
 * affect parseRequest calls made after them.
 */
package com.belvenix.rpc;

import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class RestRequestParser implements HttpServletRequestParser {  
    private Logger log = new Logger(this.getClass().getCanonicalName());

    /**
     * Names the request parameter that replaces the meta-data prefix; this parameter itself is
     * never copied into the request map or its data.
     */
    public static final String ISC_META_DATA_PREFIX_PARAMETER_NAME = "isc_metaDataPrefix";
    public static final String DEFAULT_ISC_META_DATA_PREFIX = "_";

    /**
     * Fallback prefix and suffix, used only when neither the DataSource config nor
     * setJSONPrefix/setJSONSuffix supplies a value.
     */
    private static final String DEFAULT_JSON_PREFIX = "<SCRIPT>//'\"]]>>isc_JSONResponseStart>>";
    private static final String DEFAULT_JSON_SUFFIX = "//isc_JSONResponseEnd";

    /**
     * Stored lower-case by the setter because parseRequest compares with equals; a value taken
     * from the request parameter is compared as given, so only exactly "xml" selects the XML path
     * and anything else is parsed as JSON.
     */
    private String defaultDataFormat = "xml";
    /**
     * Copied unchanged onto every DSRequest built by parseRequest.
     */
    private Boolean wrapJSONResponses = true;

    /**
     * Null means not configured; a DataSource's own jsonPrefix/jsonSuffix config still takes
     * precedence over these.
     */
    private String jsonPrefix;
    private String jsonSuffix;

    public String getDefaultDataFormat() {
        return defaultDataFormat;
    }

    public void setDefaultDataFormat(String dataFormat) {
        // Accepts either case, e.g. "JSON" is stored as "json"; a null argument fails both checks
        // and throws.
        if(! ("xml".equalsIgnoreCase(dataFormat) || "json".equalsIgnoreCase(dataFormat))) {
            throw new IllegalArgumentException("Accepted values: xml, json. Passed value:"+dataFormat);
        }

        this.defaultDataFormat = dataFormat.toLowerCase();
    }

    /**
     * Name of the query parameter that overrides defaultDataFormat per request; parseRequest skips
     * it when copying parameters into data.
     */
    private String dynamicDataFormatParamName;

    public void setDynamicDataFormatParamName(String name) {
        this.dynamicDataFormatParamName = name;
    }

    public Boolean getWrapJSONResponses() {
        return wrapJSONResponses;
    }

    public void setWrapJSONResponses(Boolean wrapJSONResponses) {
        this.wrapJSONResponses = wrapJSONResponses;
    }

    public String getJSONPrefix() {
        return jsonPrefix;
    }

    public String getJSONSuffix() {
        return jsonSuffix;
    }

    public void setJSONPrefix(String prefix) {
        jsonPrefix = prefix;
    }

    public void setJSONSuffix(String suffix) {
        jsonSuffix = suffix;
    }

    public RestRequestParser() {}

    public RestRequestParser(String defaultDataFormat, String dynamicDataFormatParamName) {
        super();

        // Goes through the setter so an invalid format throws from the constructor as well.
        setDefaultDataFormat(defaultDataFormat);
        setDynamicDataFormatParamName(dynamicDataFormatParamName);
    }

    public void parseRequest(RPCManager rpc, HttpServletRequest req) throws Exception {
        // is there a post body?
        InputStream stream = req.getInputStream();
        // Reads in 100-byte chunks until read returns -1; a read of zero bytes writes nothing and
        // loops again.
        int len = 100;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[len];
        int howMuch;
        do {
            howMuch = stream.read(buffer, 0, len);
            if (howMuch > 0) {
                body.write(buffer, 0, howMuch);
            }
        } while (howMuch != -1);
        // decoded once, whole, in the request's encoding
        String js = body.toString(req.getCharacterEncoding() != null ? req.getCharacterEncoding() : "UTF-8").trim();

        // Example: with the parameter name "fmt" and a request carrying fmt=json, the body is
        // parsed as JSON even when the default is xml.
        String dataFormat = req.getParameter(dynamicDataFormatParamName);
        if(dataFormat == null) {
            dataFormat = getDefaultDataFormat();
        }

        Object reqPropsObj;

        // An empty body yields an empty map, so a request can be described entirely by URL
        // parameters such as _dataSource and _operationType.
        if (js.length() > 0) {
            if("xml".equals(dataFormat)) {
                log.debug("Parsing xml object: '" + js + "'");
                reqPropsObj = XML.toDSRecords(new StringReader(js));
            } else {
                JSTranslater jst = JSTranslater.get();
                log.debug("Parsing json object: '" + js + "'");
                reqPropsObj = jst.fromJS(js);
            }
        } else {
            reqPropsObj = new HashMap();
        }

        // The parsed top level must be a map; a JSON array, a scalar or a null result throws here.
        if (!(reqPropsObj instanceof Map))
            throw new Exception("Invalid request format: " + (reqPropsObj==null?"null":reqPropsObj.getClass().getName()));

        Map reqProps = (Map)reqPropsObj;

        Iterator iq;
        boolean isQueue = false;

        List queue = null;

        // Three shapes are recognised: a "transaction" map holding an "operations" list, an
        // "operations" map whose "request" entry is a list, or otherwise the whole map as a single
        // request.
        Map trx = (Map) reqProps.get("transaction");
        if (trx != null) {
            isQueue = true;
            queue = (List) trx.get("operations");
        } else if(reqProps.get("operations") instanceof Map) {
            Map operations = (Map) reqProps.get("operations");
            if(operations.get("request") instanceof List) {
                queue = (List) operations.get("request");
            }
        } else {
            queue = new ArrayList();
            queue.add(reqPropsObj);
        }

        // Reached when a transaction has no operations list, or an "operations" map has no list
        // under "request".
        if(queue == null) {
            throw new Exception("Fail: The request doesn't look like a single request, and it doesn't look like a queue either!");
        }

        // If metaDataPrefix was not set, assume it is "_".

        iq = queue.iterator();
        // Each queue element is cast to Map, and the same URL parameters are applied to every
        // request in the queue.
        while (iq.hasNext()) {
            reqProps = (Map) iq.next();

            if("xml".equals(dataFormat)) {
                /** If the request data is in XML we can't know if the inputs
                * were a basic object or an array of some type.
                * If the data parameter has the same name as the dataSourceParameter
                * then the user forgot to tell us that the input was an array.
                * Fix that here.
                */
                Object dsName = reqProps.get("dataSource");

                // Example: for dataSource "items", XML data of the form {items: {...}} is
                // unwrapped so data becomes the inner value; a null inner value becomes an empty
                // map.
                if (dsName != null) {
                    Object data = reqProps.get("data");

                    if(data instanceof Map && ((Map)data).containsKey(dsName)) {
                        Object dsData = ((Map)data).get(dsName);
                        ((Map)data).remove(dsName);
                        if(dsData==null) {
                            reqProps.put("data", new HashMap());
                        } else {
                            reqProps.put("data",  dsData);
                        }
                    }
                }
            }

            // Data that is not a map, such as a list or string, is discarded and replaced by an
            // empty map.
            Object dataObj = reqProps.get("data");
            Map data = null;
            if(dataObj instanceof Map) {
                data = (Map)dataObj;
            }

            if(data == null) {
                data = new HashMap();
            }

            // parameters starting with the meta data prefix are meta-data;
            // they go directly to the reqProps, all others go into the data
            // chunk

            String metaDataPrefix = req.getParameter(ISC_META_DATA_PREFIX_PARAMETER_NAME);
            // Example with the default "_": parameters _operationType=fetch and name=x give
            // reqProps operationType "fetch" and data name "x".
            if(metaDataPrefix==null) metaDataPrefix = DEFAULT_ISC_META_DATA_PREFIX;
            Enumeration<String> parameterNames = req.getParameterNames();
            while (parameterNames.hasMoreElements()) {
                String parameterName = parameterNames.nextElement();
                log.debug("Parameter:'"+parameterName+"'. Value:'"+req.getParameter(parameterName)+"'.");
                if(ISC_META_DATA_PREFIX_PARAMETER_NAME.equals(parameterName)) {
                    continue; // processed separately
                }


               if(parameterName.equals(dynamicDataFormatParamName)) {
                    continue; // processed separately
                }

                // Parameter values are plain strings and overwrite any body value under the same
                // key, since put replaces existing entries.
                if(parameterName.startsWith(metaDataPrefix)) { // meta data
                    String realParameterName = parameterName.substring(metaDataPrefix.length());
                    reqProps.put(realParameterName, req.getParameter(parameterName));
                    continue; // skip the rest of the loop
                }

                // otherwise setup the data chunk

                // It is a string but we don't know if parameterName corresponds to field name.
                data.put(parameterName, req.getParameter(parameterName));
            }
            
            reqProps.put("data", data);

            // May be null when no DataSource matches; the code below then skips primary-key
            // criteria and uses only the parser-level JSON prefix and suffix.
            DataSource ds = DataSource.forName((String)reqProps.get("dataSource"), null);

            // setup criteria for remove, update, fetch actions
            String opType = (String) reqProps.get("operationType");
            // "add" uses data as values only and "fetch" uses it as criteria only; any other type,
            // including a missing one, gets data as values plus criteria built from primary-key
            // fields alone.
            if("add".equals(opType)) {
                reqProps.put("values", data);
            } else if("fetch".equals(opType)) {
                reqProps.put("criteria", data);
            } else {
                reqProps.put("values", data);

                Map  criteria = new HashMap();

                // set the criteria from the primary key fields, each value converted to its field type
                if(ds != null) {
                    Iterator i = data.keySet().iterator();
                    while(i.hasNext()) {
                        String fieldName = (String) i.next();
                        DSField field = ds.getField(fieldName);
                        if(field!=null && field.isPrimaryKey()) {
                            Object criteriaValue = data.get(fieldName);
                            // Example: a primary key "id" of type integer sent as the string "42"
                            // becomes Integer 42, and a float "1.5" becomes Double 1.5; a
                            // non-numeric string throws NumberFormatException out of parseRequest.
                            if("integer".equals(field.getType()) || "sequence".equals(field.getType())) {
                                criteria.put(fieldName, new Integer(criteriaValue.toString()));
                            } else if("float".equals(field.getType())) {
                                criteria.put(fieldName, new Double(criteriaValue.toString()));
                            } else {
                                criteria.put(fieldName, criteriaValue);
                            }
                        }
                    }
                }

                reqProps.put("criteria", criteria);
            }

            // parseOutCriteria expects criteria to be a List
            if(reqProps.get("criteria") instanceof Map) {
                parseOutCriteria((Map)reqProps.get("criteria"), ds);
            } else {
                parseOutCriteria(reqProps, ds);
            }

            // With an operationId, the operation is named by it and operationType, dataSource and
            // textMatchStyle are bundled into operationConfig.
            if (reqProps.get("operationId") != null) {
                reqProps.put("operation", reqProps.get("operationId"));
                Map<String, Object> opConfig = new HashMap<String, Object>();
                opConfig.put("operationType", reqProps.get("operationType"));
                opConfig.put("dataSource", reqProps.get("dataSource"));
                if (reqProps.get("textMatchStyle")!=null) {
                    opConfig.put("textMatchStyle", reqProps.get("textMatchStyle"));
                }
                reqProps.put("operationConfig", opConfig);
            } else {
                // Example: dataSource "items" with operationType "fetch" gives "items_fetch"; a
                // missing dataSource concatenates as "null".
                reqProps.put("operation", reqProps.get("dataSource")+"_"+reqProps.get("operationType"));
                // DSRequest reads textMatchStyle from the operationConfig only
                if (reqProps.get("textMatchStyle")!=null) {
                    reqProps.put("operationConfig", DataTools.buildMap("textMatchStyle", reqProps.get("textMatchStyle")));
                }
            }

            // Built from the finished map, so every edit to reqProps must happen before this line.
            DSRequest dsReq = new DSRequest(reqProps, rpc.getContext());
            dsReq.setRPCManager(rpc);
            // Flag request as REST
            dsReq.setREST(true);
            dsReq.setDataFormat(dataFormat);
            dsReq.setWrapJSONResponses(getWrapJSONResponses());
            // Precedence for each of prefix and suffix: DataSource config, then the parser's
            // configured value, then the default constant.
            if(ds !=null) {
                String dsJSONPrefix = (String)ds.getConfig().get("jsonPrefix");
                if(dsJSONPrefix !=null ) {
                    dsReq.setJsonPrefix(dsJSONPrefix);
                } else if(jsonPrefix!=null) {
                    dsReq.setJsonPrefix(jsonPrefix);
                } else {
                    dsReq.setJsonPrefix(DEFAULT_JSON_PREFIX);
                }

                String dsJSONSuffix = (String)ds.getConfig().get("jsonSuffix");
                if(dsJSONSuffix !=null ) {
                    dsReq.setJsonSuffix(dsJSONSuffix);
                } else if(jsonSuffix!=null) {
                    dsReq.setJsonSuffix(jsonSuffix);
                } else {
                    dsReq.setJsonSuffix(DEFAULT_JSON_SUFFIX);
                }

            } else {
                if(jsonPrefix!=null) {
                    dsReq.setJsonPrefix(jsonPrefix);
                } else {
                    dsReq.setJsonPrefix(DEFAULT_JSON_PREFIX);
                }

                if(jsonSuffix!=null) {
                    dsReq.setJsonSuffix(jsonSuffix);
                } else {
                    dsReq.setJsonSuffix(DEFAULT_JSON_SUFFIX);
                }

            }

            // Requests are added in queue order.
            rpc.addRequest(dsReq);
        }
    }

    /** Formats used to translate date criteria values.
     * XML Schema datetimes use 'T' as the separator; date-only values are tried second.
     */
    java.text.SimpleDateFormat xmlSchemaDatetime = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    java.text.SimpleDateFormat xmlSchemaDate = new java.text.SimpleDateFormat("yyyy-MM-dd");
    
    /**
     * Walks criteria recursively and replaces string values of date-typed fields with
     * java.util.Date objects; it returns without changes unless the DataSource is a
     * BasicDataSource.
     */
    protected void parseOutCriteria(Map props, DataSource ds) {
        if (!(ds instanceof BasicDataSource)) {
            log.warn("parseOutCriteria: "+
                         (ds == null ? "null" : ds.getName()) + " is not a BasicDataSource, cannot continue");
            return;
        }

        BasicDataSource bds = (BasicDataSource)ds;

        Object criteria = props.get("criteria");

        // foolproof the code for people who didn't read the docs:

        if (criteria instanceof Map) {

            Map criteriaMap = (Map)criteria;
            // Example: {criterion: {fieldName: "d"}} is rewritten so props criteria becomes a
            // one-element list holding that criterion.
            if (criteriaMap.size() == 1 && criteriaMap.get("criterion") != null) {
                // they did something like this: $cri1:{ criterion: [ {...}]}, where $cri1 is
                // dsRequest.criteria
                Object crit = criteriaMap.get("criterion");
                if (crit instanceof List)
                    props.put("criteria", crit);
                else {
                    List list = new ArrayList();
                    list.add(crit);
                    props.put("criteria", list);
                }
            }
        }

        criteria = props.get("criteria");

        if (criteria instanceof List) {

            List criteriaList = (List)criteria;
            for (int i = 0 ; i < criteriaList.size(); i++) {
                Object crit = criteriaList.get(i);
                if (crit instanceof Map) {
                    Map critMap = (Map)crit;

                    // Recurses first so nested criteria groups are converted before this element's
                    // own fieldName is checked.
                    parseOutCriteria((Map)criteriaList.get(i), ds);
                    String fieldName = (String)critMap.get("fieldName");

                    if (fieldName != null) {
                        DSField field = bds.getField(fieldName);

                        if (field != null) {
                            String baseType;
                            try {
                                baseType = bds.getSimpleBaseType(field.getType());
                            } catch (Exception e) {
                                log.warn("Error during getSimpleBaseType call", e);
                                // A failed type lookup ends the whole call, leaving later elements
                                // of this list unconverted.
                                return;
                            }
                            // a criterion without a value (e.g. isNull) has no date to parse
                            if ("date".equals(baseType) && critMap.get("value") != null) {

                                String dateValue = (String)critMap.get("value");
                                try {
                                    // The datetime pattern is tried first because a date-only
                                    // pattern would also accept the leading part of a full
                                    // datetime; "2006-08-03" fails it and parses with the second
                                    // pattern, and a value failing both stays a string.
                                    java.util.Date converted = xmlSchemaDatetime.parse(dateValue);
                                    critMap.put("value", converted);
                                } catch (java.text.ParseException pe) {
                                    try {
                                        java.util.Date converted = xmlSchemaDate.parse(dateValue);
                                        critMap.put("value", converted);
                                    } catch (java.text.ParseException pe2) {
                                        log.warn("Parse failure attempting to parse a date for field " +
                                                   fieldName + " in criteria.  String " +
                                                   "value was '" + dateValue + "'.  Values for date " +
                                                   "fields should be sent in XML Schema format - eg " +
                                                  "'2006-08-03T11:27:17'");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
