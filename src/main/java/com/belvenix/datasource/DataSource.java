package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.base.ReflectionArgument;
import com.belvenix.base.VersionSafeChecker;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.Evaluator;
import com.belvenix.criteria.Operator;
import com.belvenix.io.ISCFile;
import com.belvenix.js.IBeanFilter;
import com.belvenix.js.IToJSON;
import com.belvenix.js.JSONFilter;
import com.belvenix.js.JSTranslater;
import com.belvenix.js.UnconvertableException;
import com.belvenix.log.Logger;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import com.belvenix.util.ErrorReport;
import com.belvenix.util.ISCDate;
import com.belvenix.util.ISCTime;
import com.belvenix.util.JXPathContextObjectFactory;
import com.belvenix.xml.XML;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.map.LinkedMap;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.Pointer;
import org.apache.commons.jxpath.ri.model.beans.BeanPropertyPointer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is the superclass of all DataSource classes.  It does not include any
 * backing store specific operations.
 *
 * DataSource instances are normally obtained through {@link DataSourceManager}.
 *
 * Most uses of the DataSource API will be at the level of {@link #execute} calls, which take a {@link DSRequest}.
 * A set of convenience methods (fetch, add, update, remove and their variants) is also available for simple
 * one-liner operations, using defaulted parameters.
 */
public class DataSource extends Base implements IType, IToJSON, FreeResourcesHandler, Serializable {

    private static Logger log = new Logger(DataSource.class.getName());

    protected String dsName;
    protected String dsConfigFile;

    // NOTE: Content of dsConfig is in server format accepted by init()
    protected Map dsConfig;
    protected List fieldList; // a list of the names of our fields
    protected long configTimestamp = -1;

	public static int totalInstantiationTime = 0;
	public static int totalDataSources = 0;

    private final String TRANSACTION_OBJECT_KEY = null;

    // Instances that have been created but have not finished the init stage
    protected static final Hashtable<String, DataSource> inInitState = new Hashtable<String, DataSource>();

    protected Map<String, RelationFieldInfo> relationFields;
    protected Map<String, IncludeFromFieldInfo> includeFromFields;

    // FETCH: retrieve data.
    public static final String OP_FETCH = "fetch";
    // ADD: create a new record.
    public static final String OP_ADD = "add";
    // REMOVE: delete data.
    public static final String OP_REMOVE = "remove";
    // UPDATE: modify a record.
    public static final String OP_UPDATE = "update";
    // CUSTOM: execute a DSRequest for the sole purpose of doing "something else" that has no inherent relationship
    // with any particular data, like sending an email.
    public static final String OP_CUSTOM = "custom";
    //VALIDATE: validate data only without performing any other DS operation
    public static final String OP_VALIDATE = "validate";


    /**
     * Returns an instance of this DataSource using the default repository
     *
     * @param dsName - the name of the DataSource to return an instance of
     * @param dsRequest - the DSRequest that triggered the call
     * @return the DataSource
     * @throws Exception
     */
    public static DataSource forName(String dsName,DSRequest dsRequest) throws Exception{

        return forName(dsName,"default",dsRequest);
    }


    /**
     * Returns an instance of the named DataSource from the repository with the given ID.
     *
     * @param dsName - the name of the DataSource to return an instance of
     * @param repoId - the ID of the DSRepo to load from
     * @param dsRequest - the DSRequest that triggered the call, may be null
     * @return a DataSource object.
     */
    public static DataSource forName(String dsName,String repoId,DSRequest dsRequest) throws Exception{

        return forName(dsName,DSRepoRegistry.loadDSRepo(repoId),dsRequest);

    }

    /**
     * CREATES a Dynamic DataSource on the fly, if possible. Otherwise, runs the dsName
     * through the DSRepo for an explicitly defined DataSource.
     * The DynamicDSGenerator interface allows dynamically generated datasources via hot-pluggable modules
     *
     * @param dsName - the name of the DataSource to return an instance of
     * @param dsRepo - the repository, may not be null
     * @param dsRequest - the DSRequest that triggered the call, may be null
     *
     * @return a DataSource object.
     */
    public static DataSource forName(String dsName,DSRepo dsRepo,DSRequest dsRequest) throws Exception {
        log.debug("In DS.forName() for '" + dsName + "' with DSRequest: " + dsRequest);
        // Dynamic generators take precedence over the repository, so a generator can shadow a
        // DataSource defined in a file of the same name.
        DataSource dynamic = DataSource.getDynamicDataSource(dsName, dsRequest);
        if (dynamic != null) return dynamic;
        return dsRepo.loadDS(dsName, dsRequest);
    }


    /**
     * This is for a single, default, instance.
     */
    private static DynamicDSGenerator defaultDynamicDSGenerator = null;

    /**
     * Sets the default DynamicDSGenerator, used when no prefix or regex registration matches.
     */
    public static void addDynamicDSGenerator( DynamicDSGenerator ddsg) {
        defaultDynamicDSGenerator = ddsg;
    }
    /**
     * Registers a DynamicDSGenerator for DataSource names starting with the given prefix.
     */
    public static void addDynamicDSGenerator(DynamicDSGenerator ddsg, String prefix) {
        dynamicDSGenerators.put(prefix, ddsg);
    }
    /**
     * Registers a DynamicDSGenerator for DataSource names matching the given regex.
     */
    public static void addDynamicDSGenerator(DynamicDSGenerator ddsg, Pattern regex) {
        dynamicDSGenerators.put(regex, ddsg);
    }

    /**
     * Remove and return the default DynamicDSGenerator.
     * If the default was not set, this is null.
     */
    public static DynamicDSGenerator removeDynamicDSGenerator() {
        DynamicDSGenerator ddsg = defaultDynamicDSGenerator;
        defaultDynamicDSGenerator = null;
        return ddsg;
    }
    /**
     * Remove and return the DynamicDSGenerator which was set for that prefix.
     * If none was set, this is null.
     */
    public static DynamicDSGenerator removeDynamicDSGenerator(String prefix) {
        if (dynamicDSGenerators.containsKey(prefix)) {
            DynamicDSGenerator ddsg = (DynamicDSGenerator) dynamicDSGenerators.get(prefix);
            dynamicDSGenerators.remove(prefix);
            return ddsg;
        } else {
            return null;
        }
    }

    /**
     * Remove and return the DynamicDSGenerator which was set for that regex.
     * If none was set, this is null.
     */
    public static DynamicDSGenerator removeDynamicDSGenerator(Pattern regex) {
        if (dynamicDSGenerators.containsKey(regex)) {
            DynamicDSGenerator ddsg = (DynamicDSGenerator) dynamicDSGenerators.get(regex);
            dynamicDSGenerators.remove(regex);
            return ddsg;
        } else {
            return null;
        }
    }

    /**
     * Remove all the entries in the DynamicDSGenerator list.
     */
    public static void clearDynamicDSGenerators() {
        defaultDynamicDSGenerator = null;
        dynamicDSGenerators.clear();
    }

    // keys are String prefixes or Patterns, values are DynamicDSGenerators
    private static Map dynamicDSGenerators = new org.apache.commons.collections.map.LinkedMap();

    /**
     * IDs currently being resolved by getDynamicDataSource, used to detect recursive lookups.
     */
    private static Stack gettingDynamic = new Stack();
    /**
     * Returns a DataSource from the first matching registered DynamicDSGenerator (or the default one),
     * or null if there is none.
     */
    public static synchronized DataSource getDynamicDataSource(String id,DSRequest dsRequest) {
        // Prevent stack overflow when a generator asks for the same id it is currently generating
        if (!gettingDynamic.empty()) {
            // Only the innermost id being generated is checked. A generator that asks for the same
            // id it is generating gets null here, so the outer forName() call falls back to the
            // repository instead of recursing forever.
            if (gettingDynamic.peek().equals(id)) {
                return null;
            }
        }
        // Each push must be matched by the pop before return, so the stack reflects only lookups
        // still in progress.
        gettingDynamic.push(id);

        DynamicDSGenerator ddsg = null;
        Iterator i = dynamicDSGenerators.keySet().iterator();
        while (i.hasNext()) {
            Object keyObj = i.next();
            if (keyObj instanceof String) {
                // A String key is a prefix match. Prefix "dyn_" matches "dyn_orders" but not
                // "my_dyn_orders", because indexOf must be exactly 0.
                if (id.indexOf((String) keyObj) != 0) continue;
                ddsg = (DynamicDSGenerator) dynamicDSGenerators.get(keyObj);
            } else if (keyObj instanceof Pattern) {
                Pattern p = (Pattern) keyObj;
                Matcher m = p.matcher(id);
                // find() matches anywhere in the id, so a regex must be anchored with ^ and $ to
                // require a whole-name match.
                if (!m.find()) continue;
                ddsg = (DynamicDSGenerator) dynamicDSGenerators.get(keyObj);
            } else {
                log.warn("In the dynamicDSGenerators list, we found a key of type " + keyObj.getClass().getName() + ". Ignoring");
                continue;
            }
            // The first matching key wins. Keys are tried in registration order because
            // dynamicDSGenerators is a LinkedMap.
            break;
        }
        // The default generator is used only when no prefix or regex matched.
        if (ddsg == null) {
            ddsg = defaultDynamicDSGenerator;
        }

        DataSource ds = null;
        try {
            if (ddsg != null) {
                ds = ddsg.getDataSource(id, dsRequest);
            }
        } finally {
            // This pop balances the push above, also when the generator throws.
            gettingDynamic.pop();
        }
        return ds;
    }

    /**
     * The type decides the implementation. Only "view" builds a VirtualDataSource; every other
     * type, including null, goes to BasicDataSource.
     */
    public static DataSource fromConfig(Map theConfig,DSRequest dsRequest) throws Exception{

    	String dsType = getType(theConfig);

    	// "view" DataSources are VirtualDataSources, everything else goes through BasicDataSource
        if ("view".equals(dsType)) {

        	DataSource ds = new VirtualDataSource();
        	ds.initialize(theConfig,dsRequest);
            return ds;
        } else {

        	return BasicDataSource.fromConfig(theConfig,dsRequest);
        }


    }



    /**
     * Runs init() and then initialized().
     */
    public final void initialize (Map theConfig, DSRequest req) throws Exception {
        // initialized() runs only after init() returns normally, so subclasses can rely on
        // dsConfig, dsName and fieldList being set.
        init(theConfig, req);
        initialized();
    }


    public static Map creationCount = new HashMap();
    static final String builtinTypesFile = "builtinTypes.xml";
    static Map builtinTypes;
    public static boolean useAxisForSQLDS = false;

    // lazily created by getEvaluator()
    Evaluator evaluator;

    public void init(Map theConfig, DSRequest dsRequest) throws Exception{

    	// copy the config so the caller's map is not shared
    	this.dsConfig = DataTools.mapMerge(theConfig, new org.apache.commons.collections.map.LinkedMap());

        this.dsName = (String) dsConfig.get("ID");
        this.fieldList = new ArrayList();
        // A missing ID is only logged. Construction continues with a null name, and
        // getAutoOperationId() then yields "null_fetch" and so on.
        if (dsName == null)
            log.warn("dsConfig with no ID: " + DataTools.prettyPrint(dsConfig));

        // Creation counting happens only with debug logging on, so creationCount and
        // totalDataSources are not reliable otherwise.
        if (log.isDebugEnabled()) {

            log.debug("Creating instance of DataSource '" + dsName + "'");
            synchronized (creationCount) {
                DataTools.incrementIntInMap(creationCount, dsName);
            }
    		totalDataSources += 1;
        }
    }

    protected void initialized() throws Exception {
        // Hook for subclasses, called after init()
    }


    public static DataSource fromXML (Element elem) throws Exception{
		return DataSource.fromConfig((Map)XML.toDSRecords(elem),null);
	}

    public static DataSource fromXML (Element elem, DSRequest dsRequest) throws Exception{
		return DataSource.fromConfig((Map)XML.toDSRecords(elem), dsRequest);
	}

    public static DataSource fromXML (Document doc) throws Exception{
		return DataSource.fromXML(doc.getDocumentElement());
	}

    public static DataSource fromXML (Document doc, DSRequest dsRequest) throws Exception{
		return DataSource.fromXML(doc.getDocumentElement(), dsRequest);
	}

    public static DataSource fromXML (String xml) throws Exception{
		return DataSource.fromXML(new StringReader(xml));
	}

    public static DataSource fromXML (String xml, DSRequest dsRequest) throws Exception{
		return DataSource.fromXML(new StringReader(xml), dsRequest);
	}

    public static DataSource fromXML (Reader reader) throws Exception{
		return DataSource.fromConfig((Map)XML.toDSRecords(reader), null);
	}

    public static DataSource fromXML (Reader reader, DSRequest dsRequest) throws Exception{
		return DataSource.fromConfig((Map)XML.toDSRecords(reader), dsRequest);
	}

    // note that this is intentionally visible from subclasses
    public Map getBuiltinType(String typeID) throws Exception{

        if(typeID == null){
            return null;
        }

        return (Map) builtinTypes.get(typeID);
    }

    /**
     * Checks the timestamp on the config file. Not the DataSource instance. Use DataSourceManager to do that.
     * @return true if the config is stale.
     */
    public boolean isStale(){

        // -1 means no file timestamp was recorded, so the DataSource is never reported stale.
        if(configTimestamp == -1){
            return false;
        }else{
            File configFile = new File(dsConfigFile);
            // A deleted config file is not treated as stale.
            if(configFile.exists()){
                return configFile.lastModified() > configTimestamp;
            }else{
                return false;
            }
        }
    }

    public String getID(){
    	return getName();
    }

    public String getName(){
        return dsName;
    }

    /**
     * The filename where this configuration is stored, or null if this is a dynamic DS.
     */
    public String getConfigFilename(){
        return dsConfigFile;
    }

    /**
     * @return the map defining the serverObject for us, or null if none was defined.
     */
    public Map getServerObjectConfig() {
        return (Map) dsConfig.get("serverObject");
    }

     public String getConfigName(){

        return "";

    }

    /**
     * Returns the operationBindings of this datasource's config.
     *
     * @return null if there's no operationBindings element defined
     */
    public List getOperationBindings(){
    	return getOperationBindings(dsConfig);
    }

    /**
     * get opbindings from datasource config map
     *
     * @param dsConfig
     * @return the List of bindings, or null if there's no operationBindings element defined
     */
    public static List getOperationBindings(Map dsConfig){
    	return (List) dsConfig.get("operationBindings");
    }

    /**
     * get automatically generated operation id. These can be used to translate
     * between no id (in bindings) and DS id.
     *
     * @param operationType
     * @return the automatically generated operation id for the given operation type
     */
    public String getAutoOperationId(String operationType) {
    	// For DataSource "orders" and type "fetch" this gives "orders_fetch".
    	return getName() + "_" + operationType;
    }

    /**
     * Get the Map of the best applicable operationBinding for the given request.
     *
     * @param req
     * @return the Map, or null if there's no operation binding for the requested operationType
     */
    public Map getOperationBinding(DSRequest req){
    	return getOperationBinding(req.getOperationType(), req.getOperationId());
    }

    /**
     * Get the Map of the best applicable operationBinding for the given request.
     *
     * @param operationType
     * @return the Map, or null if there's no operation binding for the requested operationType
     */
    public Map getOperationBinding(String operationType){
    	return getOperationBinding(operationType, this.getAutoOperationId(operationType));
    }

    /**
     * Get the Map of the best applicable operationBinding for the given request.
     *
     * @param operationType
     * @param operationId
     * @return the Map, or null if there's no operation binding for the requested operationType
     */
    public Map getOperationBinding(String operationType, String operationId){
        List operationBindings = getOperationBindings();
        if (operationBindings == null) return null;
        // The request's operationId counts as "auto" when it equals the generated id, for example
        // "orders_fetch". In that case a binding with no operationId is an acceptable match.
        boolean operationIdIsAuto = operationId != null && operationId.equals(this.getAutoOperationId(operationType));
        Iterator i;
        Map autoOperationBinding = null;
        for (i = operationBindings.iterator(); i.hasNext();) {
            Map operationBinding = (Map) i.next();
            if (operationType.equals(operationBinding.get("operationType"))) {
                String bindingOperationId = (String) operationBinding.get("operationId");
                // A binding whose operationId matches exactly is returned at once, before any
                // id-less binding.
                if (operationId != null && operationId.equals(bindingOperationId)) {
                    return operationBinding;
                } else if (bindingOperationId == null) {
                	// An id-less binding is used only when the request named no id or the auto id.
                	// If several qualify, the last one in the list wins.
                	if (operationIdIsAuto || operationId == null) {
                		autoOperationBinding = operationBinding;
                	}
                }
            }
        }
        if (autoOperationBinding != null) return autoOperationBinding;
        return null;
    }

    /**
     * generally used in update cases to determine whether non-declared fields
     * should be removed before writing to the DB.
     *
     */
    public boolean dropExtraFieldsDefined(){

        // This reports only whether the key is present, so an explicit false still returns true
        // here.
        return (dsConfig.get("dropExtraFields") == null ? false : true);

    }

    /**
     * generally used in update cases to determine whether non-declared fields
     * should be removed before writing to the DB. Returns true by default.
     *
     * @return true if we should throw out unknown fields, false otherwise.
     */
    public boolean dropExtraFields(){

        Boolean dropExtraFields= (Boolean) dsConfig.get("dropExtraFields");

        // An absent setting means true: extra fields are dropped unless dropExtraFields is
        // explicitly false.
        return dropExtraFields == null || dropExtraFields;
    }

    /**
     * The path to the file containing the initial test data
     */
    public String getTestFileName() throws Exception {

        String testFileName;

        // dbImportFileName takes precedence over testFileName. If neither is set, "<ID>.data" is
        // used.
        testFileName = (String) dsConfig.get("dbImportFileName");
        if(testFileName == null)
        	testFileName = (String) dsConfig.get("testFileName");
        if(testFileName == null){
            testFileName = dsName + ".data";
        }

        String testFilePath = testFileName;
        // A name without "/" is looked up under the instance's test_data directory. A name with
        // "/" is resolved against webRoot. For example, "orders.data" becomes
        // ".../test_data/orders.data", and then ".xml", ".csv" and ".js" are tried in that order.
        if(testFilePath.indexOf("/") == -1){
            testFilePath = DataStructCache.getInstanceDir(getName(), "datasources", "ds") +
                "/test_data/" + testFileName;
        }else{
            testFilePath = Config.getGlobal().get("webRoot") + testFileName;
        }

        String finalPath = tryExtension(testFilePath, ".xml");
        if(finalPath == null){
           finalPath = tryExtension(testFilePath, ".csv");
        }
        if(finalPath == null){
           finalPath = tryExtension(testFilePath, ".js");
        }

        if (finalPath == null)
        	log.info("No test data file for datasource '" + getName() + ".  " +
        			"Tried " + testFilePath + " with extensions .xml, .csv and .js");

        return finalPath;
    }

    private String tryExtension(String baseName, String extension) throws Exception {

        String fullName;
        // An extension that is already present is not appended a second time, so "x.xml" is not
        // tried as "x.xml.xml".
        if(baseName.endsWith(extension)){
            fullName = baseName;
        }else{
            fullName = baseName + extension;
        }

        log.debug("Look for test file at path " + fullName);
        ISCFile iscFile = new ISCFile(fullName);
        if(iscFile.exists()){
            // A canonical path is returned so callers get a stable absolute name. Null means the
            // file does not exist.
            return iscFile.getCanonicalPath();
        }

        return null;
    }

    /**
     * Get the list of field names for this DataSource, or null if there are none specified.
     *
     * @return the list
     */
    public List getFieldNames(){
    	return fieldList;
    }

    /**
     * Get the list of Field objects for this DataSource, or null if there are none specified.
     *
     * @return the list
     */
    public List getFields(){

    	List fieldNames = getFieldNames();
    	if(fieldNames == null){
    		return null;
        }

    	List fields = new ArrayList();
    	// Entries may be null where getField() has no definition, as in this base class.
    	for(Iterator i = fieldNames.iterator(); i.hasNext();)
    		fields.add(getField((String) i.next()));

    	return fields;
    }

    public List getPrimaryKeys(){
    	return new ArrayList();
    }

    public String getPrimaryKey(){
        List pks = getPrimaryKeys();
        // Only the first primary key is returned. Composite keys are reduced to their first
        // column.
        if (pks == null || pks.isEmpty() || pks.get(0) == null) return null;
        return pks.get(0).toString();
    }

    public Map getConfig(){
        return dsConfig;
    }

    /**
     * get the version of this datasource.
     */
    public int getVersion() {
        // This throws if dataSourceVersion is missing or not an integer.
        return (new Integer(dsConfig.get("dataSourceVersion").toString()).intValue());
    }

    /**
     * Retrieve the DataSource type, for a given Map that contains a DataSource
     * configuration.
     * 
     * @param dsConfig
     * @return the type specified in the DataSource configuration
     */
    public static String getType(Map dsConfig) {
        // Precedence, highest first: serverType, type, dataSourceType, a non-"DataSource"
        // constructor, serviceNamespace (meaning "webService"), dataFormat, and recordXPath
        // (meaning "xml").
        Object type = dsConfig.get("serverType");
        if(type == null)
             type = dsConfig.get("type");
        if(type == null)
             type = dsConfig.get("dataSourceType");
        // a non-default constructor without an explicit type is used as the type
        if (type == null && dsConfig.get("constructor") != null &&
            !"DataSource".equals(dsConfig.get("constructor"))) {
            type = dsConfig.get("constructor");
        }
        // serviceNamespace without a type implies a web service DataSource
        if(type == null && dsConfig.get("serviceNamespace") != null)
            type = "webService";
        if(type == null)
            type = dsConfig.get("dataFormat");
        // XML DataSource type can be declared just with the "recordXPath" attribute
        if (type == null && dsConfig.get("recordXPath") != null)
            type = "xml";
        return (String) type;
    }

    public String getType() {
        return getType(dsConfig);
    }

    /**
     * Return true if this DataSource inherits from another DataSource whose name
     * matches the passed DS name.  Always false here.
     *
     * @param dsName
     */
    public boolean inheritsFrom(String dsName) {
        return false;
    }

    /**
     * Returns the RAW Map object of fields - see also getFieldNames() and getField().
     *
     * @return raw Map object of fields, or null for none
     */
    
    public Map getRawFields() {
    	return (Map) dsConfig.get("fields");
    }


    /**
     * Do a deep clone of our config.
     */
    public void _cloneConfig() throws Exception {

        dsConfig = (Map) DataTools.deepClone(dsConfig);
    }

    public DSField getField(String fieldName){
        return null;
    }

    /**
     * Return the title of the given field.
     *
     * @param fieldName the field to get the title for
     * @return the field's title, or null if there is no such field
     */
    public String getFieldTitle(String fieldName) {
    	DSField field = getField(fieldName);
    	if (field == null) return null;
    	return field.getTitle();
    }

    /**
     * Returns the Map of valueMaps for all listed fields that have a
     * valueMap specified.
     *
     * @return map of field names to associated valueMaps
     */
    public Map getValueMaps() {

        return getValueMaps(getFieldNames());
    }

    /**
     * Returns a Map of field names to the field's valueMaps for all given fields
     * that have a valueMap attribute specified.
     *
     * @param fieldNames list of field names
     * @return map of field names to associated valueMaps
     */
    public Map getValueMaps(List fieldNames) {

        Map valueMaps = new HashMap();
        if (fieldNames == null || fieldNames.size() == 0) return valueMaps;

        for (Iterator e = fieldNames.iterator(); e.hasNext();) {

            String fieldName = (String) e.next();
            // DSField is used as a Map here, so valueMap is read directly from the field
            // definition. Non-Map valueMaps are skipped.
            Map field = getField(fieldName);
            if (field == null) continue;
            Object valueMap = field.get("valueMap");
            if (valueMap != null && (valueMap instanceof Map))
                valueMaps.put(fieldName, valueMap);
        }

        return valueMaps;
    }

    /**
     * @return the configured recordXPath, or null if none is set.
     */
    public String getRecordXPath() {
        return (String) dsConfig.get("recordXPath");
    }

    /**
     * Detect whether the passed Map looks like complex criteria.
     */
    public boolean isAdvancedCriteria(Map criteria){

        if(criteria == null){
            return false;
        }

        String constructor = (String) criteria.get("_constructor");
        if("AdvancedCriteria".equals(constructor)){
            return true;
        }

        String fieldName = (String) criteria.get("fieldName");
        String operator = (String) criteria.get("operator");

        // The fieldName/operator shape is treated as advanced only when this DataSource has no
        // real fields named "fieldName" or "operator". Otherwise a plain criteria map on such
        // fields would be misread. The named field must also exist here.
        if(getField("fieldName") == null && getField("operator") == null &&
           getField(fieldName) != null && operator != null){
            return true;
        }

        return false;
    }

    public Map normalizeAdvancedCriteria(Map criteria) throws Exception {
        return normalizeAdvancedCriteria(criteria, false);
    }

    /**
     * Expands criteria whose value is a List into an "or" (or, for negated operators,
     * an "and") of one criterion per value, recursing into nested criteria.
     * @param criteria in AdvancedCriteria format
     * @return the normalized criteria
     */
    public Map normalizeAdvancedCriteria(Map criteria, boolean subLevel)
        throws Exception
    {
        // These operators can take a List value, which is expanded into one criterion per element.
        String[] canNormalizeArray = {
            "equals", "iEquals", "notEqual", "iNotEqual",
            "startsWith", "iStartsWith", "notStartsWith", "iNotStartsWith",
            "endsWith", "iEndsWith", "notEndsWith", "iNotEndsWith",
            "contains", "iContains", "notContains", "iNotContains",
            "equalsField", "notEqualField", "containsField",
            "startsWithField", "endsWithField"
        };
        List canNormalize = Arrays.asList(canNormalizeArray);

        // For negated operators the expansion is joined with "and". For example, notEqual [1,2]
        // means "not 1 and not 2", whereas equals [1,2] becomes "1 or 2".
        String[] negatedArray = {
            "notEqual", "iNotEqual", "notStartsWith", "iNotStartsWith",
            "notEndsWith", "iNotEndsWith", "notContains", "iNotContains",
            "notEqualField"
        };
        List negated = Arrays.asList(negatedArray);

        // At top level, simple criteria are returned untouched. Nested levels are always
        // normalized, because they sit inside an already-advanced structure.
        if (criteria == null ||
            (!subLevel && !isAdvancedCriteria(criteria)))
        {
            return criteria;
        }

        Map norm = new HashMap();
        if (!subLevel) {
            // Only the top level gets _constructor. Nested criteria are plain maps.
            norm.put("_constructor", "AdvancedCriteria");
        }

        // A criterion that has sub-criteria is rebuilt recursively, keeping its operator. Any
        // other keys on that node are not copied.
        if (criteria.containsKey("criteria")) {
            norm.put("operator", criteria.get("operator"));
            List normSubCrit = new ArrayList();
            if (!(criteria.get("criteria") instanceof List)) {
                throw new Exception("Invalid AdvancedCriteria structure - expected a List");
            }
            List subCriteria = (List) criteria.get("criteria");
            for (Iterator i = subCriteria.iterator(); i.hasNext();) {
                Object subObj = i.next();
                if (!(subObj instanceof Map)) {
                    throw new Exception("Invalid AdvancedCriteria structure - expected a Map");
                }
                Map subCriterion = (Map) subObj;
                Map normSubCriterion = normalizeAdvancedCriteria(subCriterion, true);
                normSubCrit.add(normSubCriterion);
            }
            norm.put("criteria", normSubCrit);

        } else if (canNormalize.contains(criteria.get("operator"))) {
            String operator = (String) criteria.get("operator");
            // Example: {fieldName:"a", operator:"equals", value:[1,2]} becomes {operator:"or",
            // criteria:[{a equals 1},{a equals 2}]}. An empty list yields an empty criteria list.
            if (criteria.get("value") instanceof List) {
                List value = (List) criteria.get("value");
                norm.put("operator", negated.contains(operator) ? "and" : "or");
                List normSubCrit = new ArrayList();
                for (Iterator i = value.iterator(); i.hasNext();) {
                    Map normSubCriterion = new HashMap();
                    normSubCriterion.put("fieldName", criteria.get("fieldName"));
                    normSubCriterion.put("operator", operator);
                    normSubCriterion.put("value", i.next());
                    normSubCrit.add(normSubCriterion);
                }
                norm.put("criteria", normSubCrit);
            } else {
                // A single value, or an operator that is not listed, is returned as the same
                // object, not a copy.
                norm = criteria;
            }

        } else {
            norm = criteria;
        }

        return norm;
    }

    /**
     * Given advanced criteria, extract a list of all field names
     * referenced by the criteria.
     *
     * @param advCriteria valid AdvancedCriteria
     * @return list of field names in this criteria
     * @see com.belvenix.criteria.Evaluator#parseAdvancedCriteria(Map)
     */
    public List extractFieldNamesFromAdvancedCriteria(Map advCriteria) {
        List fieldNames = new ArrayList();
        List criteria = (List)advCriteria.get("criteria");
        // A bare single criterion with no "criteria" key is wrapped so the recursive walk can
        // treat it as a one-element list.
        if (criteria == null) {
            criteria = new ArrayList();
            criteria.add(advCriteria);
        }
        extractFieldNamesRecursively(criteria, fieldNames);
        return fieldNames;
    }

    public List extractFieldNamesRecursively(List criteria, List fieldNames) {
        for (Iterator i = criteria.iterator(); i.hasNext();) {
            Map criterion = (Map)i.next();
            if (criterion.containsKey("criteria")) {
                extractFieldNamesRecursively(
                    (List)criterion.get("criteria"), fieldNames
                );
            } else if (criterion.containsKey("fieldName")) {
                String fieldName = (String)criterion.get("fieldName");
                // Names are kept in first-seen order without duplicates.
                if (!fieldNames.contains(fieldName))
                    fieldNames.add(fieldName);
            }
        }
        return fieldNames;
    }

    /**
     * Given advanced criteria, extract a map of all field values
     * referenced by the criteria where the field names as keys.
     * In the case of multiple values for a single field name,
     * the first occurrence of a field name has precedence.
     *
     * @param advCriteria valid AdvancedCriteria
     * @return map field names and values in this criteria
     * @see com.belvenix.criteria.Evaluator#parseAdvancedCriteria(Map)
     */
    public Map extractValuesFromAdvancedCriteria(Map advCriteria) {
        Map values = new HashMap();
        List criteria = (List)advCriteria.get("criteria");
        if (criteria == null) {
            criteria = new ArrayList();
            criteria.add(advCriteria);
        }
        extractValuesRecursively(criteria, values);
        return values;
    }

    public Map extractValuesRecursively(List criteria, Map values) {
        for (Iterator i = criteria.iterator(); i.hasNext();) {
            Map criterion = (Map)i.next();
            if (criterion.containsKey("criteria")) {
                extractValuesRecursively(
                    (List)criterion.get("criteria"), values
                );
            } else if (criterion.containsKey("fieldName")) {
                String fieldName = (String)criterion.get("fieldName");
                Object value = criterion.get("value");
                // When a field appears more than once, the first value found depth-first is kept
                // and later ones are ignored.
                if (!values.containsKey(fieldName))
                    values.put(fieldName, value);
            }
        }
        return values;
    }

    /**
     * Find the DataSource that defines the structure of the given element.
     *
     * WARNING: This is a prototype API.
     *
     * @param element an element definition
     * @param context used to look up datasources
     * @return the DataSource defining the specified element.
     */
    public static DataSource getElementType(Element element, ValidationContext context) throws Exception {
        if (element == null) return null;
        String tagName = element.getTagName();
        String constructor = element.getAttribute("constructor");
        DataSource ds = null;
        // a constructor attribute naming a defined datasource takes precedence
        ds = context.getType(constructor);
        if (ds != null)
            return ds;
        // otherwise look for a datasource with the same name as the element
        ds = context.getType(tagName);
        return ds;
    }

    /**
     * Creates a record or list of records from the specified XML element, validating the result
     * against any DataSource schema that applies.  If no DataSource schema can be found that
     * applies, this method simply returns the value portion of the element as a simple value.
     *
     * WARNING: This is a prototype API.
     *
     * @return record or list of records
     */
    public static Object recordsFromXML(Object data) throws Exception {
        return recordsFromXML(data, new ValidationContext());
    }

    /**
     * Creates a record or list of records from the specified XML element, validating the result
     * against any DataSource schema that applies.  If no DataSource schema can be found that
     * applies, this method simply returns the value portion of the element as a simple value.
     *
     * WARNING: This is a prototype API.
     *
     * @param data element or list of elements
     * @param context used to look up datasources
     * @return record or list of records
     */
    public static Object recordsFromXML(Object data, ValidationContext context) throws Exception {
        if (data instanceof List) {
            return recordsFromXML((List)data, context);
        }
        if (!(data instanceof Element)) {
            return data;
        }
        Element element = (Element)data;
        Object result = null;
        DataSource ds = getElementType(element, context);
        try {
            if (ds == null) {
                // With no schema, xsi:nil="true" means null, and a bare leaf element becomes its
                // simple text value. Anything with attributes or children falls back to the
                // "Object" type.
                if ("true".equals(element.getAttribute("xsi:nil"))) return null;
                if (!element.hasAttributes() && XML.getElementChildren(element).isEmpty()) {
                    return XML.toSimpleValue(element);
                }
                ds = context.getType("Object");
            }
            result = ds.toRecords(element, context);
            // A parsed DataSource definition carrying loadID is replaced by the config of the
            // referenced, already-defined DataSource.
            if ("DataSource".equals(ds.getName())) {
                String loadID = (String) ((Map) result).get("loadID");
                if (loadID != null) {
                    DataSource refDS = null;
                    try {
                        refDS = DataSourceManager.getDataSource(loadID, context.getDSRequest());
                        if (refDS == null) {
                            throw new Exception("Unable load DataSource reference by loadID: " + loadID);
                        }
                        result = refDS.getConfig();
                    } finally {
                        // The referenced DataSource is freed even when the lookup or getConfig()
                        // fails.
                        DataSourceManager.freeDataSource(refDS);
                    }
                }
            }
            // Validation errors are only logged here; the converted result is still returned.
            if (context.hasErrors()) {
                Logger.validation.warning("Validation errors validating a '" + ds.getName() + "':\n" +
                    DataTools.prettyPrint(context.getErrors()));
            }
            return result;
        } finally {
            // The schema DataSource obtained from the context is freed on every exit path.
            DataSourceManager.freeDataSource(ds);
        }
    }

    /**
     * Creates a list of records from the specified XML element list, validating result against
     * their respective DataSource schemas when possible.
     *
     * WARNING: This is a prototype API.
     *
     * @param elements list of elements
     * @return record or list of records
     */
    public static Object recordsFromXML(List elements) throws Exception {
        return recordsFromXML(elements, new ValidationContext());
    }

    /**
     * Creates a list of records from the specified XML element list, validating result against
     * their respective DataSource schemas when possible.
     *
     * WARNING: This is a prototype API.
     *
     * @param elements list of elements
     * @param context used to look up datasources
     * @return record or list of records
     */
    public static Object recordsFromXML(List elements, ValidationContext context) throws Exception {
        List values = new ArrayList();
        for (Iterator e = elements.iterator(); e.hasNext();) {
            values.add(recordsFromXML(e.next(), context));
        }
        return values;
    }

    /**
     * Override for validation.
     *
     * @param data value to convert
     * @param context operation based validator/deriver context
     * @return ISC record
     */
    public Object create(Object data, ValidationContext context) throws Exception {
        return toRecords(data, context);
    }

    /**
     * Override for validation.  See {@link #toRecords(Object, ValidationContext)}.
     *
     * @param data value to convert
     * @return ISC record
     */
    public Object toRecords(Object data) throws Exception {
        return toRecords(data, new ValidationContext());
    }

    /**
     * Converts and validates data against the schema defined in this datasource.
     * Not supported by this class; subclasses override it.
     *
     * @param data value to convert
     * @param context operation based validator/deriver context
     * @return ISC record
     */
    public Object toRecords(Object data, ValidationContext context) throws Exception {
        // The base class cannot validate. Subclasses that define fields must override this, or
        // validate() and validateDSRequest() throw.
        throw new Exception("This DataSource does not support validation");
    }

    /**
     * Override for validation.
     *
     * @param data value to convert
     * @return ISC record
     */
    public Object toRecord(Object data) throws Exception {
        return toRecord(data, new ValidationContext());
    }

    /**
     * Override for validation.
     *
     * @param data value to convert
     * @param context operation based validator/deriver context
     * @return ISC record
     */
    public Object toRecord(Object data, ValidationContext context) throws Exception {
        throw new Exception("This DataSource does not support validation");
    }

    /**
     * Emits an (extremely) rough XSD schema for the given DataSource.
     * Nested records are not represented.
     */
    public void ds2Schema(DataSource ds, Writer out) throws Exception {

            out.write("<?xml version='1.0' encoding='UTF-8'?>\n");
            out.write("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>\n");
            out.write("<xs:element name='" + ds.getName() + "'>");
            out.write("<xs:complexType>");

            out.write("<xs:any processContents='lax'/>");

            List fields = ds.getFieldNames();
            for(Iterator e=fields.iterator(); e.hasNext();){

                String fieldName = (String) e.next();
                String xmlType = ds.getField(fieldName).getType();

                out.write("<xs:attribute name='" + fieldName +
                    "' type='"  + xmlType + "'/>");
            }

            out.write("<xs:anyAttribute processContents='lax'/>");
            out.write("</xs:complexType>");
            out.write("</xs:element>");

            out.write("</xs:schema>");
    }
    public static boolean isModificationOperation(String operationType) {

        return (isAdd(operationType) ||
                isRemove(operationType) ||
                isUpdate(operationType) ||
                "replace".equals(operationType));
    }

    /**
     * A non-standard operation counts as a modification when its binding declares sqlType
     * "update".
     */
    public boolean isModificationOperation(String opType, String opId) {

        if (isModificationOperation(opType))
            return true;

        Map opBinding = getOperationBinding(opType, opId);
        if (opBinding != null && "update".equals(opBinding.get("sqlType")))
        	return true;

        return false;
    }

    /**
     * Determine if the given request is a modification, also taking into account
     * operation bindings declaring sqlType "update".
     */
    public boolean isModificationRequest(DSRequest req){

    	return isModificationOperation(req.getOperationType(), req.getOperationId());
    }

    public static boolean isFetch(String opType) {
    	return OP_FETCH.equals(opType) || "select".equals(opType) || "filter".equals(opType);
    }
    public static boolean isAdd(String opType) {
    	return OP_ADD.equals(opType) || "insert".equals(opType);
    }

    public static boolean isRemove(String opType) {
    	return OP_REMOVE.equals(opType) || "delete".equals(opType);
    }

    public static boolean isUpdate(String opType) {
		return OP_UPDATE.equals(opType);
    }

    public static boolean isDownload(String opType) {
    	return ("downloadFile".equals(opType) || "viewFile".equals(opType));
    }

    public static boolean isCustom(String opType) {
    	return OP_CUSTOM.equals(opType);
    }

    public static boolean isCrud(String opType) {
    	return isAdd(opType) || isFetch(opType) || isUpdate(opType) || isRemove(opType);
    }

    public DSResponse execute(DSRequest req) throws Exception{

        // register so our resources are freed when the request completes
        req.registerFreeResourcesHandler(this);

        String operationType = req.getOperationType();
        // Custom operations skip validation entirely. All other types go through
        // validateDSRequest, which itself runs at most once per request.
        if (!isCustom(operationType)) {
            //take the response from validation
            DSResponse validationFailure = validateDSRequest(req);
            if (validationFailure != null) {
                return validationFailure;
            }
        }

        // The request is marked started only after validation passes, so a validation failure
        // returns with the request not started.
        req.setRequestStarted(true);

        if(isFetch(operationType)){

            return executeFetch(req);
        }

        if(isAdd(operationType)){

            return executeAdd(req);
        }

        if(isRemove(operationType)){

            return executeRemove(req);
        }

        if(isUpdate(operationType)){

            return executeUpdate(req);
        }

        // "replace" and "loadSchema" have no helper predicate, so they are compared literally. An
        // operationType that is null, and not custom, fails here with an exception.
        if(operationType.equals("replace")){

            return executeReplace(req);
        }

        if(operationType.equals("loadSchema")){

            return executeLoadDS(req);
        }

        if(isDownload(operationType)){

            return executeDownload(req);
        }

        //if we have made it this far for a "validate" DSRequest, we can simply report
        //validation success.
        if (operationType.equals("validate")) {
            DSResponse dsResponse = new DSResponse(this);
            dsResponse.setSuccess();
            return dsResponse;
        }

        // Any other operation type, including unknown names, is treated as custom.
        return executeCustom(req);
    }

    public Object setProperties(Map properties, Object target){
        return setProperties(properties, target, null);
    }

    /**
     * Sets the given properties on the target object, clearing any cached context.
     */
    public Object setProperties(Map properties, Object target, DSRequest dsRequest){
        return setProperties(properties, target, dsRequest, true);
    }
    public Object setProperties(Map properties, Object target, DSRequest dsRequest, boolean clearContext){

        // only use JXPath if necessary
        JXPathContext context = null;
        // placeholder Map for using normal property set lookup
        Map tryAsBean = null;
        Map adaptedProperties = new HashMap();
        for (Iterator i = properties.keySet().iterator(); i.hasNext();) {
            String fieldName = (String) i.next();
            // fields not defined in this datasource are skipped silently
            DSField field = getField(fieldName);
            if (field == null)
                continue;
            Object value = properties.get(fieldName);

            // Relation fields are set through setRelationFieldValue and never through XPath or
            // plain bean setters. Failures are logged and the field is skipped.
            if (handlesRelations() && relationFields != null) {
                RelationFieldInfo relationFieldInfo = relationFields.get(fieldName);
                if (relationFieldInfo != null) {
                    try {
                        // Collections and Maps are adapted to the setter's declared element types
                        // first, so that, for example, a List of Maps can become a List of beans.
                        if (value instanceof Collection || value instanceof Map) {
                            try {
                                PropertyDescriptor pd = null;
                                try {
                                    pd = new PropertyDescriptor(fieldName, target.getClass());
                                } catch (IntrospectionException ex) { }
                                if (pd != null) {
                                    value = adaptValue(pd, field, value, dsRequest);
                                }
                            } catch (Exception ex) {
                                log.warn("Exception trying to adapt collection/map: " + fieldName + " for datasource: " + getName() + ".  Actual error: " + ex.toString());
                            }
                        }
                        setRelationFieldValue(relationFieldInfo, target, value);
                    } catch (Exception ex) {
                        log.warn("Couldn't set property '" + fieldName + "' for datasource '" + getName() + "'. Actual error: " + ex.toString());
                    }
                    continue;
                }
            }

            String valueXPath = field.getValueWriteXPath();
            valueXPath = valueXPath != null ? valueXPath : field.getValueXPath();
            // if there is no valueXPath, use a regular bean property set
            if (valueXPath == null) {
                // Plain fields are collected and set in one batch after the loop via
                // DataTools.setProperties.
                if (tryAsBean == null) {
                    tryAsBean = new HashMap();
                }
                // collection/map values must be adapted to avoid issues with generics
                if (value instanceof Collection || value instanceof Map) {
                    try {
                        PropertyDescriptor pd = null;
                        try {
                            pd = new PropertyDescriptor(fieldName, target.getClass());
                        } catch (IntrospectionException ex) { }
                        if (pd != null) {
                            value = adaptValue(pd, field, value, dsRequest);
                            adaptedProperties.put(fieldName, value);
                        }
                    } catch (Exception ex) {
                        log.warn("Exception trying to adapt collection/map: " + fieldName + " for datasource: " + getName() + ".  Actual error: " + ex.toString());
                    }
                }
                tryAsBean.put(fieldName, value);
            // use XPath if we have one
            } else {
                if (context == null) {
                    context = JXPathContext.newContext(target);
                    context.setFactory(JXPathContextObjectFactory.getInstance());
                }
                // make sure path exists for set (creates elements as necessary)
                if (valueXPath.contains("/")) {
                    try {
                        context.createPath(valueXPath.substring(0, valueXPath.lastIndexOf("/")));
                    } catch (Exception ex) {
                        log.warn("Exception trying to create path for valueXPath: " + valueXPath + " for datasource: " + getName() + ".  Actual error: " + ex.toString());
                    }
                }
                // collection/map values must be adapted to avoid issues with generics
                Object adaptedValue = value;
                try {
                    Pointer p = context.getPointer(valueXPath);
                    // Adaptation is possible only when the path resolves to a bean property,
                    // because only then is the setter's type known.
                    if (p instanceof BeanPropertyPointer) {
                        BeanPropertyPointer bpp = (BeanPropertyPointer)p;
                        Object bean = bpp.getBean();
                        PropertyDescriptor pd = new PropertyDescriptor(bpp.getPropertyName(), bean.getClass());
                        if (pd != null) {
                            adaptedValue = adaptValue(pd, field, value, dsRequest);
                        }
                    }
                } catch (Exception ex) {
                    log.warn("Exception trying to adapt value for valueXPath: " + valueXPath + " for datasource: " + getName() + ".  Actual error: " + ex.toString());
                }
                try {
                    context.setValue(valueXPath, adaptedValue);
                } catch (Exception ex) {
                    log.info("Couldn't set value at valueXPath: " + valueXPath + " for datasource: " + getName() + " - ignoring.  Actual error: " + ex.toString());
                }
            }
        }
        // Adapted values are also written back into the caller's properties map, so the caller
        // sees the converted objects afterwards.
        for (Iterator i = adaptedProperties.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            properties.put(key, adaptedProperties.get(key));
            tryAsBean.put(key, adaptedProperties.get(key));
        }
        if (tryAsBean != null) {
            try {
                DataTools.setProperties(tryAsBean, target, this, null, clearContext);
            } catch (Exception ex) {
                log.warn("Exception trying to set properties for datasource: " + getName() + " from: " + tryAsBean + " to: " + target + ". Actual error: " + ex.toString());
                ex.printStackTrace();             
            }
        }

        return target;
    }

    private Object adaptValue(PropertyDescriptor pd, DSField field, Object value, DSRequest dsRequest) throws Exception {
        Method method;
        Class[] argTypes;
        List genericInfo;
        VersionSafeChecker.GenericParameterNode targetGenericInfo;
        ReflectionArgument reflectionArg;

        Class javaClass = null;
        Class javaCollectionClass = null;
        Class javaKeyClass = null;

        /*
         * Resolving the override class names may fail; we log and
         * continue with whatever classes could be resolved.
         */
        try {
            // The lookup is cached per field, so a failure to resolve javaClass is logged and then
            // treated as "no override".
            javaClass = this._getPropertyJavaClass(field.getName(), field, value);

            String typeName = field.getProperty("javaCollectionClass");
            if (typeName != null) {
                javaCollectionClass = Class.forName(typeName);
            }
            typeName = field.getProperty("javaKeyClass");
            if (typeName != null) {
                javaKeyClass = Class.forName(typeName);
            }

        } catch (Exception e) {
            log.warn(e.getClass().getName() + " " +
                     e.getMessage() + " encountered " +
                     "whilst trying to derive Java classes from override class names " +
                     "for DataSource '" + this.getName() +
                     "', field name '" + field.getName() + "'");
        }

        method = pd.getWriteMethod();
        argTypes = method.getParameterTypes();
        genericInfo = VersionSafeChecker.getGenericParameterTypes(method);
        targetGenericInfo = null;
        if (genericInfo != null && genericInfo.size() > 0) {
            targetGenericInfo = (VersionSafeChecker.GenericParameterNode)genericInfo.get(0);
        }
        // descend past the outer type when it matches the parameter type
        if (targetGenericInfo != null &&
            targetGenericInfo.getClassByIndex(0) == argTypes[0])
        {
            targetGenericInfo = targetGenericInfo.getChildNode();
        }
        reflectionArg = new ReflectionArgument(
            value.getClass(), value, true, true
        );
        if (argTypes.length > 0) {
            String fieldType = field.getType();
            DataSource subDataSource;
            if (fieldType == null) {
                subDataSource = null;
            } else {
                // The field's type names a sub-DataSource for nested records. If there is none,
                // values are adapted by Java type alone.
                subDataSource = DataSourceManager.get(fieldType, dsRequest);
            }
            // try to cast the property value
            value = Reflection.adaptValue(
                argTypes[0], targetGenericInfo, reflectionArg, null,
                subDataSource, javaClass, javaCollectionClass,
                javaKeyClass, dsRequest
            );
        }
        return value;
    }

    public List getListProperties(List list) {
    	return getListProperties(list, true, true);
    }

    public List getListProperties(List list, boolean dropExtraFields, boolean dropIgnoredFields) {
    	List rtn = new ArrayList();
    	// One ValidationContext is shared across the whole list, so DataSource lookups are shared
    	// between items.
    	ValidationContext vc = new ValidationContext();

    	for (Iterator i = list.iterator(); i.hasNext();)
    		rtn.add(getProperties(i.next(), dropExtraFields, dropIgnoredFields, vc));

    	return rtn;
    }

    /**
     * Gets the properties of obj, dropping extra and ignored fields.
     */
    public Map getProperties(Object obj){
    	return getProperties(obj, true, true);
    }

    public Map getProperties(Object obj, boolean dropExtraFields, boolean dropIgnoredFields){
    	return getProperties(obj, null, dropExtraFields, dropIgnoredFields);
    }

    public Map getProperties(Object obj, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext){
    	return getProperties(obj, null, dropExtraFields, dropIgnoredFields, validationContext);
    }

    public Map getProperties(Object obj, Collection propsToKeep) {
    	return getProperties(obj, propsToKeep, false, false);
    }

    public Map getProperties(Object obj, Collection propsToKeep, ValidationContext validationContext) {
    	return getProperties(obj, propsToKeep, false, false, validationContext);
    }

    public Map getProperties(Object obj, Collection propsToKeep, boolean dropExtraFields, boolean dropIgnoredFields) {
    	return getProperties(obj, propsToKeep, dropExtraFields, dropIgnoredFields, null);
    }

    public Map getProperties(Object obj, Collection propsToKeep, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext) {
        return getProperties(obj, propsToKeep, dropExtraFields, dropIgnoredFields, validationContext, null);
    }

    public Map getProperties(Object obj, Collection propsToKeep, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext, List recursedList) {
        return getProperties(obj, propsToKeep, dropExtraFields, dropIgnoredFields, validationContext, recursedList, null);
    }

    /**
     * Generate a Map containing key-value pairs corresponding to fields defined in this DataSource, from the
     * passed-in object of unknown runtime type (which may well be a Map, but is not necessarily).  The passed-in
     * object supplies values either due to an exact match in keys, or a match that can be made via XPath, depending
     * on how this DataSource defines fields.
     *
     * @param obj the container data
     * @param propsToKeep optional list of property names that will only be fetched and set
     * @param dropExtraFields determines whether to include or drop fields not defined in the DS
     * @param dropIgnoredFields determines whether to include or drop fields marked with "ignore" attribute
     * @param validationContext used by sub-ds serializer
     * @param recursedList used to determine if we're recursing re a given object
     * @param propsToDrop optional list of property names that will be skipped - this
     * is especially useful when retrieving properties in cases where we may recurse forever
     * @return Map of key-value pairs
     */
    public Map getProperties(Object obj, Collection propsToKeep, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext, List recursedList, Collection propsToDrop) {

        if(obj == null){

            return null;
        }

        // copy the list so that entries added here are not seen by sibling branches
        if(recursedList == null)
        {
            recursedList = new ArrayList();
        }
        else
        {
            recursedList = new ArrayList(recursedList);
        }

        // Identity rather than equals() is used, so two equal but distinct objects are not
        // mistaken for a loop.
        if(DataTools.containsByReference(recursedList, obj)){

            log.warn(obj.getClass().getName() + " contains a (potentially indirect) looping" +
                " reference to itself.  Returning null for recursed value.");
            return null;
        }

        recursedList.add(obj);

        // only use JXPath if necessary
        JXPathContext context = null;
        // placeholder List for using normal property get lookup
        List tryAsBean = null;

        // track ignored fields and fields picked up via relations or xpath, so that
        // the bean scan below does not pick them up again
        Map ignoredFields = new HashMap();
        List hadRelation = null;
        List hadXPath = null;
        LinkedMap result = new LinkedMap();
        List fieldNames = getFieldNames();
        for(Iterator i = fieldNames.iterator(); i.hasNext();){
            String fieldName = (String) i.next();
            if (propsToKeep != null && !propsToKeep.contains(fieldName)) {
                continue; // skip this field for filter
            }
            // explicitly drop any field names in propsToDrop
            // important to not recurse forever
            if (propsToDrop != null && propsToDrop.contains(fieldName)) {
                continue;
            }
            DSField field = getField(fieldName);
            // Ignored fields are recorded so that, when obj is a Map, the later copy of all its
            // keys excludes them.
            if(dropIgnoredFields && DataTools.getBoolean(field, "ignore")){
                ignoredFields.put(fieldName, "ignore");
                continue;
            }
            // skip fields of unknown type unless they are explicitly declared in the config
            if (dropExtraFields && DataTools.getBoolean(field, "unknownType")) {
                Map fields = (Map) dsConfig.get("fields");
                if (!fields.containsKey(fieldName)) continue;
            }
            if (handlesRelations() && relationFields != null) {
                RelationFieldInfo relationFieldInfo =
                    relationFields.get(fieldName);
                if (relationFieldInfo != null) {
                    try {
                        result.put(
                            fieldName,
                            getRelationFieldValue(
                                relationFieldInfo, obj, recursedList
                            )
                        );
                        // set marker so we don't override this later
                        if (hadRelation == null) {
                            hadRelation = new ArrayList();
                        }
                        hadRelation.add(fieldName);
                        continue;
                    } catch (Exception ex) {
                        log.warn("Couldn't get value for property '" + fieldName + "' for datasource '" + getName() + "' - ignoring. Actual error: " + ex.toString());
                        continue;
                    }
                }
            }
            String valueXPath = field.getValueXPath();
            if(valueXPath == null){

                if(tryAsBean == null){
                    tryAsBean = new ArrayList();
                }
                tryAsBean.add(fieldName);

            }else{
                if (hadXPath == null) {
                    hadXPath = new ArrayList();
                }
                hadXPath.add(fieldName);
                if(context == null){
                    context = JXPathContext.newContext(obj);
                }

                try{
                    Object value = null;
                    // Multiple fields collect every XPath match into a List. No match gives null,
                    // not an empty list.
                    if (field.isMultiple()) {
                        List valueList = null;
                        Iterator valueIterator = context.iterate(valueXPath);
                        while (valueIterator.hasNext()) {
                            if (valueList == null)
                                valueList = new ArrayList();
                            valueList.add(valueIterator.next());
                        }
                        value = valueList;
                    } else {
                        value = context.getValue(valueXPath);
                    }
                    DataSource subDS = null;
                    if (validationContext != null) {
                        subDS = validationContext.getType(field.getType());
                    } else {
                        subDS = DataSourceManager.get(field.getType(), null);
                    }
                    // A field whose type names a DataSource gets its value converted recursively
                    // into records.
                    if (subDS != null) {
                        value = getSubValue(subDS, field, value, dropExtraFields, dropIgnoredFields, validationContext, recursedList);
                    }
                    result.put(fieldName, value);
                }catch(Exception e){
                    log.info("Couldn't get value at valueXPath: " + valueXPath + " for datasource: " + getName() + " - ignoring.  Actual error: " + e.toString());
                }
            }
        }
        // if only fields are allowed, skip bean gets
        if (!dropExtraFields || tryAsBean != null || propsToKeep != null) {
            Map beanValues = null;
            // Maps prevent us from getting at their properties via a scan
            if (obj instanceof Map && !(obj instanceof ISCMapBean)) {
                beanValues = new HashMap();
            } else try {
                if (propsToKeep != null) {
                    // Fields already resolved by XPath or relation are removed from the scan so
                    // their values are not fetched twice. The copies leave the caller's collection
                    // unchanged.
                    if (hadXPath != null) {
                        // copy the list since we change it
                        propsToKeep = new ArrayList(propsToKeep);
                        //we already fetched these via xpath
                        propsToKeep.removeAll(hadXPath);
                    }
                    if (hadRelation != null) {
                        // copy the list since we change it
                        propsToKeep = new ArrayList(propsToKeep);
                        //already fetched these via the relation
                        propsToKeep.removeAll(hadRelation);
                    }

                    log.info("getting properties for object: " + obj.toString() + " with specified properties to keep: " + propsToKeep);

                    beanValues = DataTools.getProperties(obj, propsToKeep);
                } else {
                    //remember, this list tells us what to include in the scan
                    if (hadXPath != null && tryAsBean != null)
                    {
                        tryAsBean.removeAll(hadXPath);
                    }
                    if (hadRelation != null && tryAsBean != null) {
                        // we already fetched these with the relation
                        tryAsBean.removeAll(hadRelation);
                    }
                    if(dropExtraFields){
                        beanValues = DataTools.getProperties(obj, tryAsBean);
                    } else if (hadRelation != null) {
                        // if we have relations and want "all" values
                        // then we have to calculate "all" differently
                        Set properties = DataTools.getPropertyDescriptors(obj).keySet();
                        properties.removeAll(hadRelation);
                        beanValues = DataTools.getProperties(obj, properties);
                    } else {
                        beanValues = DataTools.getProperties(obj, null);
                    }
                }
            } catch(Exception e){
                log.info("Couldn't get values: " + tryAsBean + " for datasource: " + getName() + " - ignoring.  Actual error: " + e.toString());
                beanValues = new HashMap();
            }

            // convert values of fields that have a sub-DataSource

            for (Iterator i = beanValues.keySet().iterator(); i.hasNext(); ) {

                Object keyOrField = i.next();
                String key = keyOrField.toString();
                // explicitly drop any keys in propsToDrop
                // important to not recurse forever
                if (propsToDrop != null && propsToDrop.contains(key)) {
                    i.remove();
                    continue;
                }
                DSField field = getField(key.toString());
                if (field == null)
                    continue;

                // Values that serialize themselves as JSON are left as they are and not converted
                // through a sub-DataSource.
                if (!(beanValues.get(key) instanceof IToJSON)) {

                    // See if there's a sub-DS for it.
                    try {
                        DataSource subDS;
                        if (validationContext != null) {
                            subDS = validationContext.getType(field.getType());
                        } else {
                            subDS = DataSource.forName(field.getType(), null);
                        }
                        if (subDS != null) {
                            Object value = getSubValue(subDS, field, beanValues.get(key), dropExtraFields, dropIgnoredFields, validationContext, recursedList);
                            beanValues.put(key, value);
                        }
                    } catch (Exception ex) {
                        log.warn("Error looking for sub-DataSource " + field.getType() + " in datasource: " + getName(), ex);
                    }
                }
            }

            // if obj is a Map, assume that its keys correspond to its properties
            if (obj instanceof Map) {
                Iterator i = null;
                if (propsToKeep != null) {
                    i = propsToKeep.iterator();
                } else if (dropExtraFields) {
                    i = tryAsBean.iterator();
                } else {
                    i = DataTools.mapDisjunction((Map)obj, ignoredFields).keySet().iterator();
                }
                while (i.hasNext()) {
                    Object key = i.next();
                    // explicitly drop any keys in propsToDrop
                    // important to not recurse forever
                    if (propsToDrop != null && propsToDrop.contains(key)) continue;
                    // A property found by the bean scan takes priority over a same-named map
                    // entry. Null map values are not added.
                    if (beanValues.get(key) == null) {
                        Object value = ((Map)obj).get(key);
                        DSField field = getField(key.toString());
                        if (field != null && !(value instanceof IToJSON)) {

                        	// See if there's a sub-DS for it.
                            try {
                                DataSource subDS;
                                if (validationContext != null) {
                                    subDS = validationContext.getType(field.getType());
                                } else {
                                    subDS = DataSourceManager.get(field.getType(), null);
                                }
                                if (subDS != null) {
                                    value = getSubValue(subDS, field, value, dropExtraFields, dropIgnoredFields, validationContext, recursedList);
                                }
                            } catch (Exception ex) {
                                log.warn("Error looking for sub-DataSource " + field.getType() + " in datasource: " + getName(), ex);
                            }
                        }
                        if (value != null) beanValues.put(key, value);
                    }
                }

            } else if (config.getBoolean("supportDynamicBeans", false) &&
                       tryAsBean != null && dropExtraFields)
            {
                // for properties not found by the bean scan, try a generic get(String) method
                try {
                    Method getter = Reflection.findMethod(obj, "get");
                    if (getter != null) {
                        for (Iterator i = tryAsBean.iterator(); i.hasNext(); ) {
                            String propertyName = (String)i.next();
                            if (beanValues.get(propertyName) == null) {
                                String[] params = new String[] { propertyName };
                                Object value = getter.invoke(obj, params);
                                DSField field = getField(propertyName.toString());
                                if (field != null && !(value instanceof IToJSON)) {

                                    // See if there's a sub-DS for it.
                                    try {
                                        DataSource subDS;
                                        if (validationContext != null) {
                                            subDS = validationContext.getType(field.getType());
                                        } else {
                                            subDS = DataSource.forName(field.getType(), null);
                                        }
                                        if (subDS != null) {
                                            value = getSubValue(subDS, field, value, dropExtraFields, dropIgnoredFields, validationContext, recursedList);
                                        }
                                    } catch (Exception ex) {
                                        log.warn("Error looking for sub-DataSource " + field.getType() + " in datasource: " + getName(), ex);
                                    }
                                }
                                if (value != null) beanValues.put(propertyName, value);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // A missing get(String) method is expected and not logged.
                    if (!(ex instanceof NoSuchMethodException)) {
                        log.warn("Error trying to mine dynamic bean.  Actual error: " + ex.toString());
                    }
                }
            }

            // don't copy anything we already got via xpath
            if (hadXPath != null) {
                for (Iterator i = hadXPath.iterator(); i.hasNext(); ) {
                    Object key = i.next();
                    if(hadXPath.contains(key)) beanValues.remove(key);
                }
            }


            // Existing entries from relations and XPath win, and bean values only fill gaps.
            DataTools.putAllNotPresent(result, beanValues);

        }


        // Convert plain Dates back to ISCDate or ISCTime according to the field's base type

        for(Iterator i = fieldNames.iterator(); i.hasNext();){
            String fieldName = (String) i.next();
            Object value = result.get(fieldName);
            // Plain Dates are converted to ISCDate or ISCTime according to the field's base type,
            // so a logical date or time is distinguished from a datetime.
            if (value != null && value instanceof Date && !(value instanceof ISCDate) && !(value instanceof ISCTime)) {
                DSField field = getField(fieldName);
                String fieldType = null;
                try {
                    // On a DataSource that is not a BasicDataSource this cast fails, and the field
                    // keeps its plain Date.
                    fieldType = ((BasicDataSource)this).getSimpleBaseType(field.getType());
                } catch (Exception ex) {
                    log.warn("Unable to look up simpleBaseType for field: " + fieldName);
                    continue;
                }
                // Datetime-like types also have base type "date" but must stay full timestamps, so
                // they are excluded.
                if ("date".equals(fieldType) && !("datetime".equals(field.getType()) || "dateTime".equals(field.getType()) || "modifierTimestamp".equals(field.getType()) )) {
                    value = new ISCDate(((Date) value).getTime());
                    result.put(fieldName, value);
                } else if ("time".equals(fieldType)) {
                    value = new ISCTime(((Date) value).getTime());
                    result.put(fieldName, value);
                }

            }
        }

        return result;
    }

    private Object getSubValue(DataSource subDS, DSField field, Object value, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext, List recursedList) {

        // The sub-DataSource's own dropExtraFields setting replaces the caller's flag for nested
        // records.
        dropExtraFields = subDS.dropExtraFields();
        if (value == null) return null;
        // A JSONFilter wrapping a collection applies its bean filter to each element separately.
        if (value instanceof JSONFilter && ((JSONFilter)value).getObj() instanceof Collection) {
            // apply the filter's bean filter to each item of the wrapped collection
            JSONFilter filter = (JSONFilter)value;
            List list = new ArrayList();
            Collection valueCollection = (Collection)filter.getObj();
            for (Iterator i = valueCollection.iterator(); i.hasNext(); ) {
                Object item = i.next();
                IBeanFilter beanFilter = filter.getBeanFilter();
                Map record = subDS.getSubProperties(new JSONFilter(item, beanFilter), dropExtraFields, dropIgnoredFields, validationContext, recursedList);
                list.add(record);
            }
            return list;
        } else if ((value instanceof Collection) || field.getBoolean("multiple") == true) {
            List list = new ArrayList();
            if (value instanceof Collection) {
                Collection valueCollection = (Collection)value;
                for (Iterator i = valueCollection.iterator(); i.hasNext(); ) {
                    Map record = subDS.getSubProperties(i.next(), dropExtraFields, dropIgnoredFields, validationContext, recursedList);
                    list.add(record);
                }
            } else if (value instanceof Map) {
                Map map = new org.apache.commons.collections.map.LinkedMap();
                for (Iterator i = ((Map)value).keySet().iterator(); i.hasNext(); ) {
                    Object key = i.next();
                    Object mapValue = ((Map)value).get(key);
                    // Simple values inside a Map are kept as they are. Other values are converted
                    // into records through the sub-DataSource.
                    if (isSerializable(mapValue)) {
                        map.put(key, mapValue);
                    } else {
                        Map record = subDS.getSubProperties(mapValue, dropExtraFields, dropIgnoredFields, validationContext, recursedList);
                        map.put(key, record);
                    }
                }
                return map;
            } else {
                list.add(subDS.getSubProperties(value, dropExtraFields, dropIgnoredFields, validationContext, recursedList));
            }
            return list;
        // value was a simple object.
        } else {
            return subDS.getSubProperties(value, dropExtraFields, dropIgnoredFields, validationContext, recursedList);
        }
    }

    private Map getSubProperties(Object value, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext, List recursedList) {
        Map record = null;
        JSONFilter filter = null;
        IBeanFilter beanFilter = null;
        if (value instanceof JSONFilter) {
            filter = (JSONFilter)value;
            value = filter.getObj();
            beanFilter = filter.getBeanFilter();
        }
        try {
            if (beanFilter != null) {
                // A bean filter takes full control of the record and bypasses getProperties.
                record = beanFilter.filter(value, validationContext);
            } else {
                record = getProperties(value, null, dropExtraFields, dropIgnoredFields, validationContext, recursedList);
            }
        } catch (Exception ex) {
            log.warn("Error trying to get sub-object properties", ex);
        }
        return record;
    }

    private boolean isSerializable(Object obj) {
        return (obj instanceof String || obj instanceof Number || obj instanceof Boolean
            || obj instanceof Date || com.belvenix.base.VersionSafeChecker.isEnum(obj));
    }


    /**
     * Validate the passed data against the field definitions for this DataSource.
     *
     * @param data
     * @param reportMissingRequiredFields if true, complain about missing required fields
     * @return the first ErrorReport, or null if there were no errors
     */
    public ErrorReport validate(Map data, boolean reportMissingRequiredFields) throws Exception{

        ValidationContext context = new ValidationContext();
        // Without required-field checking, only the properties present are validated.
        context.setPropertiesOnly(!reportMissingRequiredFields);
        this.toRecords(data, context);
        Map errors;
        if((errors = context.getErrors()) == null){

            return null;

        }else{

            // Only the first error report is returned, in the order of the errors map's values.
            return (ErrorReport) errors.values().toArray()[0];
        }
    }

    public DSResponse validateDSRequest(DSRequest dsRequest) throws Exception{
        // A request is validated at most once, even if execute() is re-entered for the same
        // request.
        if (dsRequest.getBeenThroughValidation()) return null;
        dsRequest.setBeenThroughValidation(true);
        List errors;
        if((errors = validateDSRequest(this, dsRequest)) != null){
            Logger.validation.info("Validation error: "+ com.belvenix.util.DataTools.prettyPrint(errors));
            DSResponse dsResponse = new DSResponse(this);
            dsResponse.setStatus(DSResponse.STATUS_VALIDATION_ERROR);
            dsResponse.setErrors(errors);
            return dsResponse;
        }
        return null;

    }

    /**
     * Validate the passed DSRequest.
     *
     * @param ds the DataSource to validate against
     * @param dsRequest the DSRequest
     * @return List of maps of record errors, or null if there were none
     */
    public static List validateDSRequest(DataSource ds, DSRequest dsRequest) throws Exception{
        String operationType = dsRequest.getOperationType();
        // Removes and non-modifying operations are not validated. "validate" is validated even
        // though it modifies nothing.
        if (isRemove(operationType) ||
            (!isModificationOperation(operationType) && !"validate".equals(operationType)))
        {
            return null;
        }

        ValidationContext context = new ValidationContext();
        // Partial mode and updates validate only the supplied values, so missing required fields
        // are not reported for them.
        if("partial".equals(dsRequest.getValidationMode())){
            context.setPropertiesOnly(true);
        }
        context.setRPCManager(dsRequest.rpc);
        context.setRequestContext(dsRequest.getRequestContext());
        if(dsRequest.getOperationType().equals("update")){
            context.setPropertiesOnly();
        }
        context.setDSRequest(dsRequest);
        // The converted values replace the request's values, so execution sees typed data.
        dsRequest.setValidatedValues(ds.toRecords(dsRequest.getValueSets(), context));
        if(log.isDebugEnabled()){
            log.debug("post-validation valueSet: " + DataTools.prettyPrint(dsRequest.getValueSets()));
        }

        Map errors;
        if((errors = context.getErrors()) != null){
            // All errors go into a single map in a one-element list.
            errors = ErrorReport.toImpliedForm(errors);
            List errorList = new ArrayList();
            errorList.add(errors);
            return errorList;
        }

        return null;
    }

    /**
     * Hook for validating or adjusting an operation binding definition.  Returns the
     * binding unchanged by default.
     *
     * @param operationBinding the operation binding configuration
     */
    public Map validateOperationBinding(DSRequest dsRequest, Map operationBinding) throws Exception{

        return operationBinding;
    }

    public DSResponse executeFetch(DSRequest req) throws Exception{

        return notSupported(req);
    }

    public DSResponse executeRemove(DSRequest req) throws Exception{
        return notSupported(req);
    }

    public DSResponse executeAdd(DSRequest req) throws Exception{
        return notSupported(req);
    }

    public DSResponse executeUpdate(DSRequest req) throws Exception{
        return notSupported(req);
    }

    public DSResponse executeReplace(DSRequest req) throws Exception{
        return notSupported(req);
    }

    public DSResponse executeDownload(DSRequest req) throws Exception{
        return notSupported(req);
    }

    public DSResponse executeCustom(DSRequest req) throws Exception{
        return notSupported(req);
    }

	public DSResponse executeLoadDS(DSRequest req) throws Exception {

		Map result = new HashMap();
		result.put("dsName", getName());
		result.put("dsData", JSTranslater.instance().toJS(this));

		DSResponse dsResponse = new DSResponse(this);
		// avoid filtering this data based on the declared DS fields
		dsResponse.setBypassDataFilter(true);
		List list = new ArrayList();
		list.add(result);
		dsResponse.setData(list);

		return dsResponse;
	}

    /**
     * Throws for operation types this DataSource does not support.
     */
    protected DSResponse notSupported(DSRequest req) throws Exception{
        throw new Exception("Operation type '" + req.getOperationType() + "' not supported by this DataSource (" + getName() + ")");
    }

    public Object getLastRow() throws Exception{
        throw new Exception("Not supported by this DataSource (" + getName() + ")");
    }

    public Map getLastPrimaryKeys() throws Exception{
        throw new Exception("Not supported by this DataSource (" + getName() + ")");
    }

    /**
     * Clear any "last result" state on this instance ready for a new request to be processed
     */
    public void clearState() {

    }

    // Convenience methods

    /**
     * Simply performs a fetch using this DataSource with the given criteria.
     *
     * @param criteria the criteria
     * @return List of results
     * @throws Exception
     */
    public List fetch(Object criteria) throws Exception{

        DSRequest req = new DSRequest(getName(),"fetch");
        req.setCriteria(criteria);
        return req.execute().getDataList();
    }
    /**
     * Simply performs a fetch using this DataSource with the nominated key and value - typically
     * you would use this when simply fetching matches to a primary key.
     *
     * @param key the key to match with
     * @param value the value to match with the key
     * @return List of results
     * @throws Exception
     */
    public List fetch(String key, Object value) throws Exception{

        return fetch(DataTools.buildMap(key,value));
    }
    /**
     * Simply performs a filter using this DataSource with the given criteria.
     *
     * @param criteria the criteria
     * @return List of results
     * @throws Exception
     */
    public List filter(Object criteria) throws Exception{

        DSRequest req = new DSRequest(getName(),"filter");
        req.setCriteria(criteria);
        return req.execute().getDataList();
    }
    /**
     * Simply performs a filter using this DataSource with the nominated key and value.
     *
     * @param key the key to match with
     * @param value the value to match with the key
     * @return List of results
     * @throws Exception
     */
    public List filter(String key, Object value) throws Exception{

        return filter(DataTools.buildMap(key,value));
    }

    /**
     * Simply performs an add using this DataSource with the specified values.
     *
     * @param values the values
     * @return the number of rows affected
     * @throws Exception
     */
    public long add(Object values) throws Exception{

        DSRequest req = new DSRequest(getName(),"add");
        req.setValues(values);
        return req.execute().getAffectedRows();
    }

    /**
     * Simply performs a replace using this DataSource with the specified values.
     *
     * @param values the values
     * @return the number of rows affected
     * @throws Exception
     */
    public long replace(Object values) throws Exception{

        DSRequest req = new DSRequest(getName(),"replace");
        req.setValues(values);
        return req.execute().getAffectedRows();
    }

    /**
     * Simply performs an update using this DataSource with the specified criteria and values.
     *
     * @param criteria the criteria
     * @param values the values
     * @return the number of rows affected
     * @throws Exception
     */
    public long update(Object criteria, Object values) throws Exception{

        DSRequest req = new DSRequest(getName(),"update");
        req.setCriteria(criteria);
        req.setValues(values);
        return req.execute().getAffectedRows();
    }

    /**
     * Simply performs a remove using this DataSource with the specified criteria.
     *
     * @param criteria the criteria
     * @return the number of rows affected
     * @throws Exception
     */
    public long remove(Object criteria) throws Exception{

        DSRequest req = new DSRequest(getName(),"remove");
        req.setCriteria(criteria);
        return req.execute().getAffectedRows();
    }

    /**
     * Simply delegates to the add() method.
     *
     * @param values the values
     * @return the number of rows affected
     * @throws Exception
     */
    public long insert(Object values) throws Exception{

        return add(values);
    }

    /**
     * Simply delegates to the remove() method.
     *
     * @param criteria the criteria
     * @return the number of rows affected
     * @throws Exception
     */
    public long delete(Object criteria) throws Exception{

        return remove(criteria);
    }

    /**
     * Simply delegates to the fetch() method.
     * 
     * @param criteria the criteria
     * @return List of results
     * @throws Exception
     */
    public List select(Object criteria) throws Exception{

        return fetch(criteria);
    }

    /**
     * Simply delegates to the fetch() method (with key and value).
     *
     * @param key the key to match with
     * @param value the value to match with the key
     * @return List of results
     * @throws Exception
     */
    public  List select(String key, Object value) throws Exception{

        return fetch(key, value);
    }

    /**
     * Simply delegates to the fetchSingle() method.
     *
     * @param criteria the criteria
     * @return result Map
     * @throws Exception
     */
    public Map selectSingle(Object criteria) throws Exception{

        return fetchSingle(criteria);
    }

    /**
     * Simply delegates to the fetchSingle() method (with key and value).
     *
     * @param key the key to match with
     * @param value the value to match with the key
     * @return result Map
     * @throws Exception
     */
    public Map selectSingle(String key, Object value) throws Exception{

        return fetchSingle(key, value);
    }

    /**
     * Not supported by this class.
     *
     * @param criteria a criteria Map
     * @return result Map
     * @throws Exception always
     */
    public Map selectUnique(Map criteria) throws Exception{
        throw new Exception("not supported by this class");
    }

    /**
     * Simply performs a fetch using this DataSource with the nominated key and value, as
     * used by fetch(String, Object), but returns only a single result.
     * 
     * @param key the key to match with
     * @param value the value to match with the key
     * @return result Map
     * @throws Exception
     */
    public Map fetchSingle(String key, Object value) throws Exception{

        return forceSingle(fetch(key, value));
    }

    /**
     * Simply performs a fetch using this DataSource with the given criteria, as
     * used by fetch(Object), but returns only a single result.
     * 
     * @param criteria the criteria
     * @return result Map
     * @throws Exception
     */
    public Map fetchSingle(Object criteria) throws Exception{

        return forceSingle(fetch(criteria));
    }

    /**
     * Returns the key which this DataSource uses to look up its transaction object.
     *
     * @return transaction object key of this DataSource
     * @throws Exception
     */
    public String getTransactionObjectKey() throws Exception{

    	return TRANSACTION_OBJECT_KEY;
    }

    /**
     * Return the transaction object of this data source for the given request.
     *
     * @param req the DSRequest
     * @return stored object or null for none.
     */
    public Object getTransactionObject(DSRequest req) throws Exception{
        return getTransactionObject(req, getTransactionObjectKey());
    }

    /**
     * Gets the transaction object from the DSRequest's RPCManager.
     *
     * @param req
     * @param transactionObjectKey
     * @return the transaction, or null if the request has no RPCManager
     * @throws Exception
     */
    public static Object getTransactionObject(DSRequest req, String transactionObjectKey) throws Exception{

        if(req == null){
            throw new Exception("DSRequest must not be null");
        }

        if (req.rpc == null) return null;
        return req.rpc.getAttribute(transactionObjectKey);
    }

    /**
     * Finds the single hit from a list or throws an Exception.
     *
     * @param result the List to seek a single hit from
     * @return the single hit, or null if the list is empty
     * @throws Exception
     */
    protected Map forceSingle(List result) throws Exception{

        // An empty result gives null. More than one row throws.
        if (result.isEmpty()) return null;

        if(result.size() > 1){
            throw new Exception("Fetched multiple results when trying single");
        }

        return (Map) result.get(0);
    }

    public String toXML() {
        return toXML(dsConfig);
    }

    /**
     * Emit XML for a DataSource configuration.
     *
     * @param dsConfig datasource configuration map
     * @return XML
     */
    public String toXML(Map dsConfig) {
        StringBuffer buf = new StringBuffer();
        buf.append("<DataSource \n");
        List complexValueKeys = new ArrayList();
        for (Iterator i = dsConfig.keySet().iterator(); i.hasNext();) {

            Object key = i.next();
            Object value = dsConfig.get(key);
            // Lists and Maps are written as child elements after the attributes. "fields" is
            // skipped here because it is written separately.
            if (value instanceof java.util.List || value instanceof java.util.Map) {
                if ("fields".equals(key.toString())) continue;
                complexValueKeys.add(key);
            } else
                buf.append("\t" + key + "=\"" + value + "\"\n");
        }
        buf.append(">\n");
        buf.append("\n\t<fields>\n");
        Object fieldList = dsConfig.get("fields");
        StringWriter fw = new StringWriter();
        Iterator fields = null;
        if (fieldList instanceof Map) fields = ((Map)fieldList).values().iterator();
        if (fieldList instanceof List) fields = ((List)fieldList).iterator();
        if (fields != null) {
            while (fields.hasNext()) {
                fw.write("\t\t");
                try {
                    XML.recordToXML("field", (Map)fields.next(), fw, true, null);
                } catch (Exception e) {
                    log.warn("Unable to XMLSerialize field: " + e.toString());
                }
            }
        }
        buf.append(fw.toString());
        buf.append("\t</fields>\n");
        for (Iterator i = complexValueKeys.iterator(); i.hasNext();) {
            Object key = i.next();
            Object value = dsConfig.get(key);
            StringWriter sw = new StringWriter();
            try {
                if (value instanceof List) {
                    buf.append("\t<" + key.toString() + ">\n");
                    // List element names drop the key's last character. For example,
                    // "operationBindings" becomes "<operationBinding>" entries.
                    XML.recordsToXML(key.toString().substring(0, key.toString().length() - 1), (List)value, sw, true, null);
                    buf.append("\t\t" + sw.toString());
                    buf.append("\t</" + key.toString() + ">\n");
                } else if (value instanceof Map) {
                    XML.recordToXML(key.toString(), (Map)value, sw, true, null);
                    buf.append(sw.toString());
                }
            } catch (Exception ex) {
                log.warn("Unable to XMLSerialize value for key: " + key.toString());
            }
        }
        buf.append("</DataSource>\n");

        return buf.toString();
    }

    public void toJSON(Writer out, JSTranslater jsTrans) throws
        UnconvertableException, IOException {

        // work on a copy of the config so server state is not mutated
        // This is a shallow copy. Nested maps such as bindings and fields are copied again before
        // being changed.
        Map maskedConfig = new HashMap(getConfig());

        // remove server-only settings that must not be sent to the client
        maskedConfig.remove("tableName");
        maskedConfig.remove("serverObject");
        maskedConfig.remove("serverConstructor");
        maskedConfig.remove("schemaBean");
        maskedConfig.remove("beanClassName");
        maskedConfig.remove("configBean");
        maskedConfig.remove("requires");
        maskedConfig.remove("requiresAuthentication");
        maskedConfig.remove("requiresRole");
        maskedConfig.remove("creatorOverrides");

        List operationBindings;
        if ((operationBindings = (List) maskedConfig.get("operationBindings")) != null) {
            List newBindings = new ArrayList();
            maskedConfig.put("operationBindings", newBindings);
            for (int i = 0; i < operationBindings.size(); i++) {
                Map newBinding = new HashMap((Map) operationBindings.get(i));

                // strip server-side implementation details and security settings
                newBinding.remove("serverObject");
                newBinding.remove("customSQL");
                newBinding.remove("customHQL");
                newBinding.remove("selectClause");
                newBinding.remove("tableClause");
                newBinding.remove("whereClause");
                newBinding.remove("valuesClause");
                newBinding.remove("orderClause");
                newBinding.remove("groupClause");
                newBinding.remove("groupWhereClause");
                newBinding.remove("language");
                newBinding.remove("script");
                newBinding.remove("requires");
                newBinding.remove("requiresAuthentication");
                newBinding.remove("requiresRole");
                newBinding.remove("creatorOverrides");
                newBindings.add(newBinding);
            }
        }

        // expose the auto-derived DataSource as "inheritsFrom"
        if (this instanceof BasicDataSource && ((BasicDataSource)this).autoDeriveDS != null) {
            DataSource inheritsFrom = ((BasicDataSource)this).autoDeriveDS;

            maskedConfig.put("inheritsFrom", inheritsFrom);
        }

        Map fields = (Map) maskedConfig.get("fields");

        // This cast assumes a BasicDataSource when JSON is produced.
        DataSource superDS = ((BasicDataSource) this).getSuper();
        if (fields != null) {
            List fieldList = new ArrayList();
            for (Iterator i = fields.keySet().iterator(); i.hasNext();) {
                String fieldName = (String) i.next();
                Object fieldObj = fields.get(fieldName);

                boolean copied = false;
                if (!(fieldObj instanceof Map)) {
                    fieldList.add(fieldObj);
                    continue;
                }

                Map fieldMap = new HashMap((Map)fieldObj);
                if (!fieldMap.containsKey("name")) {
                    if (!copied) {
                        fieldMap = new org.apache.commons.collections.map.LinkedMap(fieldMap);
                        copied = true;
                    }
                    fieldMap.put("name", fieldName);
                }

                // drop ignored fields also
                if (DataTools.getBoolean(fieldMap, "ignore")) {
                    // an ignored field that overrides a field of the super DS is
                    // sent as hidden; other ignored fields are not sent at all
                    DSField superField = null;
                    if (superDS != null) {
                        superField = superDS.getField((String)fieldMap.get("name"));
                    }
                    if (superField == null) continue;
                    else {
                        if (!copied) {
                            fieldMap = new org.apache.commons.collections.map.LinkedMap(fieldMap);
                            copied = true;
                        }
                        fieldMap.put("hidden", true);
                    }
                }

                 // Disable editing if the field comes from a different table
                if (fieldMap.get("tableName") != null && fieldMap.get("canEdit") == null) {
                    if (!copied) {
                        fieldMap = new org.apache.commons.collections.map.LinkedMap(fieldMap);
                        copied = true;
                    }
                    fieldMap.put("canEdit", Boolean.FALSE);

                }

                try {
                    String typeName = (String)fieldMap.get("type");
                    Map typeDef =  getBuiltinType(typeName);
                    if (typeDef != null) {
						// default visibility/edit flags from the builtin type
						if (fieldMap.get("hidden") == null && typeDef.get("hidden") != null) {
							fieldMap.put("hidden", new Boolean(typeDef.get("hidden").toString()));
						}
						if (fieldMap.get("canView") == null && typeDef.get("canView") != null) {
							fieldMap.put("canView", new Boolean(typeDef.get("canView").toString()));
						}
                        if (fieldMap.get("canEdit") == null && typeDef.get("canEdit") != null) {
                            fieldMap.put("canEdit", new Boolean(typeDef.get("canEdit").toString()));
                        }
						if (fieldMap.get("canSave") == null && typeDef.get("canSave") != null) {
							fieldMap.put("canSave", new Boolean(typeDef.get("canSave").toString()));
						}
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // strip the rest of the config if canView=false
                if (!DataTools.getBoolean(fieldMap, "canView", true)) {
                    for (Iterator keys = fieldMap.keySet().iterator(); keys.hasNext();) {
                        String key = (String)keys.next();
                        if (!"name".equals(key) && !"canView".equals(key)) keys.remove();
                    }
                } else {
                    // don't send field-level security settings to the client
                    fieldMap.remove("viewRequires");
                    fieldMap.remove("viewRequiresAuthentication");
                    fieldMap.remove("viewRequiresRole");
                    fieldMap.remove("editRequires");
                    fieldMap.remove("editRequiresAuthentication");
                    fieldMap.remove("editRequiresRole");
                    fieldMap.remove("initRequires");
                    fieldMap.remove("initRequiresAuthentication");
                    fieldMap.remove("initRequiresRole");
                    fieldMap.remove("updateRequires");
                    fieldMap.remove("updateRequiresAuthentication");
                    fieldMap.remove("updateRequiresRole");
                    fieldMap.remove("creatorOverrides");
                }

                fieldList.add(fieldMap);
            }

            maskedConfig.put("fields", fieldList);
        }

        // SQL DataSources are announced to the client as WSDataSource when useAxisForSQLDS is on.
        if (useAxisForSQLDS && "sql".equals(getType())) {
            maskedConfig.put("__autoConstruct", "WSDataSource");
        }

        jsTrans.toJS(maskedConfig, out);
    }

    /**
     * The XML for the fields and only the fields in our config.
     *
     * @throws Exception when fieldList is corrupt.
     */
    public String getFieldXML() throws Exception{

        return getFieldXML(new ArrayList(getRawFields().values()));
    }

    /**
     * Represent the passed field configs in XML.
     *
     * @param fields the fields to represent
     * @return XML
     */
    public static String getFieldXML(List fields) throws Exception{

        StringBuffer xml = new StringBuffer();
        xml.append("<fields>\n");
        for (Iterator i = fields.iterator(); i.hasNext();) {
            Object map = i.next();
            if (!(map instanceof Map)) {
                log.warn("Found object of type " + map.getClass() + " in list passed to " + "getFieldXML - was expecting Map");
                continue;
            }
            StringWriter out = new StringWriter();
            XML.recordToXML("field", (Map)map, out);
            xml.append("\t");
            xml.append(out.toString());
        }
        xml.append("</fields>\n");

        return xml.toString();
    }

    /**
     * Escapes a value for use in a where clause.
     *
     * @param value the Object to take representation from
     * @param criteriaFieldName the criteriaFieldName
     * @return the corresponding String
     */
    public String escapeValueForWhereClause(Object value, Object criteriaFieldName) {

        return (value == null ? null : value.toString());
    }

	/**
	 * Convenience variant that matches an equality criterion for a
	 * single value.
	 *
	 * @param columnName the criteria field
	 * @param value the value to match
	 *
	 * @return true if there's any matching record
	 */
	public boolean hasRecord(String columnName, Object value) throws Exception{

		Map criteria = new HashMap();
		criteria.put(columnName, value);

		return hasRecord(criteria);
	}
	public boolean hasRecord(Map criteria) throws Exception {


		DSRequest req = new DSRequest(getName(), OP_FETCH);
		req.setCriteria(criteria);
		DSResponse resp = req.execute();

		if(resp.getRowCount() == 0){

			return false;
		}

        return true;
	}

    /**
     * Returns the record identified by the given primary key value.
     *
     * @param id - the primary key value
     * @return the record
     */
    public Map fetchById(Object id) throws Exception{

        // Only the first primary key field is used for the lookup.
        if (getPrimaryKey() == null)
        	throw new Exception("Cannot fetch by ID - DataSource has no primary key field");

        Map criteria = new HashMap();
        criteria.put(getPrimaryKey(), id);

		DSRequest req = new DSRequest(getName(), OP_FETCH);
		req.setCriteria(criteria);
		DSResponse resp = req.execute();

		return resp.getRecord();
    }

    /**
     * Override to determine how a value is to be represented in the context
     * of some DataSource field definition.  Returns the value unchanged by default.
     * 
     * @param field defining the related schema
     * @param obj the value containing data to translate
     * @return a representation for a field context
     */
    public Object transformFieldValue(DSField field, Object obj) {
        return obj;
    }

    /**
     * Get the current setting of the enumTranslateStrategy flag
     *
     * @return the current setting of the enumTranslateStrategy flag (default: "string")
     */
    public String getEnumTranslateStrategy() {
        String value = (String)dsConfig.get("enumTranslateStrategy");
        // Defaults are "string", "_ordinal" and "_constant" when the config does not set them.
        if(value == null) value = "string";
        return value;
    }

    /**
     * Set the current setting of the enumTranslateStrategy flag
     *
     * @param newValue set a new enumTranslateStrategy
     */
    public void setEnumTranslateStrategy(String newValue) {
        dsConfig.put("enumTranslateStrategy", newValue);
    }

    /**
     * Get the property name employed to specify the ordinal property
     *
     * @return get the property name employed to specify the ordinal property
     */
    public String getEnumOrdinalProperty() {
        String value = (String)dsConfig.get("enumOrdinalProperty");
        if(value == null) value = "_ordinal";
        return value;
    }

    /**
     * Get the property name employed to specify the constant value property
     *
     * @return get the property name employed to specify the constant value property
     */
    public String getEnumConstantProperty() {
        String value = (String)dsConfig.get("enumConstantProperty");
        if(value == null) value = "_constant";
        return value;
    }

    /**
     * Set a new property name employed to specify the ordinal property
     *
     * @param newValue set a new enumOrdinalProperty
     */
    public void setEnumOrdinalProperty(String newValue) {
        dsConfig.put("enumOrdinalProperty", newValue);
    }

    /**
     * Set a new property name employed to specify the constant value property
     *
     * @param newValue set a new enumConstantProperty
     */
    public void setEnumConstantProperty(String newValue) {
        dsConfig.put("enumConstantProperty", newValue);
    }

    Evaluator getEvaluator() {
        // The evaluator is created on first use, so custom operators added through
        // addSearchOperator persist for this instance.
        if (evaluator == null) {
            evaluator = new Evaluator();
        }
        return evaluator;
    }


    /**
     * Registers a custom search operator with this DataSource's Evaluator.
     * 
     * @param op
     */
    public void addSearchOperator(Operator op) {
        getEvaluator().addSearchOperator(op);
    }

    /**
     * Test if the given values match the given AdvancedCriteria.
     * 
     * @param values the values under test, keyed by fieldName
     * @param criteria an AdvancedCriteria structure to be compared to values
     * @return true if the values match the criteria
     * @throws Exception
     */
    public boolean matchesCriteria(Map values, AdvancedCriteria criteria) throws Exception{
        return getEvaluator().valuesMatchCriteria(values, criteria);
    }

    /**
     * Test if the given values match the AdvancedCriteria given in Map form.
     * 
     * @param values the values under test, keyed by fieldName
     * @param rawCriteria an AdvancedCriteria structure to be compared to values
     * @return true if the values match the criteria
     * @throws Exception
     */
    public boolean matchesCriteria(Map values, Map rawCriteria) throws Exception {
        AdvancedCriteria criteria = Evaluator.parseAdvancedCriteria(rawCriteria);
        return getEvaluator().valuesMatchCriteria(values, criteria);
    }

    /**
     * Hand ourselves off the the DataSourceManager for shutting down when the request is complete.
     */
    public void freeResources(DSRequest req) {
        // Called when the request completes, via the registration made in execute().
        DataSourceManager.free(this);
    }

    /**
     * return true if a relation for this datasource/related datasource
     * combination exists
     */
    public boolean hasRelation(DataSource relatedDS) {
        return getRelation(relatedDS) != null;
    }

    /**
     * return true if the relation to relatedDS points at a primary key field of relatedDS
     *
     * @param relatedDS the related DataSource
     */
    public boolean isRelatedThroughPrimaryKey(DataSource relatedDS) {
        Relation rel = getRelation(relatedDS);
        if (rel != null && rel.getToField() != null) return rel.getToField().isPrimaryKey();
        return false;
    }

    /**
     * return a Relation object for this datasource/related datasource
     * combination, based on the foreignKey declarations of this DataSource's fields.
     *
     * Does NOT cache the found relation as a field of this DS.
     *
     * @param relatedDS the related DataSource instance to evaluate
     * @return instance, null for none
     */
    public Relation getRelation(DataSource relatedDS) {
        Relation relation = new Relation();
        relation.setFromDataSource(this);
        relation.setToDataSource(relatedDS);
        for (Iterator i = getFields().iterator(); i.hasNext();) {
            DSField field = (DSField)i.next();
            if (field.getForeignKey() != null) {
                // "field" form refers to this DataSource itself, "DS.field" to another one
                String[] parsed = field.getForeignKey().split("\\.");
                if (parsed.length == 1) {
                    if (getName().equals(relatedDS.getName())) {
                        relation.setFromField(field);
                        relation.setToField(field);
                        // The first matching field wins. Further foreign keys to the same
                        // DataSource are not considered.
                        return relation;
                    }
                } else if (parsed.length == 2) {
                    if (relatedDS.getName().equals(parsed[0])) {
                        relation.setFromField(field);
                        relation.setToField(relatedDS.getField(parsed[1]));
                        return relation;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Whether included fields can be fetched via a join.  False by default.
     */
    public boolean canJoinIncludedFields() {
        return false;
    }

    /**
     * Return true if this is an inheriting datasource. False by default.
     */
    public boolean inheritsParent() {
        return false;
    }

    /**
     * Return a list of only the field names in our local config, i.e: the ones in
     * the fields block in our config.
     *
     * @return the list of field names defined in the fields block.
     */
    public List getLocalFieldNames() {
        Map fields = getRawFields();
        if (fields == null) return new ArrayList();
        return new ArrayList(fields.keySet());
    }

    /**
     * Return a list of only the {@link DSField} entities in our local config, i.e: the ones in
     * the fields block in our config.
     *
     * @return the list of {@link DSField} entities defined in the fields block.
     */
    public List getLocalFields() {
        List fieldNames = getLocalFieldNames();
        List fields = new ArrayList();
        if (fieldNames != null) {
        	for (Iterator i = fieldNames.iterator(); i.hasNext();)
        		fields.add(getField((String) i.next()));
        }
        return fields;
    }

    /**
     * A field is inherited if its name is not in our raw field list, and neither is
     * its name with a _filename, _filesize or _date_created suffix stripped.
     *
     * @param field the DSField to determine if its inherited
     */
    public boolean isInherited(DSField field) {

        List locals = getLocalFieldNames();

        String name = field.getName();
        // If its in locals, its not inherited.
        if (locals.contains(name)) return false;

         // If it ends in _filename and has this as its basis, its not inherited
        String sfx = "_filename";
        // For example, "photo_filename" counts as local when "photo" is a local field. The same
        // holds for the _filesize and _date_created companions.
        if (name.endsWith(sfx) && locals.contains(name.substring(0, name.length() - sfx.length())))
			return false;

        // If it ends in _filesize and has this as its basis, its not inherited
        sfx = "_filesize";
        if (name.endsWith(sfx) && locals.contains(name.substring(0, name.length() - sfx.length())))
			return false;

        // If it ends in _date_created and has this as its basis, its not inherited
        sfx = "_date_created";
        if (name.endsWith(sfx) && locals.contains(name.substring(0, name.length() - sfx.length())))
			return false;

        // Its inherited.
        return true;
    }

    /**
     * Parse the passed Map as an AdvancedCriteria.
     *
     * @param rawCriteria the as-yet-to-be-parsed AdvancedCriteria
     */
    public static AdvancedCriteria parseAdvancedCriteria(Map rawCriteria){

        return Evaluator.parseAdvancedCriteria(rawCriteria);
    }
    
    // relation processing

    public boolean handlesRelations() {
        return false;
    }

    /**
     * Retrieve the value of a relation field from obj.  The default implementation
     * simply returns the value of obj's property of the same name.
     */
    protected Object getRelationFieldValue(RelationFieldInfo relationFieldInfo,
                                Object obj, List recursedList) throws Exception {
        return DataTools.getProperties(obj, DataTools.buildList(relationFieldInfo.getFieldName())).
            get(relationFieldInfo.getFieldName());
    }

    /**
     * Sets the value of a relation field on obj.  The default implementation
     * simply sets obj's property of the same name.
     */
    protected void setRelationFieldValue(RelationFieldInfo relationFieldInfo,
                                Object obj, Object value) throws Exception {
        DataTools.setProperties(DataTools.buildMap(relationFieldInfo.getFieldName(), value),
                               obj, this);
    }

    /**
     * Resolves the includeFrom declaration of a field.  Requires a non-multiple relation to the
     * related DataSource; otherwise warns and returns null.
     *
     * @return null if the field passed in is not includeFrom or no suitable relation exists,
     * otherwise the IncludeFromFieldInfo
     */

    protected IncludeFromFieldInfo getIncludeFromFieldInfo(DSField field) throws Exception {
        String includeFrom = (String)field.get("includeFrom");
        if (includeFrom != null) {
            String relatedDSName = getName();
            // The last dot splits the name. "a.b.c" means DataSource "a.b" and field "c". Without
            // a dot, the field comes from this DataSource.
            if (includeFrom.contains(".")) {
                relatedDSName = includeFrom.substring(0, includeFrom.lastIndexOf("."));
                includeFrom = includeFrom.substring(includeFrom.lastIndexOf(".") + 1);
            }
            RelationFieldInfo relation = null;
            for (RelationFieldInfo relationFieldInfo : relationFields.values()) {
                // Only a single-valued relation can supply an included value. The first one found
                // for that DataSource is used.
                if (relationFieldInfo.isMultiple() == false &&
                    relationFieldInfo.getRelatedDSName().equals(relatedDSName))
                {
                    relation = relationFieldInfo;
                    break;
                }
            }
            if (relation != null) {
                // prefer an instance that is still initializing, to avoid recursive initialization
                DataSource relatedDS = inInitState.get(relatedDSName);
                if (relatedDS == null) {
                    relatedDS = DataSource.forName(relatedDSName, null);
                }

                DSField includeFromField = relatedDS.getField(includeFrom);
    
                // The included field may itself be includeFrom, so the chain is resolved
                // recursively.
                return new IncludeFromFieldInfo(field, includeFromField, relation, relatedDS.getIncludeFromFieldInfo(includeFromField));
            }
            log.warn("Data source '" + getName() + "'does not have many-to-one or one-to-one reference to '" + relatedDSName + "' specified in 'includeFrom' definition for field '" + field.getName() + "'. Treating as simple field.");
            return null;
        } else {
            return null;
        }
    }

    public class IncludeFromFieldInfo {
        private DSField field;
        private DSField includeFrom;
        private RelationFieldInfo relation;

        private IncludeFromFieldInfo includeFromFieldInfo;

        /**
         *
         * @param field is the field that declares includeFrom
         * @param includeFrom is the DSField for the property from another DS we are including
         * @param relation is the relation to the other DS
         * @param includeFromFieldInfo is the recursed includeFrom info if its itself includeFrom
         */
        public IncludeFromFieldInfo(
            DSField field, DSField includeFrom,
            RelationFieldInfo relation,
            IncludeFromFieldInfo includeFromFieldInfo)
        {
            this.field = field;
            this.includeFrom = includeFrom;
            this.relation = relation;
            this.includeFromFieldInfo = includeFromFieldInfo;
        }

        public DSField getField() {
            return field;
        }

        public DSField getIncludeFrom() {
            return includeFrom;
        }

        public RelationFieldInfo getRelation() {
            return relation;
        }

        public IncludeFromFieldInfo getIncludeFromFieldInfo() {
            return includeFromFieldInfo;
        }

        /**
         * Copies the included field's properties onto our field and sets its valueXPath.
         *
         * @return the prepared field
         */
        public DSField prepareField() {

            DSField includedField = null;
            if (includeFromFieldInfo != null) {
                includedField = includeFromFieldInfo.prepareField();
            } else {
                includedField = includeFrom;
            }
            Map configField = null;
            Map configFields = (Map) getConfig().get("fields");
            if (configFields != null) {
                configField = (Map) configFields.get(field.getName());
            }

            // An included field is read-only unless it explicitly sets canEdit. The cached field
            // and the raw config are kept in step.
            if (!field.getBoolean("canEdit")) {
                field.put("canEdit", "false");
                if (configField != null) {
                    configField.put("canEdit", "false");
                }
            }

            // "type" is always taken from the included field, other properties only if not set locally
            for (Object propertyName : includedField.keySet()) {
                if ("type".equals(propertyName)) {
                    field.put(propertyName, includedField.get(propertyName));
                    if (configField != null) {
                        configField.put(propertyName, includedField.get(propertyName));
                    }
                } else if (!field.containsKey(propertyName)) {
                    field.put(propertyName, includedField.get(propertyName));
                    if (configField != null) {
                        configField.put(propertyName, includedField.get(propertyName));
                    }
                }
            }

            // For relation field "customer" and bean property "name", this gives valueXPath
            // "customer/name". Nested includes add further path steps.
            String propertyName = relation.getFieldName() + "." + includedField.getBeanPropertyName();
            // convert to an XPath
            propertyName = propertyName.replace('.', '/');
            field.put("valueXPath", propertyName);
            if (configField != null) {
                configField.put("valueXPath", propertyName);
            }

            return field;
        }
    }

    /**
     * Return the Class named by the field's javaClass property, or null if the field is null
     * or has no javaClass.
     */
    public Class getPropertyJavaClass(String propertyName, com.belvenix.datasource.DSField field, Object value) throws Exception {

        if (field == null) return null;

        String typeName = field.getProperty("javaClass");
        if (typeName != null) return Class.forName(typeName);

        return null;
    }

    // cache of getPropertyJavaClass results per field
    private Map<DSField, Class> convertedProps = new HashMap();


    public void _clearConvertedProperties() {
        convertedProps.clear();
    }

    /**
     * A caching version of getPropertyJavaClass.  Results, including null, are cached per field.
     */
    public Class _getPropertyJavaClass(String propertyName, com.belvenix.datasource.DSField field, Object value) throws Exception {
        // Null results are cached too, so a field without javaClass is not looked up again. The
        // cache is per instance and is reset by _clearConvertedProperties().
        if (convertedProps.containsKey(field)) return convertedProps.get(field);
        Class c = getPropertyJavaClass(propertyName, field, value);
        convertedProps.put(field, c);
        return c;
    }

    static {

        builtinTypes = new HashMap();

        // Each configured directory is tried in order, and the first builtinTypes.xml that loads
        // wins. Failures are collected and printed only if nothing loaded.
        List paths = config.getCommaSeparatedList("framework.datasources");
        Map triedPaths = new org.apache.commons.collections.map.LinkedMap();
        for(Iterator j = paths.iterator(); j.hasNext();){

            String dsDirPath = ISCFile.canonicalizePath((String) j.next());
            String fileName = null;

            try {

                fileName = dsDirPath + "/" + builtinTypesFile;
                builtinTypes = (Map) XML.toDSRecords(fileName);
                if(builtinTypes == null){
                    builtinTypes = new HashMap();
                    continue;
                }
                break;

            }catch (Exception e) {

                triedPaths.put(fileName, e);
            }
        }

        if(builtinTypes.size() == 0){

            System.out.println("Problem loading " + builtinTypesFile);
            for(Iterator i = triedPaths.keySet().iterator(); i.hasNext();){

                String path = (String) i.next();
                Exception e = (Exception) triedPaths.get(path);
                System.out.println("Exception when loading from " + path + ":\n" + DataTools.getStackTrace(e));
            }
        }

        // compile validators for builtinTypes once, storing them in the map

        for(Iterator i = builtinTypes.keySet().iterator(); i.hasNext();){
            String key = (String) i.next();
            Map map = (Map) builtinTypes.get(key);

            Object valObj = map.get("validators");
            if(valObj instanceof List){
                List valList = (List) valObj;
                // Validator maps are replaced with Validator objects in place, once at class load,
                // so every field of a builtin type shares them.
                for(int j = 0; j < valList.size(); j++){
                    valObj = valList.get(j);
                    if(valObj instanceof Map){
                        valList.set(j, new Validator((Map) valObj));
                    }
                }
            }else if(valObj instanceof Map){
                map.put("validators", new Validator((Map) valObj));
            }
        }

        // This is read once at class load, so changing the setting later has no effect without
        // reloading the class.
        useAxisForSQLDS = config.getBoolean("useAxisForSQLDS", false);

    }
    
    // Streaming methods; must be overridden in DataSources that support streaming
    
    /**
     * Return true if {@link #streamNextRecord} would return something.
     */
    public boolean hasNextRecord(DSResponse response)
        throws StreamingResponseException
    {
        throw new StreamingResponseException
            ("Streaming is not supported by this DataSource type");
    }
    
    /**
     * Returns the next record of a streaming response.
     * 
     * @param response the streaming response
     * @return the next record, or null at the end of the stream
     * @throws StreamingResponseException if streaming is not supported
     */
    public Map streamNextRecord(DSResponse response)
        throws StreamingResponseException
    {
        throw new StreamingResponseException
            ("Streaming is not supported by this DataSource type");
    }

    /**
     * Returns the next record of a streaming response as a raw Object.
     */
     public Object streamNextRecordAsObject(DSResponse response)
        throws StreamingResponseException
    {
        throw new StreamingResponseException
            ("Streaming is not supported by this DataSource type");
    }

}
