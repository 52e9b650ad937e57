package com.belvenix.datasource;

import com.belvenix.application.AppBase;
import com.belvenix.base.Config;
import com.belvenix.base.UpdateWithoutPKException;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.Criterion;
import com.belvenix.criteria.DefaultOperators;
import com.belvenix.criteria.Evaluator;
import com.belvenix.criteria.SimpleCriteria;
import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSONFilter;
import com.belvenix.log.Logger;
import com.belvenix.mail.TemplatedMailMessage;
import com.belvenix.rpc.DataExport;
import com.belvenix.rpc.RPCManager;
import com.belvenix.servlet.ISCFileItem;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;
import com.belvenix.util.ErrorMessage;
import com.belvenix.util.ErrorReport;
import com.belvenix.velocity.Velocity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Message;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.LinkedMap;

/**
* DSRequest is an object which contains information sent by the client to any web app built using Isomorphic tools (typically,
* Smart GWT or SmartClient.)  The request may be an 'add', 'update', 'remove', or 'fetch'.  Requests are made to a named
* DataSource.  On the server, DSRequest represents the centralized repository for all information provided by the client.
*
* Having parsed the relevant information from the client into this
* object, the web app may then use it to do datasource operations using one of the pre-supplied implementations of the
* DataSource interface, or the app may provide its own implementation.
* @see com.belvenix.datasource.DataSource
* @see com.belvenix.datasource.DSResponse
* @visibility external
**/
public class DSRequest {
    private static Logger log = new Logger(DSRequest.class.getName());

    private static Config config = Config.getGlobal();

    // incoming data values
    private java.util.Map requestData;

    /**
    * Returns the raw data value for a given parameter name, whether that parameter was defined for DSRequest by
    * Smart GWT or whether it was sent up by the client / web app developer.
    * <p>
    * This is the pass-through method for retrieving arbitrary values given to the DSRequest from the client.
    * @see com.belvenix.datasource.DSRequest#setParameter(Object,Object)
    * @param key Object The name of the parameter
    * @return Object The value corresponding to the parameter
    **/
    public Object getParameter(Object key) {
        return requestData.get(key);
    }

    /**
    * Sets the given parameter to the specified value.
    * @see com.belvenix.datasource.DSRequest#getParameter(Object)
    * @param key Object The parameter
    * @param value Object The value to set
    * @return DSRequest this, for easy chaining
    **/
    public DSRequest setParameter(Object key, Object value) {
        requestData.put(key,value);
        return this;
    }



    /**
    * True if this DSRequest came from a client machine, false if it was created locally (on the server).
    **/
    public boolean isClientRequest = false;

    /**
    * Server context of this DSRequest during processing of an HTTP request
    * via RPCManager.
    **/
    public RequestContext context;

    // a RPCManager with which this object is associated, if any
    public RPCManager rpc;

    // specific named application provided with this DSRequest
    private AppBase app;

    // hang on to raw criteria supplied by the client
    Object clientSuppliedValues;
    Object clientSuppliedCriteria;

    private boolean beenThroughDMI = false;

    /**
    * Returns true if this request has already been processed through DMI.
    *
    * Property may be set via setBeenThroughDMI()
    * @return boolean true / false
    */
    public boolean getBeenThroughDMI() {
        return beenThroughDMI;
    }
    /**
     * Set whether this dsRequest has been processed through DMI
     * @param newValue (boolean)
     * @return DSRequest
     */
    public DSRequest setBeenThroughDMI(boolean newValue) {
        beenThroughDMI = newValue;
        return this;
    }

    private boolean beenThroughValidation = false;

    /**
    * If this method returns true, then validation has been performed
    * for the values in this request.  If this method returns false,
    * then no validation has been done yet.
    *
    * Property may be set via setBeenThroughValidation()
    * @return boolean true / false
    */
    public boolean getBeenThroughValidation() {
        return beenThroughValidation;
    }
    /**
     * Set whether this dsRequest has had DSRequest validation performed
     * @param newValue (boolean)
     * @return DSRequest
     */
    public DSRequest setBeenThroughValidation(boolean newValue) {
        beenThroughValidation = newValue;
        return this;
    }

    private boolean partOfTransaction = false;
    /**
    * Returns true if this request is part of an overall transaction, false otherwise.
    */
    public boolean isPartOfTransaction() {
        return partOfTransaction;
    }

    private boolean beenThroughMailProcessing = false;

    private List subRequests = new ArrayList();


    /**
     * Add a sub-request to this DSRequest.
     * @param req (DSRequest):
     * @return DSRequest
     */
    public DSRequest addSubRequest(DSRequest req) {
        subRequests.add(req);
        return this;
    }

    /**
     * Returns a list of sub-requests if any have been added to this dsRequest
     * @return List of DSRequests
     * @see com.belvenix.datasource.DSRequest#addSubRequest(DSRequest)
     */
    public List getSubRequets() {
        return subRequests;
    }

    /**
    * Marks this dsRequest as being (or not being) part of an overall transaction.  A request
    * that is part of a transaction is not freed on execute.
     * @param newValue (boolean):
     * @return DSRequest
    */
    public DSRequest setPartOfTransaction(boolean newValue) {
        partOfTransaction = newValue;
        // Joining a transaction turns off freeing on execute. Leaving one does not turn it back
        // on.
        if (partOfTransaction) {
            setFreeOnExecute(false);
        }
        return this;
    }

    /**
     * The textMatchStyle property specifies whether text searches are to be handled as
     * substring matches ("substring"), prefix matches ("startsWith") or exact matches.
     * <p>
     * Property may be set via setTextMatchStyle()
     * @return String The match type
     * @see com.belvenix.datasource.DSRequest#setTextMatchStyle(String)
    **/
    public String getTextMatchStyle() {
        return (String)getOperationProperty("textMatchStyle");
    }

    /**
     * Sets the textMatchStyle for this request.
     * <p>
     * Property value may be retrieved via getTextMatchStyle()
     * @param textMatchStyle (String) The type of match to use
     * @return DSRequest this, to enable easy chaining of method calls
     * @see com.belvenix.datasource.DSRequest#getTextMatchStyle()
    **/
    public DSRequest setTextMatchStyle(String textMatchStyle) {
        setOperationProperty("textMatchStyle", textMatchStyle);
        return this;
    }

    // When a DSRequest is used in a transaction, this lets you get the primary DSRequest
    protected DSRequest primaryDSRequest = null;

    // Return the primary DSRequest for this subRequest
    public DSRequest getPrimaryDSRequest() {
        return primaryDSRequest;
    }

    /**
     * Set the primary DSRequest for a dsRequest when part of a multi-step transaction.
     * @param newValue (com.belvenix.datasource.DSRequest): new primary DSRequest
     * @return this DSRequest (for chaining calls)
     * @see com.belvenix.datasource.DSRequest#getPrimaryDSRequest()
     */
    public DSRequest setPrimaryDSRequest(DSRequest newValue) {
        primaryDSRequest = newValue;
        return this;
    }

    private boolean resourcesFreed = false;

    /**
    * Construct a new DSRequest from the given parameters
    * @param dataSourceName String The name of the DataSource to create the request for
    * @param operationType String The operation you want to perform (add, update, remove, fetch).
    **/
    public DSRequest(String dataSourceName, String operationType) {
        this();
        this.operationType = operationType;
        this.dataSourceName = dataSourceName;
    }

    /**
     * Construct a new DSRequest from the given parameters
     * @param dataSourceName String The name of the DataSource to create the request for
     * @param operationType String The operation you want to perform (add, update, remove, fetch).
     * @param rpcManager RPCManager the associate rpcManager
    **/
    public DSRequest(String dataSourceName, String operationType, RPCManager rpcManager) {
        this(dataSourceName, operationType);
        this.setRPCManager(rpcManager);
    }

    /**
    * Builds a DSRequest object with empty request data.
    **/
    public DSRequest() {
        this(new HashMap());
        this.setAppID("builtinApplication");
    }

    /**
    * Builds a DSRequest from the given request data.
     * @param requestData java.util.Map The DataMap this should contain
    **/
    public DSRequest(java.util.Map requestData) {
        this.requestData = requestData;
        if(getRawCriteria() == null) {
            setCriteria(new java.util.HashMap());
        }

        if(getAppID() == null) {

            setAppID("builtinApplication");
        }

        try {
            app = getApp();
        } catch (Exception e) {
            log.error("Couldn't fetch app definition", e);
        }

        String operation = getOperation();
        Map reqOpConfig = (Map)getParameter("operationConfig");

        // Operation type falls back to operation ID's
        operationType = operation;

        // The operations map of the application decides how the operation id is resolved.
        Map operations = app == null ? null : app.getOperationsMap();
        if (operations == null) {
            log.error("No operations defined in app '" + getAppID() + "' - creating empty config");
            operations = new HashMap();
        }

        Map serverOpConfig = (Map)operations.get(operation);

        // look up the 'type' and 'dataSource' properties
        Object dataSource = null;
        // Resolution order: the server's operation config comes first; then the client's
        // operationConfig, but only if it names a dataSource; then the operation id itself. When
        // the server lists several dataSources, the first is used.
        if (serverOpConfig != null) {
            dataSource = serverOpConfig.get("dataSource");
            if (serverOpConfig.get("type") != null) {
                operationType = (String)serverOpConfig.get("type");
            }
            if (dataSource != null) {
                if (dataSource instanceof String) {
                    dataSourceName = (String)dataSource;
                } else {
                    List dataSources = (List)dataSource;
                    dataSourceName = (String)dataSources.get(0);
                }
            }

        } else if (reqOpConfig != null && (reqOpConfig.get("dataSource") != null)){
            // Not declared on the server - grab op type and dataSource from the
            // client's op config info.
            operationType = (String)reqOpConfig.get("operationType");
            dataSourceName = (String)reqOpConfig.get("dataSource");
            repo = (String)reqOpConfig.get("repo");

        } else if (operation != null && operation.indexOf('_') != -1){
            // CRUD operations are of the format: <DataSourceID>_<OperationType>.
            // So if there's an underscore, split the string on it to get an operationType
            // and a dataSourceID
            operationType = operation.substring(operation.lastIndexOf("_") + 1);
            // The id is split at the last underscore, so "order_item_fetch" gives dataSource
            // "order_item" and type "fetch". An id without an underscore leaves the type equal to
            // the id and no dataSource name.
            dataSourceName = operation.substring(0, operation.lastIndexOf("_"));
        }

        // Also add any constraints and outputs associated with this user
        if (app != null && !this.getAppID().equals("builtinApplication")) {
            // "*" is always checked, so constraints and outputs declared for all user types apply
            // alongside those of the user's own types.
            List qualifiedUserTypes = DataTools.makeList("*");

            try {
                DataTools.addAll(qualifiedUserTypes, app.userIsOfTypes());
            } catch (Exception e) {
                log.error("Can't look up app users", e);
            }

            Iterator i = qualifiedUserTypes.iterator();
            while (i.hasNext()) {
                String userType = (String)i.next();
                this.addConstraints(app.getConstraintsForUserType(userType, operation));
                this.addOutputs(app.getOutputsForUserType(userType, operation));
            }
        }
        clientSuppliedCriteria = getParameter("criteria");

        // These copies are shallow. A later put or remove on the live criteria or values map does
        // not show in the client-supplied snapshot, but nested maps are shared.
        if (clientSuppliedCriteria != null) {
            if (clientSuppliedCriteria instanceof List) {
                clientSuppliedCriteria = new ArrayList((List)clientSuppliedCriteria);
            } else {
                clientSuppliedCriteria = new HashMap((Map)clientSuppliedCriteria);
            }
        }

        clientSuppliedValues = getParameter("values");

        if (clientSuppliedValues != null) {
            if (clientSuppliedValues instanceof List) {
                clientSuppliedValues = new ArrayList((List)clientSuppliedValues);
            } else {
                clientSuppliedValues = new HashMap((Map)clientSuppliedValues);
            }
        }

        // Outputs gathered from user types take precedence. The client's "outputs" is used only
        // when none were set, either as a List or as a comma-separated String such as "id,name".
        if ((outputs() == null)) {
            Object outputs = getParameter("outputs");
            if (outputs instanceof List) {
                this.setOutputs((List)outputs);
            } else if (outputs instanceof String){
                this.setOutputs(DataTools.commaSeparatedStringToList((String)outputs));
            }
        }

        // The server's operation config is merged first, then the client's. The result becomes the
        // request's operation config.
        Map opConfig = new HashMap();
        DataTools.mapMerge(serverOpConfig, opConfig);
        DataTools.mapMerge(reqOpConfig, opConfig);
        setOperationConfig(opConfig);

        // A sortBy sent with the request wins over one from the operation config.
        Object sortOrder = getParameter("sortBy");
        if (sortOrder == null) {
            sortOrder = opConfig.get("sortBy");
        }
        setSortBy(sortOrder);

        // batchSize is preferred over resultSize. Either may be a Long or a numeric String.
        Object cfgBatchSize = opConfig.get("batchSize");
        if(cfgBatchSize == null) {
            cfgBatchSize = opConfig.get("resultSize");
        }


        if(cfgBatchSize != null) {
            if (cfgBatchSize instanceof Long) {
                setBatchSize(((Long) cfgBatchSize).intValue());

            }
            if (cfgBatchSize instanceof String) {
                setBatchSize(Long.parseLong((String) cfgBatchSize));
            }
        }

        // A resultSize request parameter overrides the configured batch size, and it must be a
        // String.
        String paramResultSize = (String)getParameter("resultSize");
        if(paramResultSize != null) {
            setBatchSize(Integer.parseInt(paramResultSize));
        }

        // Row bounds are parsed from toString(), so both numbers and numeric strings are accepted.
        Object startRow = getParameter("startRow");
        if(startRow != null) {
            setStartRow(Long.parseLong(startRow.toString()));
        }

        Object endRow = getParameter("endRow");
        if(endRow != null) {
            setEndRow(Long.parseLong(endRow.toString()));
        }
    }


    /**
    * Initializes this request with the client-supplied data map.
     * @param requestData java.util.Map The DataMap this should contain
     * @param context com.belvenix.servlet.RequestContext Servlet context information for this request
    **/
    public DSRequest(java.util.Map requestData, RequestContext context) throws Exception {
		this(requestData);
        // A request built from client data must name an operation, and the check comes before the
        // request is bound to its context.
        if (getOperation() == null) {
            throw new Exception("operation not specified");
        }
        this.context = context;
        isClientRequest = true;

        parseUploadedFiles();
    }

    public RequestContext getRequestContext(){
        return context;
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // File Upload
    //
    ////////////////////////////////////////////////////////////////////////////////

    public DSRequest parseUploadedFiles() throws Exception {
        // If this is a multi-part request, we need to incorporate the uploaded files into
        // our standard parsing rules.
        if (context.request.isMultipart()) {
            // Get the ds to determine whether the field we find an uploaded file for is
            // of type 'binary' per the ds
            DataSource ds = DataSourceManager.getDataSource(this.getDataSourceName(), this);
            List uploadedFiles = null;

            Map addFields = new java.util.HashMap();

            Map values = this.getValues();

            try {
                int dftMaxSize = config.getInt("DSRequest.maxUploadFileSize", 0);
                Iterator i = values.keySet().iterator();
                while (i.hasNext()) {
                    String fieldName = (String)i.next();
                    DSField field = ds.getField(fieldName);
                    if (field != null && field.isBinary()) {
                        // Ensure that the filename has only forward slashes as path separator
                        String filename = ISCFile.canonicalizePath((String)values.get(fieldName));
                        String shortFilename = filename;
                        if (shortFilename == null) {
                            shortFilename = "";
                        }
                        // We want just the file name without the path - trim everything up
                        // to the last '/'
                        if (shortFilename.indexOf("/") != -1) {
                            shortFilename = shortFilename.substring(shortFilename.lastIndexOf("/") + 1);
                        }

                        ISCFileItem file = null;
                        List errors = null;

                        // if the request is over the maximum size, pass an error along with the file
                        long fileSize = context.request.getContentLength();
                        int maxSize = dftMaxSize;
                        if (field.get("maxFileSize") != null) {
                            maxSize = ((Long)field.get("maxFileSize")).intValue();
                        }
                        if (maxSize > 0 && fileSize > maxSize) {
                            errors = new ArrayList();
                            ErrorReport errorReport = new ErrorReport();
                            errors.add(errorReport);
                            ErrorMessage errorMessage = new ErrorMessage("Size of '" + shortFilename + "' (" + DataTools.formatFileSize(fileSize) + ") exceeded maximum allowed file size of " + DataTools.formatFileSize(maxSize));
                            errorReport.addError(fieldName, errorMessage);
                        }

                        // Any size error is handed over with the file item. execute() later
                        // returns those errors in place of running the operation.
                        file = context.request.getUploadedFile(fieldName, errors);
                        if (file != null) {
                            if (uploadedFiles == null) {
                                uploadedFiles = new ArrayList();
                            }
                            uploadedFiles.add(file);

                            file.setFileName(filename);
                            String nativeName = (String) field.get("nativeName");
                            // Fall back to the field name if no native name is configured
                            if(nativeName == null) nativeName = fieldName;

                            // Derived values are keyed by the native name when one is set.
                            // Example: field "photo" uploaded as "docs/cat.png" adds
                            // photo_filename "cat.png", plus photo_filesize and
                            // photo_date_created.
                            addFields.put( nativeName + "_filename", shortFilename);
                            file.setShortFileName(shortFilename);

                            fileSize = file.getSize();
                            addFields.put( nativeName + "_filesize", new Long(fileSize));
                            addFields.put( nativeName + "_date_created", new Date());

                        }
                    }
                }

                // This stays null when no binary field received a file.
                this.setUploadedFiles(uploadedFiles);

                // add the 'filename', 'filesize' and 'date_created' values
                this.setValues(DataTools.mapMerge(addFields, values));

            } finally {
                // the DataSource was only needed to determine whether a field is binary
                DataSourceManager.free(ds);
            }
        }

        // If the download flags are on the criteria, move them over to the DSRequest proper
        Map criteria = this.getCriteria();
        // Download flags sent in the criteria are moved onto the request, and the download file
        // name is taken only when a field name is present.
        if (criteria != null && criteria.get("download_fieldname") != null) {
            this.setDownloadFieldName((String)criteria.get("download_fieldname"));
            this.setDownloadFileName((String)criteria.get("download_filename"));
        }
        return this;
    }

    private java.lang.String operationType = null;



    /**
    * Gets the type of the operation (add, update, remove, fetch, etc).
    * Property may be set via setOperationType()
    * @return String The operation type
    * @see com.belvenix.datasource.DSRequest#setOperationType(String)
    **/
    public String getOperationType() {
        return operationType;
    }

    /**
    * Sets the operation type.
     * @param operationType String The type to set
     * @see com.belvenix.datasource.DSRequest#getOperationType()
     * @return DSRequest
    **/
    public DSRequest setOperationType(String operationType) {
        this.operationType = operationType;
        return this;
    }

    /**
    * Gets the source from which this operation came.
    * @return String The operation source
    **/
    public String getOperationSource() {
        return (String) getParameter("operationSource");
    }

    /**
    * Gets the operation id.
    * Property may be set via setOperationId()
    * @return String The operation id
    * @see com.belvenix.datasource.DSRequest#setOperationId(String)
    **/
    public String getOperation() {
        return (String) getParameter("operation");
    }

    /**
    * Gets the operation id.
    * Property may be set via setOperationId()
    * @return String The operation id
    * @see com.belvenix.datasource.DSRequest#getOperation()
    * @see com.belvenix.datasource.DSRequest#setOperationId(String)
    * @visibility external
    **/
    public String getOperationId() {
        return this.getOperation();
    }

    /**
    * Sets the operation id.
     * @param operationId String The id to set
     * @see com.belvenix.datasource.DSRequest#getOperationId()
     * @return DSRequest
    **/
    public DSRequest setOperationId(String operationId) {
        this.setParameter("operation", operationId);
        return this;
    }

    /**
    * Gets the component id.
    * Property may be set via setComponentId()
    * @return String The component id
    * @see com.belvenix.datasource.DSRequest#setComponentId(String)
    **/
    public String getComponentId() {
        return (String) this.getParameter("componentId");
    }

    /**
    * Sets the component id.
     * @param componentId String The id to set
     * @return DSRequest
     * @see com.belvenix.datasource.DSRequest#getComponentId()
    **/
    public DSRequest setComponentId(String componentId) {
        this.setParameter("componentId", componentId);
        return this;
    }



    /**
    * Returns the criteria map to be used to find records.
    * <P>
    * For operation type "add", this method returns getValues() instead.
    * <p>
    * If multiple criteria blocks are present, only the first is returned - getCriteriaSets()
    * returns all of them.
    * <p>
    * Property may be set via setCriteria()
    * @see com.belvenix.datasource.DSRequest#setCriteria(Object)
	 * @see com.belvenix.datasource.DSRequest#getCriteria(boolean)
     * @return Map the criteria
    **/
	public Map getCriteria(){
		return getCriteria(true);
	}



    /**
     * Returns the criterion map being used to find records for this operation.
	 * @param returnValuesForAdd boolean if true and the operation type is "add", getValues() is returned
     * @return Map the criteria
    */
    public Map getCriteria(boolean returnValuesForAdd) {
        // For "add" the values stand in as criteria unless returnValuesForAdd is false.
        if (returnValuesForAdd && DataSource.isAdd(getOperationType())) {
            return getValues();
        }

		Object criteria = getRawCriteria();
		if (criteria instanceof List) {
			List l = (List)criteria;

			// An empty criteria list gives null. With several criteria blocks only the first is
			// returned.
			if (l.size() == 0) {
				return null;
			} else if (l.size() == 1) {
				return (Map)l.get(0);
			} else {
				log.warning("getCriteria() called on dsRequest containing multiple where clauses, returning first in list.");
				return (Map)l.get(0);
			}
		} else if (criteria instanceof Map) {
			return (Map)criteria;
		} else {
			// When the raw criteria are neither a List nor a Map, a new empty map is returned that
			// is not stored on the request. Puts into it are lost.
			return new HashMap();
		}
	}

    /**
     * Returns the criteria of this request as an AdvancedCriteria.
     *
     * If the criteria are already in AdvancedCriteria format they are parsed as they are.
     * Multiple criteria blocks are combined with an "and".  Simple criteria are converted
     * into an "and" of per-field criteria, using an operator derived from the textMatchStyle.
     *
     * Returns null if there is an empty list of criteria, or if the criteria are neither a
     * List nor a Map.
    */
    public AdvancedCriteria getAdvancedCriteria() {

        Object criteria = this.getRawCriteria();
        List                l = null;
        if (criteria instanceof List) {
            l = (List)criteria;
        } else if (criteria instanceof Collection) {
            l = new ArrayList((Collection)criteria);
        }

        if (l != null) {
            if (l.size() == 0) {
                return null;
            } else if (l.size() == 1) {
                return DataSource.parseAdvancedCriteria((java.util.Map)l.get(0));
            } else {
                // Several criteria blocks are combined with "and".
                Map advCritMap = new HashMap();
                advCritMap.put("_constructor","AdvancedCriteria");
                advCritMap.put("operator", DefaultOperators.And.getID());
                advCritMap.put("criteria", l);
                return DataSource.parseAdvancedCriteria(advCritMap);
            }
        } else if (criteria instanceof Map) {
            Map criteriaMap = (Map)criteria;
            String constructor = (String)criteriaMap.get("_constructor");
            if ("AdvancedCriteria".equals(constructor)) {
                return DataSource.parseAdvancedCriteria(criteriaMap);
            } else {

            // Convert simple criteria into an AdvancedCriteria, choosing the operator
            // from the textMatchStyle

            List c = new ArrayList();
            // Simple criteria use "equals" unless textMatchStyle is "startsWith" or "substring".
            // Example: {name: "ab"} with "startsWith" becomes and[startsWith(name, "ab")].
            String operator = DefaultOperators.Equals.getID();
            if (this.getTextMatchStyle() != null) {
                if (this.getTextMatchStyle().equals("startsWith")) {
                    operator = DefaultOperators.StartsWith.getID();
                } else if (this.getTextMatchStyle().equals("substring")) {
                    operator = DefaultOperators.Contains.getID();
                }
            }
            for (Iterator iterator = criteriaMap.keySet().iterator();iterator.hasNext();){
                Map critMap = new HashMap();
                Object key = iterator.next();
                critMap.put("operator",operator);
                critMap.put("fieldName", key);
                critMap.put("value", criteriaMap.get(key));
                c.add(critMap);
            }


                Map advCritMap = new HashMap();
                advCritMap.put("_constructor","AdvancedCriteria");
                advCritMap.put("operator", DefaultOperators.And.getID());
                advCritMap.put("criteria", c);


                return DataSource.parseAdvancedCriteria(advCritMap);
            }
        } else {
            return null;
        }
    }

    /**
     * Returns true if the current criteria are of type AdvancedCriteria, that is, a Map
     * whose _constructor property is set to "AdvancedCriteria" (or a single-element List
     * containing such a Map).  Returns false otherwise.
     *
     * @return true if the advanced criteria is in use.
     * @visibility external
     */
    public boolean getIsAdvancedCriteria() {
        Object criteria = this.getRawCriteria();
        List                l = null;
        if (criteria instanceof List) {
            l = (List)criteria;
        } else if (criteria instanceof Collection) {
            l = new ArrayList((Collection)criteria);
        }

        if (l != null) {
            // A list of more than one block is never reported as AdvancedCriteria, even when each
            // block is one.
            if (l.size() == 1) {
                Map critData = (Map)l.get(0);
                return "AdvancedCriteria".equals(critData.get("_constructor"));
            } else {
                return false;
            }
        } else if (criteria instanceof Map) {
            Map critData = (Map)criteria;
            return "AdvancedCriteria".equals(critData.get("_constructor"));
        } else {
            return false;
        }
    }

	/**
	 * Sets the criteria for this DSRequest to use the provided AdvancedCriteria object
	 * @param advancedCriteria AdvancedCriteria
	 * @return DSRequest
	 */
	public DSRequest setAdvancedCriteria(AdvancedCriteria advancedCriteria){
		// The criteria are stored in map form, so getRawCriteria() afterwards returns a Map.
		requestData.put("criteria",advancedCriteria.getCriteriaAsMap());
		return this;
	}

    /** Return the criteria as originally supplied by the client,
    * without any modifications made since.
     @return Map the criteria
    */
    public Map getClientSuppliedCriteria() {

        // If add operation, deal appropriately.
        if (DataSource.isAdd(getOperationType())) {
            return getValues();
        }

        Object criteria = clientSuppliedCriteria;
        if (criteria instanceof List) {
            List l = (List)criteria;

            if (l.size() == 0) {
                return null;
            } else if (l.size() == 1) {
                return (Map)l.get(0);
            } else {
                log.warning("getClientSuppliedCriteria() called on dsRequest containing multiple where clauses, returning first in list.");
                return (Map)l.get(0);
            }
        } else {
            // Null is returned when the client sent no criteria.
            return (Map)criteria;
        }
    }

    /**
    * Returns a List of criteria maps a DataSource should search for.  In virtually all cases
    * code would normally call getCriteria(), which picks up the first criteria
    * listed from this list.<P>
    * This method should only be necessary when special processing for multiple criteria is
    * needed.
    *
     * Property may be set via setCriteria()
     * @return List criteria Sets
    * @see com.belvenix.datasource.DSRequest#setCriteria(Object)
    * @see com.belvenix.datasource.DSRequest#getCriteria()
    **/
    public java.util.List getCriteriaSets() {
        return DataTools.makeListIfSingle(getRawCriteria());
    }

    /**
    * Sets the criteria (either single or multiple) for this object to use.
     * @param criteria Object A reference to the criteria to set.
     * @see com.belvenix.datasource.DSRequest#getCriteria()
     * @return DSRequest
    **/

    public DSRequest setCriteria(Object criteria) {
        if(criteria instanceof AdvancedCriteria){
            setAdvancedCriteria((AdvancedCriteria) criteria);
        } else {
            requestData.put("criteria", criteria);
        }
        return this;
    }

    /**
     * Set this DSRequest to filter on the given fieldName with the given value
     * @param fieldName (String)
     * @param value (Object)
     * @return DSRequest
     */
    public DSRequest setCriteria(String fieldName, Object value) {
        Map map = new HashMap();
        map.put(fieldName, value);

        requestData.put("criteria", map);
        return this;
    }

    /**
    * Gets the set of criteria for this DSRequest, without any protections.
     * @return criteria as a Java type
    * @see com.belvenix.datasource.DSRequest#setCriteria(Object)
    * @see com.belvenix.datasource.DSRequest#getCriteria()
    **/
    public Object getRawCriteria() {
        return requestData.get("criteria");
    }


    /**
    * If we had files uploaded as part of this request, this gives access to them.
    **/
    List uploadedFiles;

    /**
    * Registers a List of uploaded files.
     * @param uploadedFiles java.util.List The list of ISCFileItem objects to set
     * @return DSRequest
    **/
    public DSRequest setUploadedFiles(List uploadedFiles) {
        this.uploadedFiles = uploadedFiles;
        if (uploadedFiles == null) {
            return this;
        }

        String logMsg = "We parsed " + uploadedFiles.size() + " uploaded file(s)";
        if (uploadedFiles.size() > 0) {
            logMsg += ": ";
            for (int i = 0;i < uploadedFiles.size();i++) {
                if (uploadedFiles.get(i) instanceof ISCFileItem) {
                    ISCFileItem ifi = (ISCFileItem)uploadedFiles.get(i);
                    if (i > 0) {
                        logMsg += ", ";
                    }
                    logMsg += "\"" + ifi.getName() + "\" (" + ifi.getSize() +
                        " bytes)";
                }
            }
        }
        log.info(logMsg);
        return this;
    }

    /**
     * Removes this request's references to uploaded files
     * @return DSRequest
    **/
    public DSRequest clearUploadedFiles() {
        setUploadedFiles(null);
        return this;
    }

    /**
    * Returns the file item with the given field name
     * @param fieldName String The field name to get
     @return ISCFileItem
    **/
    public ISCFileItem getUploadedFile(String fieldName) throws Exception {
        return context.request.getUploadedFile(fieldName);
    }


    /**
    * @return List The uploaded files
    */
    public List getUploadedFiles() {
        return this.uploadedFiles;
    }

    /**
     * Gets the InputStream associated with the given fieldName
     * @param fieldName String The field name
     * @return InputStream
     * @throws Exception generic exception
    **/
    public InputStream getUploadedFileStream(String fieldName) throws Exception {
        // If the 'values' block already holds a stream for this field, return that stream
        if (getValues() != null && getValues().get(fieldName) instanceof InputStream) {
            return (InputStream)getValues().get(fieldName);
        }
        ISCFileItem fileItem = context.request.getUploadedFile(fieldName);

        return fileItem == null ? null : fileItem.getInputStream();
    }

    /**
     * Get a {@link java.util.List} of {@link java.io.InputStream}s representing uploaded files on this request
     * @return a List of all uploaded files as InputStreams
     */
    public List getUploadedFileStreams() {
        List uploadedFiles = getUploadedFiles();
        if (uploadedFiles == null) return null;

        List uploadedFileStreams = new ArrayList();

        Iterator i = uploadedFiles.iterator();
        while (i.hasNext()) {
            ISCFileItem file = (ISCFileItem)i.next();
            String fieldName = file.getFieldName();

            if ((getValues().get(fieldName) instanceof InputStream)) {
                uploadedFileStreams.add(getValues().get(fieldName));
            } else {
                uploadedFileStreams.add(file.getInputStream());
            }
        }

        return uploadedFileStreams;
    }

    /**
    * Gets a list of all binary items for this request - that is, uploaded
    * files and binary data, ordered by field name.  Note that multi-value
    * fields will most likely not work with this method.
     * @return List binary Streams
     * @see com.belvenix.io.ISCFile
    */
    public List getBinaryStreams() {
        List streams = getUploadedFileStreams();
        List uploadedFiles = getUploadedFiles();
        List fieldStreamMaps = new ArrayList();
        if (uploadedFiles != null) {
            for (int i = 0;i < uploadedFiles.size();i++) {
                ISCFileItem file = (ISCFileItem)
                                   uploadedFiles.get(i);
                // Streams are kept in ascending field-name order by insertion. A new name is
                // placed before the first existing name that sorts after it. Equal names go after
                // the existing ones. Example: "b" then "a" gives ["a", "b"].
                Map fieldStreamMap = new HashMap();
                fieldStreamMap.put("name", file.getFieldName());
                // getUploadedFileStreams walks the uploaded files in the same order, so index i
                // refers to the same file in both lists.
                fieldStreamMap.put("stream", (InputStream)streams.get(i));
                int j = 0;
                while (j < fieldStreamMaps.size()) {
                    Map otherFieldStreamMap = (Map)fieldStreamMaps.get(j);
                    String myFieldName = (String)fieldStreamMap.get("name");
                    String yourFieldName = (String)otherFieldStreamMap.get("name");
                    if (myFieldName.compareTo(yourFieldName) < 0) {
                        break;
                    }
                    j++;
                }
                fieldStreamMaps.add(j, fieldStreamMap);
            }
        }
        Map values = getValues();
        if (values != null) {
            Iterator i = values.keySet().iterator();

            // streams in the values replace uploaded files of the same field name
            while (i.hasNext()) {
                String key = (String)i.next();

                if (values.get(key) instanceof InputStream) {
                    int j = 0;

                    while (j < fieldStreamMaps.size()) {
                        Map fieldStreamMap = (Map)fieldStreamMaps.get(j);
                        String fieldName = (String)fieldStreamMap.get("name");
                        // A null name on either side counts as a match, so that entry is dropped
                        // and compareTo is never called with null.
                        if ((key == null) || (fieldName == null) ||
                                key.equals(fieldName)) {
                            fieldStreamMaps.remove(j);
                            break;
                        }
                        if (key.compareTo(fieldName) < 0) {
                            break;
                        }
                        j++;
                    }
                    Map fieldStreamMap = new HashMap();
                    fieldStreamMap.put("name", key);
                    fieldStreamMap.put("stream", (InputStream)values.get(key));
                    fieldStreamMaps.add(j, fieldStreamMap);
                }
            }
        }
        // collect the streams in field name order
        List rtn = new ArrayList();
        Iterator i = fieldStreamMaps.iterator();
        while (i.hasNext()) {
            rtn.add(((Map)i.next()).get("stream"));
        }

        return rtn;
    }

    String downloadFieldName = null;


    /**
    * Set the name of the field on which a download is being requested.  Note: normally this
    * simply gets moved over automatically from the criteria - it won't be required.
     * @param downloadFieldName String The field name
     * @return DSRequest
    **/
    public DSRequest setDownloadFieldName(String downloadFieldName) {
        this.downloadFieldName = downloadFieldName;
        return this;
    }

    /**
    * Gets the field name for which a download has been requested.
    * Property may be set via setDownloadFieldName()
     * @return String The field name
    **/
    public String getDownloadFieldName() {
        return downloadFieldName;
    }


    String downloadFileName = null;

    /**
    * Set the name of the file value on which a download is being requested.  Note: normally this
    * simply gets moved over automatically from the criteria - it won't be required.
     * @param downloadFileName String The file name to set
     * @return DSRequest
    **/
    public DSRequest setDownloadFileName(String downloadFileName) {
        this.downloadFileName = downloadFileName;
        return this;
    }

    /**
    * Gets the file name for which a download has been requested.
    * Property may be set via setDownloadFileName()
     * @return String The file name
    **/
    public String getDownloadFileName() {
        return downloadFileName;
    }



    /**
    * Convenience method.  Returns whether this request is indicative of a file download being requested.
     * @return boolean Whether this is a download request
    **/
    public boolean isDownload() {
        if (getDownloadFieldName() != null) {
            String opType = getOperationType();
            if ("downloadFile".equals(opType) || "viewFile".equals(opType)) {
                return true;
            }
        }
        return false;
    }

    /**
    * returns whether this request is a request for export
     * @return boolean Export request there
    **/
    public boolean isExport() {
        return this.getExportResults();
    }

    // Outgoing data values

    /**
    * Gets any data for this DSRequest.  If multiple sets of values are present, only the
    * first is returned.
    *
    * For fetch and remove operations, the criteria are returned if returnCriteriaForFetch is true.
    *
    * Property may be set via setValues()
     * @return java.util.Map Any data
     * @param returnCriteriaForFetch (boolean): If true, the criteria will be returned as values for a fetch or remove
    *
    * @see com.belvenix.datasource.DSRequest#setValues(Object)
    **/
	public java.util.Map getValues(boolean returnCriteriaForFetch){
		if(returnCriteriaForFetch){
			// For fetch and remove, the criteria are treated as the values.
			if(DataSource.isFetch(getOperationType())){
				return getCriteria();
			}else if(DataSource.isRemove(getOperationType())){
                return getCriteria();
			}
		}
		java.lang.Object values = getRawValues();
        if (values instanceof List) {
            List l = (List)values;

            if (l.size() == 0) {
                return null;
            } else if (l.size() == 1) {
                return (Map)l.get(0);
            } else {
                log.warning("getValues() called on dsRequest containing multiple sets of values, returning first in list.");
                return (Map)l.get(0);
            }
        } else {
            return (Map)values;
        }
	}

  public java.util.Map getValues() {
    return getValues(true);
  }


    /** Return the values as originally supplied by the client,
    * without any modifications made since.
     @return Map the values
    */
    public Map getClientSuppliedValues() {

        // If fetch operation, deal appropriately.
        if (DataSource.isFetch(getOperationType())) {
            // For fetch and remove, the client-supplied criteria stand in for values.
            return getClientSuppliedCriteria();
        }
        if (DataSource.isRemove(getOperationType())) {
            return getClientSuppliedCriteria();
        }



        Object values = clientSuppliedValues;
        if (values instanceof List) {
            List l = (List)values;

            if (l.size() == 0) {
                return null;
            } else if (l.size() == 1) {
                return (Map)l.get(0);
            } else {
                log.warning("getClientSuppliedValues() called on dsRequest containing multiple sets of values, returning first in list.");
                return (Map)l.get(0);
            }
        } else {
            return (Map)values;
        }
	}

    /**
    * Returns a List of Maps, each a set of values.  In virtually all cases
    * code would normally call getValues().
    * <P>
    * This method should only be necessary when more than one record is being updated at once.
    *
     * Property may be set via setValues()
     * @return java.util.List the Values Sets
    * @see com.belvenix.datasource.DSRequest#setValues(Object)
    * @see com.belvenix.datasource.DSRequest#getValues()
    **/
    public java.util.List getValueSets() {
        // For fetch and remove, the criteria sets stand in for value sets.
        if (DataSource.isFetch(getOperationType())) {
            return getCriteriaSets();
        }
        if (DataSource.isRemove(getOperationType())) {
            return getCriteriaSets();
        }
        return DataTools.makeListIfSingle(getRawValues());
    }

    /**
    * Sets any data associated with the call.
     * @param values A reference to a java.util.Map of values or java.util.List of java.util.Maps.
     * @see com.belvenix.datasource.DSRequest#getValues()
     * @return DSRequest
    **/
    public DSRequest setValues(Object values) {
        requestData.put("values",values);
        return this;
    }

    /**
    * Gets the set of values for this DSRequest, without any protections.
     * @return the Raw Values
    * @see com.belvenix.datasource.DSRequest#setValues(Object)
    * @see com.belvenix.datasource.DSRequest#getValues()
    **/
    public java.lang.Object getRawValues() {
        return requestData.get("values");
    }


    /**
    * Returns the old values.  If multiple sets of old values are present, only the first
    * is returned.
    **/
    public java.util.Map getOldValues() {
        Object values = getRawOldValues();
        if (values instanceof List) {
            List l = (List)values;

            if (l.size() == 0) {
                return null;
            } else if (l.size() == 1) {
                return (Map)l.get(0);
            } else {
                log.warning("getOldValues() called on dsRequest containing multiple sets of values, returning first in list.");
                return (Map)l.get(0);
            }
        } else {
            return (Map)values;
        }
    }

    /**
    * Returns a List of Maps, each a set of old values, if this operation defines old
    * values.
    *
    * In virtually all cases code would normally call getOldValues().
    *
     * Property may be set via setOldValues()
     * @return java.util.List the Values Sets
    * @see com.belvenix.datasource.DSRequest#setOldValues(java.util.Map)
    * @see com.belvenix.datasource.DSRequest#getOldValues()
    **/

    public java.util.List getOldValueSets() {
        return DataTools.makeListIfSingle(getRawOldValues());
    }

    /**
    * Returns the old values, without any protections.
    **/
    public java.lang.Object getRawOldValues() {
        return requestData.get("oldValues");
    }

    /**
    * Sets any old values associated with this DSRequest
     * @param oldValues java.util.Map The old values.
     * @see com.belvenix.datasource.DSRequest#getOldValues()
     * @return DSRequest
    **/
    public DSRequest setOldValues(java.util.Map oldValues) {
        requestData.put("oldValues",oldValues);
        return this;
    }


    // Specific information for this operation type

    private Object sortBy = null;
    /**
     * -1 is the batch size meaning no limit, and ENDROW_UNSET uses the same value for "no end
     * row".
     */
    public static final long FETCH_ALL = -1;


    /**
    * Gets the sort field.  This method may return null.
    *
    * Note: this will always be a raw sort field, which may be one of:<ul>
    * <li>"fieldName" == a single dataSource field <li>"-fieldName" == the same, but a descending
    * sort is desired <li>"dataSourceName.fieldName" == the same field but from a related
    * datasource <li>"-datasourceName.fieldName" == ditto, but in descending order.</ul>
    *
    * Property may be set via setSortBy()
     * @return String The sort field
    * @see com.belvenix.datasource.DSRequest#setSortBy(Object)
    **/
    public String getSortBy() {
		if (sortBy instanceof List) {
			List l = (List)sortBy;
			if (l.size() == 0) {
				return null;
			} else if (l.size() == 1) {
				return (String)l.get(0);
			} else {
				log.warning("getSortBy() called on dsRequest containing multiple sortBy fields, returning first in list.");
				return (String)l.get(0);
			}
		} else {
			return (String)sortBy;
		}
	}

    /**
    * Gets a List of sort fields.
    *
    * Note: these will always be the raw sort fields (see the note on getSortBy() for details).
    *
    * Property may be set via setSortBy()
    * @return java.util.List The sort fields
    * @see com.belvenix.datasource.DSRequest#setSortBy(Object)
    * @see com.belvenix.datasource.DSRequest#getSortBy()
    **/
    public List getSortByFields() {
        return DataTools.makeListIfSingle(sortBy);
    }

    public Object getRawSortBy(){
        return sortBy;
    }

    /**
    * Sort field description.  Use a - sign in front of the field name to reverse the sort direction.
     *
     * @param sortBy Either the field to sort on or a list of string field names, where field names may have a prefix of "-"
     * @see com.belvenix.datasource.DSRequest#getSortByFields()
     * @return DSRequest
    **/
    public DSRequest setSortBy(Object sortBy) {
        this.sortBy = sortBy;
        return this;
    }

    public boolean isPaged(){
        // A request counts as paged as soon as any of batchSize, startRow or endRow differs from
        // its default of -1, 0 and -1.
        return (batchSize != FETCH_ALL || startRow != 0 || endRow != ENDROW_UNSET);
    }

    /**
    * The batch size for the results on this DSRequest.
    * Default value of "-1" means "send all results".
    **/
    private long batchSize = FETCH_ALL;
    public long getBatchSize() {
        return batchSize;
    }

    /**
     * Sets the batch size for the results on this DSRequest.
     * Default value of "-1" means "send all results".
     * Property value may be retrieved via getBatchSize()
     * @param batchSize (long): Batch size
     * @return this (for chaining)
     * @see com.belvenix.datasource.DSRequest#getBatchSize()
     */
    public DSRequest setBatchSize(long batchSize) {
        this.batchSize = batchSize;
        return this;
    }

    /**
    * The starting row number for the results on this DSRequest; defaults to 0.
    **/
    private long startRow = 0;

    public long getStartRow() {
        return startRow;
    }

    /**
     * Sets the starting row number value for the results on this DSRequest.
     * Property may be retrieved via getStartRow
     * @param startRow (long): Starting row number for the query
     * @return this (useful for chaining)
     * @see com.belvenix.datasource.DSRequest#getStartRow()
     */
    public DSRequest setStartRow(long startRow) {
        this.startRow = startRow;
        return this;
    }



    /**
    * The end row for the results on this DSRequest; defaults to ENDROW_UNSET.
    * Property may be set via {@link #setEndRow(long)}
    **/
    private long endRow = ENDROW_UNSET;

    public long getEndRow() {
        return endRow;
    }

    /**
     * Sets the end row for the results on this DsRequest.
     * Property value can be retrieved via getEndRow()
     *
     * @param endRow maximum result set row
     * @return this
     * @see #getEndRow
     */
    public DSRequest setEndRow(long endRow) {
        this.endRow = endRow;
        return this;
    }
    public static final long ENDROW_UNSET = -1;


    /**
    * Gets a value associated with the given field name.  Looks first in data values,
    * then in criteria.
     * @return java.lang.Object The field value
     * @param fieldName Object The field name
    **/
    public Object getFieldValue(Object fieldName) {
        Map valueSet = getValues();
        // A value that is present but null in the values falls through to the criteria.
        if (valueSet != null && valueSet.get(fieldName) != null) {
            return valueSet.get(fieldName);
        }
        return this.getCriteriaValue(fieldName);
    }

    public Object getCriteriaValue(Object fieldName) {

        // AdvancedCriteria are searched before the plain criteria map.
        AdvancedCriteria ac = this.getAdvancedCriteria();
        if (ac != null) {
            Object res = ac.getFieldValue((String)fieldName);
            if (res != null) {
                return res;
            }
        }

        Map criteria = getCriteria();
        if (criteria != null && criteria.get(fieldName) != null) {
            return criteria.get(fieldName);
        }

        return null;
    }

    /**
     * A convenience method for updating or creating a criteria with the provided value.
     * <br><br>
     *
     * If the criteria are AdvancedCriteria, an "equals" criterion for the field is combined
     * with the existing criteria using "and".  Otherwise the value is put into the simple
     * criteria map.
     *
     * @param fieldName Field name to add to the criteria of this DSRequest
     * @param value value to be applied
     * @return The previous value if a criteria (non-advanced) is in use, null otherwise.
     * @visibility external
     */
    public Object setCriteriaValue(String fieldName, Object value) {
        Object retValue = null;
        // With AdvancedCriteria the old value is not looked up, so null is returned. The new
        // criterion is combined with "and", so an earlier condition on the same field still
        // applies.
        if (this.getIsAdvancedCriteria()) {
            AdvancedCriteria ac = this.getAdvancedCriteria();
            // Cascade this criterion in an "and"
            SimpleCriterion newCriterion = new SimpleCriterion(fieldName,"equals",value);
            Criterion oldCriterion = ac.asCriterion();

            ac = new AdvancedCriteria(DefaultOperators.And, new Criterion[] {newCriterion, oldCriterion});

            setAdvancedCriteria(ac);
        } else {
            Map criteria = getCriteria();
            retValue = criteria.get(fieldName);
            criteria.put(fieldName, value);
            setCriteria(criteria);
        }
        return retValue;
    }

    /**
    * Sets a value for a given field name.  Puts it in the values if there are any
    * (creating them for an add operation), otherwise puts it in the criteria.
     * @param fieldName Object The field name to set
     * @param value Object The value to set
     * @return DSRequest
    **/
    public DSRequest setFieldValue(Object fieldName, Object value) {
        Map valueSet = getValues();
        // Create a new value map for an add operation that has none
        if (valueSet == null && DataSource.isAdd(getOperationType())) {
            valueSet = new LinkedMap();
            this.setValues(valueSet);
        }
        if (valueSet != null) {
            valueSet.put(fieldName, value);
            return this;
        }
        // Without values, the field goes into the criteria map, and that map may not be stored on
        // the request.
        Map criteria = this.getCriteria();
        if (criteria != null) {
            criteria.put(fieldName, value);
        }
        return this;
    }

    private String dataSourceName;


    /**
    * Fetches the name of the DataSource for which this request is intended.
     * @return String the Data Source Name
    **/
    public String getDataSourceName() {
        return dataSourceName;
    }

    private String repo;

    /**
     * Get the repository name for this request.  May return null, which means that the default
     * repositories should be searched for the DataSource.
     * @return (String) repository name
     */
    public String getRepo() {
        return repo;
    }

    /**
    * Assigns a DataSource name to this request.
     * @param dataSourceName String this name to set
     * @return DSRequest
    **/
    public DSRequest setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
        // The cached DataSource is released, so the next getDataSource() looks it up again under
        // the new name.
        DataSourceManager.free(ds);
        ds = null;
        return this;
    }


    /////////////////////////////////////////////////////////////////////////
    //
    // Helper methods
    //
    /////////////////////////////////////////////////////////////////////////

    /**
     * Get the DataSource instance this request uses, cached after the first lookup.
     * @return (com.belvenix.datasource.DataSource): The dataSource for this
     *         DSRequest, or null if no DataSource name is set.
     * @exception (Exception): If the DataSource lookup fails.
     */
    DataSource ds;
    public DataSource getDataSource()
      throws Exception {
        if (ds == null) {
            if ((getDataSourceName() != null)) {
                // Without a repo the DataSource comes through DataSourceManager. With one it is
                // resolved by name within that repo.
                if (this.getRepo() == null) {
                    ds = DataSourceManager.getDataSource(getDataSourceName(),
                                                            this);
                } else {
                    ds = DataSource.forName(getDataSourceName(),
                                            getRepo(), this);
                }
            }
        }
        return ds;
    }

    /**
     * Set the DataSource instance used by this DSRequest, along with its name.
     */
    public DSRequest setDataSource(DataSource ds) {
        if (this.ds != null) {
            // The previously cached instance is released before being replaced. The new DataSource
            // must not be null, because its name is read.
            DataSourceManager.freeDataSource(this.ds);
        }
        this.ds = ds;
        this.dataSourceName = ds.getName();
        return this;
    }


    /////////////////////////////////////////////////////////////////////////
    //
    // Validation
    //
    /////////////////////////////////////////////////////////////////////////


    /**
     * Returns the validation mode of this request.
     *
     * Property may be set via setValidationMode()
     */
    public String getValidationMode() {
        return (String)requestData.get("validationMode");
    }

    /**
     * Sets the validation mode for this request.
     * @param validationMode (String): the validation mode
     * @return DSRequest this (for easy chaining)
     */
    public DSRequest setValidationMode(String validationMode) {
        requestData.put("validationMode", validationMode);
        return this;
    }

    /**
    * Perform validation on the current values for this DSRequest, using the DataSource of
    * this request.  Returns an ErrorReport, or null if no validation errors are present.
     * @return ErrorReport
     * @throws Exception generic exception
     */
    public ErrorReport validate() throws Exception {
        List l = DataSource.validateDSRequest(getDataSource(), this);

        if (l != null) {
            // Only the first ErrorReport is returned.
            return (ErrorReport)l.get(0);
        }
        return null;
    }

    boolean requestStarted = false;

    /**
     * Has the server logic started processing this dsRequest?
     * @return (boolean): true / false
     */
    public boolean getRequestStarted() {
        return requestStarted;
    }

    /**
     * Marks this dsRequest as having been started by server code
     * @param newValue (boolean): true / false
     * @return DSRequest
     */
    public DSRequest setRequestStarted(boolean newValue) {
        requestStarted = newValue;
        return this;
    }


    /////////////////////////////////////////////////////////////////////////
    //
    // Execute
    //
    /////////////////////////////////////////////////////////////////////////

    /**
    * Executes this DSRequest.
    *
    * Performs security checks, handles upload errors, applies field-level processing for
    * add and update operations, runs the request through DMI or the application, fetches
    * values of included fields from related DataSources for fetches, and handles
    * server-side export and mail definitions of the operation binding.
     * @throws Exception generic Exception
     * @return DSResponse
    **/
    public DSResponse execute()
      throws Exception {
        try {
            if (DataSource.isFetch(getOperationType()))
            {
                // The includeFrom list is built before the security check, because
                // checkRelatedSecurity walks this same list when no field name is given. The
                // getDataSource() argument is evaluated before the call, so the cached ds field
                // that buildIncludeFromDefinitions reads is already set.
                includeFrom = buildIncludeFromDefinitions(getDataSource(), true, null);
            }
            // If this request did not pass all of its security checks,
            // throw a security exception.
            if (!passesSecurityChecks()) {
                throw new java.lang.SecurityException(securityFailureMessage);
            }
            if (getUploadedFiles() != null) {
                config.getInt("DSRequest.maxUploadFileSize", 0);
                // Return the errors recorded on any uploaded file
                DSResponse dsResponse = null;
                // Each uploaded file that carries errors replaces dsResponse. The response
                // returned therefore holds the errors of the last such file only, and it asks for
                // the connection to be closed.
                Iterator i = getUploadedFiles().iterator();
                while (i.hasNext()) {
                    ISCFileItem file = (ISCFileItem)i.next();
                    List errors = file.getErrors();
                    if (errors != null)
                    {
                        dsResponse = new DSResponse(getDataSource());
                        dsResponse.setErrors(errors);
                        dsResponse.requestConnectionClose();
                    }
                }
                if (dsResponse != null)
                {
                    return dsResponse;
                }
            }
            // Only do this processing if we haven't passed through a DMI
            DSResponse dsResponse = null;
            // The field processing below is skipped once a DMI has handled the request.
            // hashFieldValues is not idempotent, because running it twice would hash the hash.
            if (!beenThroughDMI) {
                DeclarativeSecurity.performFieldLevelDSRequestChecks(this);
                if (rpc != null) {
                    rpc.applyEarlierResponseValues(this);
                }
                // The order matters. Disallowed values are removed first, then values are hashed,
                // and only then are the modifier/creator fields filled. Because that fill runs
                // last, those typed fields get values even when they are marked canSave false.
                if ("update".equals(getOperationType()) || "add".equals(getOperationType())) {
                    // Remove values of fields that may not be saved
                    removeIllegalValues();

                    hashFieldValues();

                    populateModifierAndCreatorFields("add".equals(getOperationType()));

                    // Put the streams of uploaded files into the values
                    List files = getUploadedFiles();
                    if (files != null) {
                        for (Object f : files) {
                            ISCFileItem file = (ISCFileItem) f;
                            this.getValues().put(file.getFieldName(), file.getInputStream());
                        }
                    }
                }

                if (getDataSource() != null) {
                    // Criteria are normalized before trimCriteria, so the primary-key subset is
                    // taken from the normalized form.
                    setCriteria(this.getDataSource().normalizeAdvancedCriteria(this.getCriteria()));
                }

                trimCriteria();

                dsResponse = DataSourceDMI.execute(this, rpc, context);

            }


            if (dsResponse == null) {
                // Fall back to app-based processing
                dsResponse = getApp().execute(this, context);
            }
            if (dsResponse != null) {
                dsResponse.setOperationType(getOperationType());
            }

            // Related values are fetched before the manual filter and sort, because those steps
            // may test fields that only fetchRelatedValues fills in.
            if (DataSource.isFetch(getOperationType())) {
                // Deal with all related fields
                fetchRelatedValues(dsResponse);
                // Re-apply criteria and sort that could not be applied by the query
                applyManualFilterAndSort(dsResponse);
            }

            // Look for an "outputs" attribute in the operationBinding
            List outputColumns = null;

            Map operationBinding = null;
            DataSource ds = this.getDataSource();
            if (ds != null) {
                operationBinding = ds.getOperationBinding(this.getOperationType(),this.getOperationId());
            }
            // The binding's outputs string is split on commas and trimmed, so "id, name" becomes
            // ["id", "name"].
            if (operationBinding != null && operationBinding.get("outputs") != null) {
                String outputString = (String) operationBinding.get("outputs");
                String[] outputArray = outputString.split(",");
                outputColumns = new ArrayList();
                for (int i = 0;i < outputArray.length;i++) {
                    outputColumns.add(outputArray[i].trim());
                }
            }

            // When the binding declares no outputs, every client output must be either a field of
            // this DataSource or a dynamic inclusion, or the whole client list is ignored. When
            // the binding does declare outputs, the client list is used only if it is a subset of
            // them.
            if (!"loadSchema".equals(getOperationType()) && outputs() != null) {
                if (outputColumns == null) {
                    List fieldNames = ds.getFieldNames();
                    boolean ok = true;
                    outputColumns = new ArrayList();
                    for (Iterator i = outputs.iterator();i.hasNext();) {
                        String outputName = (String)i.next();
                        if (fieldNames.contains(outputName)) {
                            outputColumns.add(outputName);
                        } else if (!IncludeFromDefinition.isDynamicInclusion(outputName)){
                            ok = false;
                            break;
                        } else {
                            // Dynamic includeFrom definition
                            outputColumns.add(new IncludeFromDefinition(outputName, this).getThisFieldName());
                        }
                    }
                    if (!ok) {
                        log.warn("The dsRequest contains a client-specified 'outputs' which contains a reference to a field that is not on this DataSource and is not a dynamic reference to a field on another DataSource.  Ignoring the client-specified value.");
                        outputColumns = null;
                    }
                } else {
                    if (outputColumns.containsAll(outputs())) {
                        outputColumns = outputs();
                    } else {
                        log.warn("The dsRequest contains a client-specified 'outputs', but this is not a subset of the server-specified 'outputs' for this operation binding (" + this.getOperationId() + "). Ignoring the client-specified value.");
                    }
                }
                consolidatedOutputs = outputColumns;
            }
            if (!"loadSchema".equals(this.getOperationType())) {
                DeclarativeSecurity.applyCreatorOverridesToResultSet(dsResponse.getDataList(), this);
            }

            // Export settings from the operation binding
            if (operationBinding != null) {
                if (operationBinding.containsKey("exportResults")) dsResponse.setExportResults((Boolean)operationBinding.get("exportResults"));
                if (operationBinding.containsKey("exportFilename")) dsResponse.setExportFilename((String)operationBinding.get("exportFilename"));
                if (operationBinding.containsKey("exportAs")) dsResponse.setExportAs((String)operationBinding.get("exportAs"));
                if (operationBinding.containsKey("exportDelimiter")) dsResponse.setExportDelimiter((String)operationBinding.get("exportDelimiter"));
                if (operationBinding.containsKey("exportTitleSeparatorChar")) dsResponse.setExportTitleSeparatorChar((String)operationBinding.get("exportTitleSeparatorChar"));
                if (operationBinding.containsKey("lineBreakStyle")) dsResponse.setLineBreakStyle((String)operationBinding.get("lineBreakStyle"));
                if (operationBinding.containsKey("exportDisplay")) dsResponse.setExportDisplay((String)operationBinding.get("exportDisplay"));
                if (operationBinding.containsKey("exportHeader")) dsResponse.setExportHeader((String)operationBinding.get("exportHeader"));
                if (operationBinding.containsKey("exportFooter")) dsResponse.setExportFooter((String)operationBinding.get("exportFooter"));
                if (operationBinding.containsKey("exportFields")) {
                    Map map = (Map)operationBinding.get("exportFields");
                    // Only the value under the first key of the exportFields map is used, and only
                    // when that value is a List.
                    Object value = map.get(map.keySet().toArray()[0]);
                    if (value instanceof List) dsResponse.setExportFields((List)value);
                }
            }
            // Export to the filesystem runs only for requests with no RPCManager. Settings the
            // response lacks are then copied from this request.
            if (getRPCManager() == null && shouldExportToFilesystem()) {

                // Server-side export: settings missing on the DSResponse are taken
                // from the DSRequest
                copyExportSettingsToResponse(dsResponse);

                List data = new ArrayList();
                Iterator iterator = null;

                Object initData = dsResponse.getData();
                if (initData instanceof List) {
                    data = (List)initData;
                } else if (initData instanceof Object[]) {
                    Object[] arr = ((Object[])initData);
                    for (int i = 0;i < arr.length;i++) {
                        data.add(arr[i]);
                    }
                } else if (initData instanceof Iterator) {
                    iterator = (Iterator)initData;
                } else {
                    data.add(initData);
                }

                Map fieldMap = getExportFieldTitles();
                boolean receivedTitleMap = true;
                // A title map supplied by the caller is left untouched. Titles are generated only
                // when none was supplied.
                if (fieldMap == null) {
                    fieldMap = new HashMap();
                    receivedTitleMap = false;
                }

                ds = dsResponse.getDataSource() != null ? dsResponse.getDataSource() :this.getDataSource();
                List fieldNames = dsResponse.getExportFields();
                List finalFields = new ArrayList();
                if (fieldNames == null || fieldNames.isEmpty()) {
                    fieldNames = ds.getFieldNames();
                }

                String exportAs = dsResponse.getExportAs();
                if (exportAs != null) exportAs = exportAs.toLowerCase();
                if (exportAs == null) exportAs = "csv";
                String lineBreakStyle = dsResponse.getLineBreakStyle();
                if (lineBreakStyle != null) lineBreakStyle = lineBreakStyle.toLowerCase();

                String separatorChar = dsResponse.getExportTitleSeparatorChar();
                for (int i = 0; i < fieldNames.size();i++) {
                    String fieldName = (String)fieldNames.get(i);
                    String fieldTitle = fieldName;

                    DSField field = ds.getField(fieldName);
                    if (field != null && !field.getBoolean("hidden")) {
                        fieldTitle = (field.getProperty("exportTitle") != null ?
                                                 field.getProperty("exportTitle") :
                                                 field.getTitle());
                    }

                    // convert the title if we are doing XML
                    if (exportAs.equals("xml")) {
                        if (separatorChar == null) {
                            separatorChar = "";
                        }
                        if (fieldTitle == null) {
                            fieldTitle = fieldName;
                        }
                        // Replace the characters $, &, <, >, (, ) and space with the separatorChar
                        fieldTitle = (fieldTitle.replaceAll("[$&<>() ]", separatorChar));
                    }

                    // Don't overwrite anything in a fieldMap passed in externally
                    if (!receivedTitleMap) {
                        fieldMap.put(fieldName,fieldTitle);
                    }
                    finalFields.add(fieldName);
                }

                Map settings = new LinkedMap();
                settings.put("exportAs", exportAs);
                settings.put("lineBreakStyle", lineBreakStyle);
                settings.put("exportDelimiter", dsResponse.getExportDelimiter());
                settings.put("dataSource", ds);
                settings.put("exportFields", finalFields);
                settings.put("exportHeader", dsResponse.getExportHeader());
                settings.put("exportFooter", dsResponse.getExportFooter());
                DataExport de = DataExport.getDataExport(settings, this);

                String qname = config.getPath("export.location");
                if (qname == null) {
                    qname = "";
                }
                if (!qname.endsWith("/") && qname.length() > 0) {
                    qname += "/";
                }
                // The export location is captured before the client-controllable exportPath and
                // filename are appended. The containment check below is therefore made against the
                // configured location alone. Example: location "/var/exp", path "daily", file
                // "a.csv" gives "/var/exp/daily/a.csv". An unset location gives a relative path,
                // which is checked against the working directory.
                String exportLocation = qname;
                if (dsResponse.getExportPath() != null) qname += dsResponse.getExportPath();
                if (!qname.endsWith("/") && qname.length() > 0) {
                    qname += "/";
                }
                String fileName = dsResponse.getExportFilename();
                if (fileName == null) fileName = "export";
                if (fileName.indexOf(".") == -1) fileName += "." + (exportAs.equals("ooxml") ? "xlsx" : exportAs);
                qname += fileName;
                // This check has to stay before the FileOutputStream is created, because opening
                // the stream creates or truncates the file on disk.
                if (!isWithinFolder(exportLocation, qname)) {
                    throw new java.lang.SecurityException("Export file '" + qname + "' is outside the export location");
                }
                OutputStream os = new BufferedOutputStream(new FileOutputStream(qname));

                if (iterator == null) {
                    iterator = data.iterator();
                }


                try {
                    de.exportResultSet(iterator, fieldMap, os);
                } finally {
                    os.close();
                }
            }


            if(operationBinding != null && operationBinding.get("mail") != null) {
                // The flag is set before any message is built, so a mail definition is sent at
                // most once for this request object even if execute() runs again.
                if (!beenThroughMailProcessing) {
                    beenThroughMailProcessing = true;
                    List mailDefs;
                    if (!(operationBinding.get("mail") instanceof List)) {
                        // A single mail definition is wrapped in a list so both forms go through
                        // one loop.
                        mailDefs = new ArrayList();
                        mailDefs.add(operationBinding.get("mail"));
                    } else {
                        mailDefs = (List)operationBinding.get("mail");
                    }

                    for (Iterator i = mailDefs.iterator();i.hasNext();) {
                        Map mail = (Map)i.next();
                        Object baseData = dsResponse.getData();
                        String msgData = (String)mail.get("messageData");

                        // Allow default message data to be redirected at an arbitrary source
                        if (msgData != null) {
                            baseData = Velocity.evaluate(msgData, Velocity.getStandardContextMap(this));
                        }

                        List data = null;
                        if (mail.get("multiple") != null) {
                            Boolean multiple = (Boolean) mail.get("multiple");
                            // When multiple is false, only the first record (or the single
                            // non-list object) is mailed.
                            if (!multiple) {
                                // Force a single piece of mail - just take the first
                                data = new ArrayList();
                                if (baseData instanceof List) {
                                    if (!((List)baseData).isEmpty()) data.add(((List)baseData).get(0));
                                } else {
                                    data.add(baseData);
                                }
                            }
                        }
                        if (data == null) {
                            // If baseData is a list, treat as multiple
                            if (baseData instanceof List) {
                                data = (List)baseData;
                            } else {
                                data = new ArrayList();
                                if (baseData != null) {
                                    data.add(baseData);
                                }
                            }
                        }

                        // Exactly one of messageTemplate and templateFile is expected
                        String messageTemplate = (String)mail.get("messageTemplate");
                        String templateFile = (String)mail.get("templateFile");

                        if (templateFile == null && messageTemplate == null) {
                            log.warn("DataSource " + this.getDataSourceName() + ", operation " + operationBinding.get("operationId")+ ": A <mail> defiition is given, but it does not provide a templateFile property or a <messageTemplate> element. One of these is required - it will form the body of the email.");
                            continue;
                        } else if (templateFile != null && messageTemplate != null) {
                            log.warn("DataSource " + this.getDataSourceName() + ", operation " + operationBinding.get("operationId")+ ": The <mail> defiition for this operation provides both a templateFile property and a <messageTemplate> element. Only one of these is allowed - ignoring the templateFile property.");
                        }

                        for (Iterator j = data.iterator();j.hasNext();) {
                            Object nextItem = j.next();

                            Map item;
                            if (nextItem instanceof Map) {
                                // The record is copied, so the map merged into the Velocity
                                // context is not the one held in the response data.
                                item = new HashMap((Map)nextItem);
                            } else if (nextItem instanceof JSONFilter){
                                nextItem = ((JSONFilter)nextItem).getObj();
                                if (nextItem instanceof Map) {
                                    item = new HashMap((Map)nextItem);
                                } else {
                                    log.warn("Encountered non-Map object [" + nextItem + "] while processing email definitions");
                                    continue;
                                }
                            } else {
                                log.warn("Encountered non-Map object [" + nextItem + "] while processing email definitions");
                                continue;
                            }

                            TemplatedMailMessage msg = new TemplatedMailMessage();

                            if (mail.get("from") != null) {
                                msg.setFrom((String)mail.get("from"));
                            }
                            if (mail.get("replyTo") != null) {
                                msg.setReplyTo((String)mail.get("replyTo"));
                            }

                            if (mail.get("to") != null) {
                                msg.addRecipients((String)mail.get("to"), Message.RecipientType.TO);
                            }
                            if (mail.get("cc") != null) {
                                msg.addRecipients((String)mail.get("cc"), Message.RecipientType.CC);
                            }
                            if (mail.get("bcc") != null) {
                                msg.addRecipients((String)mail.get("bcc"), Message.RecipientType.BCC);
                            }
                            if (mail.get("subject") != null) {
                                msg.setSubject((String)mail.get("subject"));
                            }

                            // Build up the complete context map for velocity
                            Map contextMap = DataTools.mapMerge(Velocity.getStandardContextMap(this), item);
                            msg.setContextMap(contextMap);
                            msg.setMessageTemplate(messageTemplate);
                            msg.setTemplateFile(messageTemplate != null ? null : templateFile);

                            msg.buildMessage(new HashMap(), null);
                            // A send failure is logged and does not stop the messages that follow.
                            try {
                                msg.send();
                            } catch (Exception e) {
                                log.warn(e);
                                e.printStackTrace();
                            }

                        }
                    }
                }
            }

            return dsResponse;
        } finally {
            // Resources are freed in finally, so they are released even when execute() throws.
            // Requests that are part of a transaction turn freeOnExecute off and keep theirs.
            if (getFreeOnExecute()) {
                    this.freeResources();

                    // Also free the DataSources held by the RPCManager, if one is being used.
                    if (getRPCManager() != null) {
                        getRPCManager().freeDataSources();
                    }
            }
        }
    }




    /////////////////////////////////////////////////////////////////////////
    //
    // Processing for trimming criteria params
    //
    /////////////////////////////////////////////////////////////////////////

    // Whether the given path resolves to a location inside the given folder
    // (an empty folder means the current working directory)
    public static boolean isWithinFolder(String folder, String path) throws java.io.IOException {
        // Both paths are made canonical first, so ".." segments and symbolic links are resolved
        // before the prefix test. Each side is judged by where it really points, not by how it is
        // spelled.
        String base = new File(folder.length() > 0 ? folder : ".").getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // The prefix ends in a separator so that a sibling folder sharing the name's start does
        // not pass. With base "/data/exp", the target "/data/exp2/a.csv" fails, because the prefix
        // tested is "/data/exp/". A target equal to the folder itself also fails, since it lacks
        // the trailing separator.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    // Unless multi-row updates are allowed, reduce the criteria of remove/update/replace
    // operations to the primary keys
    private DSRequest trimCriteria() throws Exception {

        String opType = this.getOperationType();
        // Unless multi-row updates are allowed, criteria for remove, update and replace are cut
        // down to the primary keys. Example: {id: 5, name: "x"} with key [id] becomes {id: 5}.
        if (!this.getAllowMultiUpdate() && (DataSource.isRemove(opType) || DataSource.isUpdate(opType) || "replace".equals(opType))) {

            // the creator restriction that creatorOverrides added stays beside the primary keys
            List keys = new ArrayList(this.getDataSource().getPrimaryKeys());
            String creatorField = DeclarativeSecurity.getCreatorFieldName(this.getDataSource());
            if (creatorField != null) keys.add(creatorField);
            this.setCriteria(DataTools.subsetMap(this.getCriteria(), keys));
            // Without a value for each primary key the operation would have no key at all.
            List primaryKeys = this.getDataSource().getPrimaryKeys();
            Map criteria = this.getCriteria();
            if (!primaryKeys.isEmpty() && (criteria == null || !criteria.keySet().containsAll(primaryKeys) || criteria.containsValue(null))) {
                throw new UpdateWithoutPKException("Criteria for a " + opType + " operation lack a value for the primary key(s) " + primaryKeys);
            }
        }
        return this;
    }





    /////////////////////////////////////////////////////////////////////////
    //
    // Export Processing
    //
    /////////////////////////////////////////////////////////////////////////

    /**
    * Copies the export settings of this request into the DSResponse where the response
     * does not already have them set.  exportResults is always copied.
     * @param dsResponse the response to update
     * @return the DSRequest
    **/
    public DSRequest copyExportSettingsToResponse(DSResponse dsResponse) {

        // exportResults is always overwritten. The other settings are copied only where the
        // response has none.
        dsResponse.setExportResults(this.getExportResults());

        if ((dsResponse.getExportAs() == null || "".equals(dsResponse.getExportAs()))) {
            dsResponse.setExportAs(this.getExportAs());
        }
        if ((dsResponse.getExportFilename() == null || "".equals(dsResponse.getExportFilename()))) {
            dsResponse.setExportFilename(this.getExportFilename());
        }
        if ((dsResponse.getExportPath() == null || "".equals(dsResponse.getExportPath()))) {
            dsResponse.setExportPath(this.getExportPath());
        }
        if ((dsResponse.getExportDelimiter() == null || "".equals(dsResponse.getExportDelimiter()))) {
            dsResponse.setExportDelimiter(this.getExportDelimiter());
        }
        if ((dsResponse.getExportDisplay() == null || "".equals(dsResponse.getExportDisplay()))) {
            dsResponse.setExportDisplay(this.getExportDisplay());
        }
        if ((dsResponse.getLineBreakStyle() == null || "".equals(dsResponse.getLineBreakStyle()))) {
            dsResponse.setLineBreakStyle(this.getLineBreakStyle());
        }
        if (dsResponse.getExportFields() == null || dsResponse.getExportFields().isEmpty()) {
            dsResponse.setExportFields(this.getExportFields());
        }
        if (dsResponse.getExportFieldTitles() == null || dsResponse.getExportFieldTitles().isEmpty()) {
            dsResponse.setExportFieldTitles(this.getExportFieldTitles());
        }
        if (dsResponse.getExportHeader() == null || dsResponse.getExportHeader().length() == 0) {
            dsResponse.setExportHeader(this.getExportHeader());
        }
        if (dsResponse.getExportFooter() == null || dsResponse.getExportFooter().length() == 0) {
            dsResponse.setExportFooter(this.getExportFooter());
        }
        if (dsResponse.getExportTitleSeparatorChar() == null) {
            dsResponse.setExportTitleSeparatorChar(this.getExportTitleSeparatorChar());
        }

        if (dsResponse.shouldExportToClient() == null) {
            dsResponse.setExportToClient(this.shouldExportToClient());
        }
        if (dsResponse.shouldExportToFilesystem() == null) {
            dsResponse.setExportToFilesystem(this.shouldExportToFilesystem());
        }

        return this;
    }




    /////////////////////////////////////////////////////////////////////////
    //
    // Template Context
    //
    /////////////////////////////////////////////////////////////////////////
    Map templateContext = new HashMap();


	public DSRequest addToTemplateContext(String name, Object value)
		 {
		templateContext.put(name, value);
		return this;
	}

	public Map getTemplateContext()
		 {
		return templateContext;
	}



	public static final String BUILTIN_APPLICATION = "builtinApplication";

    /**
    * Frees resources if that has not been done yet.
    * @exception Throwable on finalize()
    */
    @Override
    public void finalize()
      throws Throwable {
        // Resources are freed here only if nothing freed them earlier.
        if (!resourcesFreed) {
            freeResources();
        }
    }

    /**
     * Returns the appID of this dsRequest, stored as the "appID" parameter.
     */
    public String getAppID() {
        return (String)getParameter("appID");
    }

    /**
     * Set the appID of this dsRequest object.
     * <p>See {@link com.belvenix.datasource.DSRequest#getAppID()} for more details.</p>
     *
     * @param appID (String):
     * @return (com.belvenix.datasource.DSRequest):
     */
    public DSRequest setAppID(String appID) {
        this.setParameter("appID", appID);
        // The cached application is cleared, so getApp() looks up the new id.
        this.app = null;
        return this;
    }

    /**
     * Retrieve the application object associated with this dsRequest (defined by the appID).
     * <p>If one is not already set, it is looked up via {@link AppBase#findByAppID(String)}.</P>
     * @return AppBase
     */
    public AppBase getApp() throws Exception {
        if (this.app == null) {
            this.app = AppBase.findByAppID(this.getAppID());
        }
        return this.app;
    }


    private boolean _allowMultiUpdate = false;

    /**
     * Allow this request to update multiple rows at once.
     * @param newValue (boolean):
     * @return DSRequest
     */
    public DSRequest setAllowMultiUpdate(boolean newValue) {
        this._allowMultiUpdate = newValue;
        return this;
    }

    /**
     * Is this request allowed to update multiple rows at once?  The operation binding's
     * allowMultiUpdate setting takes priority.
     * @return (boolean): true / false
     */
    public boolean getAllowMultiUpdate() {
        Map opBinding=null;
        try {
            // A setting on the operation binding wins over the request's own flag. A lookup
            // failure, such as having no DataSource, leaves the request flag in force.
            opBinding = getDataSource().getOperationBinding(getOperationType(), getOperationId());
        } catch (Exception ignore) {

        }
        if(opBinding!=null){
            Boolean multiUpdate = (Boolean) opBinding.get("allowMultiUpdate");
            if(multiUpdate !=null){
                return multiUpdate.booleanValue();
            }

        }
        return this._allowMultiUpdate;
    }

    private Object constraints = null;

    /**
    * Returns the constraints of this request.
    **/
    public java.lang.Object constraints() {
        return constraints;
    }

    /**
     * @param obj Object
     * @return DSRequest 
    **/
    public DSRequest addConstraints(java.lang.Object obj) {
        if (obj == null) return this;
        if (constraints == null) {
            constraints = new ArrayList();
        }
        List newConstraints = DataTools.makeListIfSingle(obj);
        // "*" clears the list to null, meaning no constraints. A later call starts a new list.
        if (newConstraints.contains("*")) {
            constraints = null;
            return this;
        }
        DataTools.addDisjunctionToSet((List) constraints, newConstraints);
        return this;
    }

    public List getOutputs(){
        return this.outputs;
    }
    private List outputs = null;

    /**
     * A list of outputs that you want to include - this corresponds to your query's <b>select</b> list.
     * @return The outputs list
     * @visibility external
      */
    public List outputs() {
        return this.outputs;
    }

    public DSRequest setOutputs(List outputs){
        this.outputs = outputs;
        return this;
    }
    /**
     * Add some series of outputs to this DSRequest.  If "*" is among the outputs,
     * the outputs are cleared so that all available outputs will be included.
     *
     * @param obj Object - a single or supported collection of fields to include in this request
     * @return the DSRequest
     */
    public DSRequest addOutputs(Object obj) {
        if (obj == null) return this;
        if (outputs == null) {
            outputs = new ArrayList();
        }
        List addedOutputs = DataTools.makeListIfSingle(obj);
        // "*" resets outputs to null, so all outputs are returned. A later call starts a new list.
        if (addedOutputs.contains("*")) {
            outputs = null;
            return this;
        }
        DataTools.addDisjunctionToSet(outputs, addedOutputs);
        return this;
    }

    private List additionalOutputs = null;

    /*
    * Get additional outputs from the "additionalOutputs" request parameter, a comma-separated list
    * of "name:includeFrom" entries.  For each entry a transient text field (DSField) is created.
    */
    public List getAdditionalOutputs(){
        // The result is built once and cached, so a later change to the "additionalOutputs"
        // parameter has no effect.
        if(additionalOutputs == null){
            additionalOutputs = new ArrayList();

            String additionalOutputsString = (String) getParameter("additionalOutputs");
            if(additionalOutputsString !=null){
                // split on comma
                String []additionalOutputsList = additionalOutputsString.split(",");

                for (String singleAdditionalOutput : additionalOutputsList) {
                    // Entries without ":" are ignored. "custName:customer.name" gives a field
                    // named custName included from customer.name. ":customer.name" gives the name
                    // "name".
                    if(singleAdditionalOutput.contains(":")){
                        String[] properties = singleAdditionalOutput.split(":");

                        Map fieldData = new HashMap();
                        fieldData.put("includeFrom",properties[1]);
                        if(properties[0] == null || properties[0].trim().equals("")){
                            if(properties[1].contains(".")){
                                fieldData.put("name",properties[1].substring(properties[1].lastIndexOf(".")+1));
                            }else{
                                fieldData.put("name",properties[1]);
                            }
                        }else{
                            fieldData.put("name", properties[0]);
                        }

                        fieldData.put("type","text");
                        additionalOutputs.add(new DSField(fieldData));
                    }
                }

            }
        }
        return additionalOutputs;
    }

    // Useful info from the operation config
    private Map operationConfig = null;

    /**
     * Return the operation config - a Map of properties from the server-side operation
     * definition merged with those specified by the client in "operationConfig".
     @return Map an OperationConfig
    **/
    public java.util.Map operationConfig() {
        return operationConfig;
    }


    public DSRequest setOperationConfig(Map operationConfig){
        this.operationConfig = operationConfig;
        return this;
    }

    public Map getOperationConfig() {
        return operationConfig;
    }

    /**
     * Get a property that was provided by the operation config for this dsRequest. Returns null if either there is no
     * operationconfig or if the property is not set.
     * @param property (String):
     * @return Object
     */
    public Object getOperationProperty(String property) {
        if(operationConfig!=null && property != null){
            return operationConfig.get(property);
        }else{
            return null;
        }
    }
    /**
     * Get a property that was provided by the operation config for this dsRequest. Returns the provided defaultValue if either there is no
     * operationconfig or if the property is not set.
     * @param property (String):
     * @param defaultValue (Object): value to return if there is no operationConfig or property not set
     * @return Object
     */
    public Object getOperationProperty(String property, Object defaultValue) {
        Object value = getOperationProperty(property);
        if(value != null){
            return value;
        }else{
            return defaultValue;
        }

    }

    /**
     * Set an OperationProperty value, creating the operation config if necessary.
     * @param property (String):
     * @param value (Object):
     * @return (com.belvenix.datasource.DSRequest):
     */
    public DSRequest setOperationProperty(String property, Object value) {
        // The operation config is created on first use, and a null property name is ignored.
        if(operationConfig == null){
            operationConfig = new HashMap();
        }
        if(property != null) {
            operationConfig.put(property, value);
        }
        return this;
    }

    private boolean forceInvalidateCache = false;

    /**
    * Whether this request forces cache invalidation.
     @return boolean true / false
    */
    public boolean forceInvalidateCache() {
        return forceInvalidateCache;
    }
    public DSRequest forceInvalidateCache(boolean value) {
        this.forceInvalidateCache = value;
        return this;
    }

    /**
     * Replaces the values of this request with validated values, keeping the original
     * values available through getUnvalidatedValues().  Only the first call has an effect.
     *
     * @param values object
     * @return DSRequest
     */
    public DSRequest setValidatedValues(Object values) {
        // Only the first call takes effect, so the originals saved under "_unvalidatedValues" are
        // the values from before any validation.
        if (requestData.containsKey("_unvalidatedValues")) {
            log.warn("setValidatedValues called more than once for this DSRequest object");
            return this;
        }

        requestData.put("_unvalidatedValues", this.getRawValues());

        this.setValues(values);
        return this;
    }

    /**
     * If setValidatedValues has been called, this method will return the unvalidated values, so you can see what was passed into this dsRequest in the first place.
     * @return java.lang.Object Raw values
    */
    public java.lang.Object getUnvalidatedValues() {
        if (requestData.containsKey("_unvalidatedValues")) return requestData.get("_unvalidatedValues");

        // Otherwise, just return what we have now
        return this.getRawValues();
    }

    /*
    * DSRequest properties to support export processing
    */
    public boolean getExportResults() {
        // An absent flag reads as false. A present one must be a Boolean.
        if (this.getParameter("exportResults") == null)
            return false;
        return (Boolean) this.getParameter("exportResults");
    }
    public DSRequest setExportResults(Boolean exportResults) {
        if (exportResults == null) exportResults = Boolean.FALSE;
        this.setParameter("exportResults", exportResults);
        return this;
    }
    public DSRequest setExportResults(boolean exportResults) {
        this.setParameter("exportResults", new Boolean(exportResults));
        return this;
    }
    public String getExportAs() {
        return (String)this.getParameter("exportAs");
    }
    public DSRequest setExportAs(String exportAs) {
        this.setParameter("exportAs", exportAs);
        return this;
    }
    public String getExportDelimiter() {
        return (String)this.getParameter("exportDelimiter");
    }
    public DSRequest setExportDelimiter(String exportDelimiter) {
        this.setParameter("exportDelimiter", exportDelimiter);
        return this;
    }
    public String getExportTitleSeparatorChar() {
        return (String)this.getParameter("exportTitleSeparatorChar");
    }
    public DSRequest setExportTitleSeparatorChar(String exportTitleSeparatorChar) {
        this.setParameter("exportTitleSeparatorChar", exportTitleSeparatorChar);
        return this;
    }
    public String getExportFilename() {
        return (String)this.getParameter("exportFilename");
    }
    public DSRequest setExportFilename(String exportFilename) {
        this.setParameter("exportFilename", exportFilename);
        return this;
    }
    public String getExportPath() {
        return (String)this.getParameter("exportPath");
    }
    public DSRequest setExportPath(String exportPath) {
        this.setParameter("exportPath", exportPath);
        return this;
    }
    public String getExportDisplay() {
        return (String)this.getParameter("exportDisplay");
    }
    public DSRequest setExportDisplay(String exportDisplay) {
        this.setParameter("exportDisplay", exportDisplay);
        return this;
    }
    public String getLineBreakStyle() {
        return (String)this.getParameter("lineBreakStyle");
    }
    public DSRequest setLineBreakStyle(String lineBreakStyle) {
        this.setParameter("lineBreakStyle", lineBreakStyle);
        return this;
    }
    public List getExportFields() {
        return (List)this.getParameter("exportFields");
    }
    public DSRequest setExportFields(List exportFields) {
        this.setParameter("exportFields", exportFields);
        return this;
    }
    public Map getExportFieldTitles() {
        return (Map)this.getParameter("exportFieldTitles");
    }
    public DSRequest setExportFieldTitles(Map exportFieldTitles) {
        this.setParameter("exportFieldTitles", exportFieldTitles);
        return this;
    }
    public String getExportHeader() {
        return (String)this.getParameter("exportHeader");
    }
    public DSRequest setExportHeader(String exportHeader) {
        this.setParameter("exportHeader", exportHeader);
        return this;
    }
    public String getExportFooter() {
        return (String)this.getParameter("exportFooter");
    }
    public DSRequest setExportFooter(String exportFooter) {
        this.setParameter("exportFooter", exportFooter);
        return this;
    }

    public DSRequest setStreamResults(boolean streamResults) {
        this.setParameter("streamResults", streamResults);
        return this;
    }
    public boolean shouldStreamResults() {
        return DataTools.asBoolean(this.getParameter("streamResults"), false);
    }

    public DSRequest setExportToFilesystem(boolean exportToFilesystem) {
        this.setParameter("exportToFilesystem", exportToFilesystem);
        return this;
    }
    public boolean shouldExportToFilesystem() {
        return DataTools.asBoolean(this.getParameter("exportToFilesystem"), false);
    }
    public DSRequest setExportToClient(boolean exportToClient) {
        this.setParameter("exportToClient", exportToClient);
        return this;
    }
    public boolean shouldExportToClient() {
        // Export to the client defaults to true when unset.
        return DataTools.asBoolean(this.getParameter("exportToClient"), true);
    }


    public Boolean getREST() {
        // Only an explicit TRUE counts. Null reads as false.
        return Boolean.TRUE.equals((Boolean)this.getParameter("REST"));
    }

    /**
     * Setter for the REST flag.
     * <p>
     * @param isREST (Boolean):
     * @return DSRequest
     */
    public DSRequest setREST(Boolean isREST) {
        this.setParameter("REST", isREST);
        return this;
    }
    public String getDataFormat() {
        return (String)this.getParameter("dataFormat");
    }
    public DSRequest setDataFormat(String dataFormat) {
        // Only "xml" or "json" in any case is accepted, and null fails the check too. The value is
        // stored in lower case.
        if (!"xml".equalsIgnoreCase(dataFormat) && !"json".equalsIgnoreCase(dataFormat)) {
            throw new IllegalArgumentException("Accepted values: xml, json. Passed value:" + dataFormat);
        }
        this.setParameter("dataFormat", dataFormat.toLowerCase());
        return this;
    }
    public Boolean getWrapJSONResponses() {
        return Boolean.TRUE.equals(this.getParameter("wrapJSONResponses"));
    }
    public DSRequest setWrapJSONResponses(Boolean wrapJSONResponses) {
        this.setParameter("wrapJSONResponses", wrapJSONResponses);
        return this;
    }

    /**
     * Gets the string to prepend to an outgoing JSON response.
     * Property value may be set via setJsonPrefix(String)
     @return String the Json Prefix
     @see com.belvenix.datasource.DSRequest#setJsonPrefix(String)
    **/
    public String getJsonPrefix() {
        return (String)this.getParameter("jsonPrefix");
    }
    /**
     * Sets the string to prepend to an outgoing JSON response.
     *
     * Field value may be retrieved via getJsonPrefix
     * @param jsonPrefix String The prefix to set
     @return DSRequest
     *
     @see com.belvenix.datasource.DSRequest#getJsonPrefix()
    **/
    public DSRequest setJsonPrefix(String jsonPrefix) {
        this.setParameter("jsonPrefix", jsonPrefix);
        return this;
    }

    /**
     * Gets the string to append to an outgoing JSON response.
     * Property value may be set via {@link #setJsonSuffix(String)}
     @return String the Json Suffix
     @see com.belvenix.datasource.DSRequest#setJsonSuffix(String)
    **/
    public String getJsonSuffix() {
        return (String)this.getParameter("jsonSuffix");
    }
    /**
     * Sets the string to append to an outgoing JSON response.
     *
     * Field value may be retrieved via {@link #getJsonSuffix()}
     * @param jsonSuffix String The suffix to set
     @return DSRequest
     *
     @see com.belvenix.datasource.DSRequest#getJsonSuffix()
    **/
    public DSRequest setJsonSuffix(String jsonSuffix) {
        this.setParameter("jsonSuffix", jsonSuffix);
        return this;
    }







    /////////////////////////////////////////////////////////////////////////
    //
    // Security processing
    //
    /////////////////////////////////////////////////////////////////////////

    List checkedDataSources = new ArrayList();
    boolean passesSecurityChecks()
      throws Exception {
        return this.passesSecurityChecks(null, null);
    }
    /**
    * Checks whether this request passes the declarative security checks.
     * @return boolean security checks
    * @param ds (DataSource): A ds Object
    * @param fieldName (String): field for a related check, or null
     * @throws Exception generic exception
    */
    boolean passesSecurityChecks(DataSource ds, String fieldName)
            throws Exception {
		return DeclarativeSecurity.dsRequestPassesSecurityChecks(this, ds, fieldName);
	}

    // Checks security of the related DataSources of includeFrom fields
    boolean checkRelatedSecurity(DataSource ds, String fieldName)
            throws Exception {
        List includeFromList = null;
        if (fieldName != null) {
            includeFromList = this.buildIncludeFromDefinitions(ds, false, fieldName);
        } else {
            includeFromList = includeFrom;
        }
        for (Iterator i = includeFromList.iterator();i.hasNext();) {
            IncludeFromDefinition incFrom =
                (IncludeFromDefinition) i.next();
            // Ignore non-existent dataSources
            if (incFrom.getDataSource() == null) {
                continue;
            }
            if (!this.passesSecurityChecks(incFrom.getDataSource(),
                                    incFrom.getIncludedFieldName())) {
                // The failure message of the related check is nested inside this one.
                securityFailureMessage = "Security check on related DataSource '" +
                    ds.getName() + "', required for included field '" +
                    incFrom.getThisFieldName() + "', failed.  Failure " +
                    "message is: \"" + securityFailureMessage + "\"";
                return false;
            }
            if (!checkedDataSources.contains(incFrom.getDataSourceName())) {
                checkedDataSources.add(incFrom.getDataSourceName());
            }
        }
        return true;
    }


    /**
    * Remove the requested field from this request, from the criteria if isFetch is true
    * (recording it as dropped), otherwise from the values.
     * @param fieldName (String):
     * @param isFetch (boolean):
     * @return DSRequest
    */
    public DSRequest removeField(String fieldName, boolean isFetch) {
        // For fetches the field is dropped from the criteria and recorded once in droppedFields.
        // Otherwise it is removed from the values. The false arguments stop "add" or "fetch" from
        // swapping the two.
        if (isFetch) {
            if (droppedFields == null) {
                droppedFields = new ArrayList();
            }
            if (!droppedFields.contains(fieldName)) {
                droppedFields.add(fieldName);
            }
            this.getCriteria(false).remove(fieldName);
        } else {
            this.getValues(false).remove(fieldName);
        }
        return this;
    }

    /**
     * read-only property: whether the user is authenticated or not.  Returns true if there
     * is no RPCManager.
     *
     * @return boolean true / false
     */
    public Boolean getAuthenticated() {
        if (rpc != null) return rpc.getAuthenticated();
        // Without an RPCManager every request counts as authenticated.
        return new Boolean(true);
    }

    /**
     * Returns the current user's roles - kept on the RPCManager; without one, a list containing only "*" is returned
     * @return List User's roles
     */
    public List getUserRoles() {
        if (rpc != null) return rpc.getUserRoles();
        ArrayList rtn = new ArrayList();
        rtn.add("*");
        return rtn;
    }

    protected String userId;

    public String getUserId() {
        return userId;
    }

    public DSRequest setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    protected String securityFailureMessage;

    /**
     * Checks the user against a comma-separated list of roles.  Unless all roles are
     * required by configuration, a match to any one results in a true return.
     * @param roles String
     * @param req HttpServletRequest
     * @return checks
     */
    public boolean isUserInRole(String roles, HttpServletRequest req) {
        // without an RPCManager, always return true
        if (rpc == null) {
            return true;
        }

        List userRoles = this.getUserRoles();
        // With neither a role list nor a servlet request there is nothing to test against.
        if (userRoles == null && req == null) {
            return false;
        }

        // Check for super user override
        String superUserRole = config.getString("authentication.superuserRole");
        // A configured superuser role passes every role check.
        if (superUserRole != null && !superUserRole.equals("")) {
            superUserRole = superUserRole.trim();
            if (userRoles == null) {
                if (req.isUserInRole(superUserRole)) {
                    return true;
                }
            } else {
                if (userRoles.contains(superUserRole)) {
                    return true;
                }
            }
        }
        boolean requireAllRoles = config.getBoolean("authentication.requireAllRoles",
                Boolean.FALSE);
        List rolesList = DataTools.commaSeparatedStringToList(roles);
        for (Iterator i = rolesList.iterator();i.hasNext();) {
            String role = (String)i.next();

            boolean inRole;
            if (userRoles != null) {
                inRole = userRoles.contains(role);
            } else {
                inRole = req.isUserInRole(role);
            }

            // By default one matching role is enough, and with requireAllRoles every listed role
            // is needed. Example: roles "a,b" and user roles [b] give true by default and false
            // when all are required. An empty roles string gives requireAllRoles itself.
            if (requireAllRoles) {
                if (!inRole) return false;
            } else {
                if (inRole) return true;
            }
        }
        return requireAllRoles;
    }

    // Binds this request to the given RPCManager and its context, without marking it as a client request
    public DSRequest inheritTemplateContext(RPCManager rpc) {
        // Unlike setRPCManager, this neither registers the request with the RPCManager nor marks
        // it as a client request.
        this.rpc = rpc;
        context = rpc.getContext();
        isClientRequest = false;
        return this;
    }





    // a RPCManager with which this object is associated, if any
    public RPCManager getRPCManager() {
        return rpc;
    }

    public javax.servlet.http.HttpServletRequest getHttpServletRequest() {
        return context == null ? null : context.request;
    }

    public javax.servlet.ServletContext getServletContext() {
        return context == null ? null : context.servletContext;

    }

    public DSRequest setRPCManager(RPCManager rpc) {
        this.rpc = rpc;
        if (rpc != null) {
            this.context = rpc.getContext();
            this.isClientRequest = true;
            // The RPCManager keeps track of every request attached to it.
            rpc.addAssociatedRequest(this);
        } else {
            this.isClientRequest = false;
        }
        return this;
    }

    public DSRequest setRequestContext(RequestContext context) {
        this.context = context;
        return this;
    }


    // Arbitrary named attributes of this request
    private java.util.Map attributes = new HashMap();

    /** Get the object associated with a named attribute.
     * @param key String
    **/
    public Object getAttribute(String key) {
        return attributes.get(key);
    }
    /*
    * Iterator for the attribute names
     @return Iterator
    */
    public java.util.Iterator getAttributeNames() {
        return attributes.keySet().iterator();
    }


    /**
     * Sets an attribute to the provided value
     * @param key String
     * @param value Object The value to set
     @return DSRequest
     @see #removeAttribute
     @see #getAttribute
    **/
    public DSRequest setAttribute(String key, Object value) {
        attributes.put(key, value);
        return this;
    }

    /**
     * Removes an attribute specified by the provided name.
     * @param key String The name
     @return DSRequest
     @see #setAttribute
     @see #getAttribute
    **/
    public DSRequest removeAttribute(String key) {
        attributes.remove(key);
        return this;
    }



    private DSRequest hashFieldValues()
      throws Exception {
        if (this.getDataSource() == null) return this;
        List fields = this.getDataSource().getFields();
        for (Iterator i = fields.iterator();i.hasNext();) {
            DSField field = (DSField)i.next();
            // Only do this for fields that have a storeWithHash attribute
            if (field.get("storeWithHash") != null) {
                // Hashed fields must hold Strings here, and each run hashes whatever is present.
                String value = (String)this.getValues().get(field.getName());
                if (value != null) {
                    value = DataTools.hashValue(value,(String)field.get("storeWithHash"));
                    this.getValues().put(field.getName(), value);
                }
            }
        }
        return this;
    }

    protected DSRequest removeIllegalValues()
      throws Exception {

        DataSource ds = this.getDataSource();
        if (ds == null) return this;

        // Remove values of fields marked canSave false
        for (Iterator i = ds.getFields().iterator();i.hasNext();) {
            DSField field = (DSField)i.next();
            if (!field.getBoolean("canSave", true)) {
                this.removeField(field.getName(), false);
            }
        }
        return this;
    }


    /**
     * Populate the modifier, modifierTimestamp, creator and creatorTimestamp fields
     * in the values.  With an RPCManager, the transaction date is used as the timestamp.
     * Creator fields are removed when not in add mode.
     * @param addMode boolean true / false
     * @return DSRequest
     * @throws Exception generic exception
     */
    private DSRequest populateModifierAndCreatorFields(boolean addMode)
      throws Exception {

        if (this.getDataSource() == null) {
            return this;
        }

        String modifier = this.getUserId();

        java.util.Date modifierTimestamp;
        // With an RPCManager the transaction date is used, so every request in the transaction
        // shares one timestamp.
        if (rpc != null) {
            modifierTimestamp =
                (java.util.Date)rpc.getFromTemplateContext("transactionDate");
        } else {
            modifierTimestamp = new java.util.Date();
        }

        List fields = this.getDataSource().getFields();
        for (Iterator i = fields.iterator();i.hasNext();) {
            DSField field = (DSField)i.next();
            if ("modifier".equals(field.getType())) {
                this.getValues().put (field.getName(), modifier);
            } else if ("modifierTimestamp".equals(field.getType())) {
                this.getValues().put (field.getName(), modifierTimestamp);
            } else if ("creator".equals(field.getType())) {
                if (addMode) {
                    this.getValues().put (field.getName(), modifier);
                } else {
                    // Outside add mode creator values are removed, so an update cannot change who
                    // created the record.
                    this.getValues().remove (field.getName());
                }
            } else if ("creatorTimestamp".equals(field.getType())) {
                if (addMode) {
                    this.getValues().put (field.getName(), modifierTimestamp);
                } else {
                    this.getValues().remove (field.getName());
                }
            }
        }
        return this;
    }

    /** Should this request join a global transaction, if one exists?
     * Defaults to null (not set).
     */
    private java.lang.Boolean joinTransaction = null;

    public Boolean shouldJoinTransaction() {
        return joinTransaction;
    }

    public DSRequest setJoinTransaction(Boolean newValue) throws DSRequestAlreadyStartedException {
        // The setting is frozen once processing has started.
        if (this.requestStarted) {
            throw new DSRequestAlreadyStartedException("Request processing has started;  join transactions setting cannot be changed");
        }
        joinTransaction = newValue;
        return this;
    }



    FreeResourcesHandler freeResourcesHandler;

    public DSRequest registerFreeResourcesHandler(FreeResourcesHandler handler) {
        // Don't replace a DataSource handler with a non-DataSource one
        if (freeResourcesHandler != null && freeResourcesHandler instanceof DataSource && !(handler instanceof DataSource)) {
            log.debug("Ignored request to change the FreeResourcesHandler from a '" + freeResourcesHandler.getClass().getName() + "' to a '" + handler.getClass().getName() + "'");
        } else {
            if (freeResourcesHandler != null) {
                log.debug("Clobbering existing FreeResourcesHandler of type '" + freeResourcesHandler.getClass().getName() + "' with a '" + handler.getClass().getName() + "'");
            }
            freeResourcesHandler = handler;
        }
        return this;
    }

    public DSRequest freeResources() {
        if (freeResourcesHandler != null) {
            // The handler runs at most once, because it is cleared after use.
            freeResourcesHandler.freeResources(this);
            freeResourcesHandler = null;
        }
        ds = null;
        resourcesFreed = true;
        return this;
    }

    // Whether execute() frees resources when it finishes; turned off for requests
    // that are part of a transaction
    private boolean freeOnExecute = true;

    public boolean getFreeOnExecute() {
        return freeOnExecute;
    }

    public DSRequest setFreeOnExecute(boolean freeOnExecute) {
        this.freeOnExecute = freeOnExecute;
        return this;
    }

    private List includeFrom = new ArrayList();
    private List consolidatedOutputs;
    private List droppedFields;




    public List getIncludeFrom() {
        return includeFrom;
    }

    public List getConsolidatedOutputs() {
        return consolidatedOutputs;
    }

    public List getDroppedFields() {
        return droppedFields;
    }

    ////////// Local helper method for includeFrom
    private List buildIncludeFromDefinitions(DataSource dataSource, boolean includeDynamics, String fieldName) {
        List includeFrom = new ArrayList();

        // This is the cached DataSource, not the parameter, so nothing is built before a
        // DataSource has been looked up.
        if (ds == null) {
            return includeFrom;
        }
        List dsOutputs = this.getOutputs();
        List obOutputs = null;

        Map opBinding = ds.getOperationBinding(this.getOperationType(), this.getOperationId());
        if (opBinding != null && opBinding.get("outputs") != null) {
            Object outputsObj = opBinding.get("outputs");
            if (outputsObj instanceof List) {
                obOutputs = (List) outputsObj;
            } else {
                obOutputs = DataTools.commaSeparatedStringToList(outputsObj.toString());
            }
        }

        if (dsOutputs != null) {

            if (obOutputs == null) {
                consolidatedOutputs = new ArrayList(dsOutputs);

            } else {
                // If both the DSRequest and the OperationBinding define outputs, take the set intersection
                consolidatedOutputs = new ArrayList();
                StringBuffer droppedFields = new StringBuffer();
                for (Iterator i = dsOutputs.iterator();i.hasNext();) {
                    String fldName = (String)i.next();
                    if (!obOutputs.contains(fldName)) {
                        if (droppedFields.length() > 0) {
                            droppedFields.append(", ");
                        }
                        droppedFields.append(fldName);
                    } else {
                        consolidatedOutputs.add(fldName);
                    }
                }
                if (droppedFields.length() > 0) {
                    log.warn("DataSource '" + ds.getName() + "', " +
                             "OperationBinding: '" + this.getOperationId() + "': " +
                             "A DSRequest.outputs attribute specified fields that are not " +
                             "included in the OperationBinding.outputs attribute.  Dropping " +
                             "the following disallowed fields: " + droppedFields);
                }
            }
        } else if (obOutputs != null) {
            consolidatedOutputs = new ArrayList(obOutputs);
        }

        // includeFrom fields declared on the DataSource
        for (Iterator i = dataSource.getFields().iterator();i.hasNext();) {
            DSField field = (DSField)i.next();

            IncludeFromDefinition incFrom = field.getIncludeFrom(this);
            if (incFrom == null) {
                continue;
            }

            String realFieldName = field.getName();
            if (realFieldName == null) {
                realFieldName = incFrom.getIncludedFieldName();
            }

            // With a field name, only that field's definition is built. Otherwise fields missing
            // from the consolidated outputs are skipped.
            if (fieldName != null ? !fieldName.equals(realFieldName) :
                consolidatedOutputs != null && !consolidatedOutputs.contains(field.getName())) {

                continue;
            }

            DataSource relatedDS = incFrom.getDataSource();

            // Missing related DataSource or field - flag as in error
            if (relatedDS == null) {
                log.warn("includeFrom field named '" + realFieldName + "' refers to a " +
                         "related DataSource ('" + incFrom.getDataSourceName() +
                         "') that does not exist. Ignoring this field.");
                incFrom.setInError(true);
            } else if (relatedDS.getField(incFrom.getIncludedFieldName()) == null) {

                log.warn("includeFrom field named '" + realFieldName + "' refers to a " +
                         "field name ('" + incFrom.getIncludedFieldName() +
                         "') that " + "does not exist on the related DataSource ('" + relatedDS.getName() +
                         "'). Ignoring this field.");
                incFrom.setInError(true);
            }
            if (relatedDS != null) incFrom.setRelation(ds.getRelation(relatedDS));
            includeFrom.add(incFrom);
        }

        // Dynamic field inclusions through the outputs property


        this.getAdditionalOutputs();
        if (includeDynamics) {

            for (Iterator i = additionalOutputs.iterator();i.hasNext();) {
                DSField field = (DSField)i.next();
                String fldName = field.getName();
                IncludeFromDefinition incFrom = new IncludeFromDefinition(field, field.getProperty("includeFrom"), this);
                incFrom.setDynamic(true);

                // first, make sure there isn't an existing field with the
                // resulting property
                String thisFieldName = incFrom.getThisFieldName();
                if (ds.getField(thisFieldName) != null) {

                    log.warn("In outputs, definition '" + fldName + "' refers to a " +
                             "field name ('" + thisFieldName + "') that is already declared " +
                             "on this dataSource ('" + ds.getName() + "').  Ignoring this " +
                             "outputs entry.");
                    continue;
                }
                DataSource relatedDS = incFrom.getDataSource();
                if (relatedDS == null) {
                    log.warn("In outputs, definition '" + fldName + "' refers to a " +
                             "related DataSource ('" + incFrom.getDataSourceName() + "') " +
                             "that does not exist.  Ignoring this outputs entry.");
                    continue;
                } else if (relatedDS.getField(incFrom.getIncludedFieldName()) == null) {
                    log.warn("In outputs, definition '" + fldName + "' refers to a " +
                             "field name ('" + incFrom.getIncludedFieldName() + "') that " +
                             "does not exist on the related DataSurce ('" + relatedDS.getName() +
                             "').  Ignoring this outputs entry.");
                    continue;
                }
                incFrom.setRelation(ds.getRelation(relatedDS));
                if (incFrom.getRelation() == null) {
                    log.warn("In outputs, definition '" + fldName + "' refers to a " +
                             "related DataSource ('" + incFrom.getDataSourceName() + "') " +
                             "that is not related to this dataSource ('" + ds.getName() + "'). " +
                             "You can only specify fields in related DataSources where a " +
                             "foreignKey property establishes the relation from this " +
                             "dataSource ('" + ds.getName() + "') to the related DataSource. " +
                             "Ignoring this outputs entry." );
                    continue;
                }
                includeFrom.add(incFrom);
            }

            if (consolidatedOutputs != null) {
                for (Iterator i = consolidatedOutputs.iterator(); i.hasNext();) {
                    String fldName = (String) i.next();
                    if (IncludeFromDefinition.isDynamicInclusion(fldName)) {
                        IncludeFromDefinition incFrom = new IncludeFromDefinition(fldName, this);
                        incFrom.setDynamic(true);

                        // first, make sure there isn't an existing field with the
                        // resulting property
                        String thisFieldName = incFrom.getThisFieldName();
                        if (ds.getField(thisFieldName) != null) {

                            log.warn("In outputs, definition '" + fldName + "' refers to a " +
                                     "field name ('" + thisFieldName + "') that is already declared " +
                                     "on this dataSource ('" + ds.getName() + "').  Ignoring this " +
                                     "outputs entry.");
                            // Removing through the iterator drops the invalid entry from the
                            // consolidated outputs themselves.
                            i.remove();
                            continue;
                        }
                        DataSource relatedDS = incFrom.getDataSource();
                        if (relatedDS == null) {
                            log.warn("In outputs, definition '" + fldName + "' refers to a " +
                                     "related DataSource ('" + incFrom.getDataSourceName() + "') " +
                                     "that does not exist.  Ignoring this outputs entry.");
                            i.remove();
                            continue;
                        } else if (relatedDS.getField(incFrom.getIncludedFieldName()) == null) {
                            log.warn("In outputs, definition '" + fldName + "' refers to a " +
                                     "field name ('" + incFrom.getIncludedFieldName() + "') that " +
                                     "does not exist on the related DataSurce ('" + relatedDS.getName() +
                                     "').  Ignoring this outputs entry.");
                            i.remove();
                            continue;
                        }
                        incFrom.setRelation(ds.getRelation(relatedDS));
                        if (incFrom.getRelation() == null) {
                            log.warn("In outputs, definition '" + fldName + "' refers to a " +
                                     "related DataSource ('" + incFrom.getDataSourceName() + "') " +
                                     "that is not related to this dataSource ('" + ds.getName() + "'). " +
                                     "You can only specify fields in related DataSources where a " +
                                     "foreignKey property establishes the relation from this " +
                                     "dataSource ('" + ds.getName() + "') to the related DataSource. " +
                                     "Ignoring this outputs entry.");
                            i.remove();
                            continue;
                        }
                        includeFrom.add(incFrom);
                    }
                }
            }

            if (this.getCriteria() != null) {
                Iterator iterator;
                if(ds.isAdvancedCriteria(this.getCriteria())){
                    iterator = ds.extractFieldNamesFromAdvancedCriteria(this.getCriteria()).iterator();
                }else{
                    iterator = this.getCriteria().keySet().iterator();
                }
                while(iterator.hasNext()) {
                    String fldName = (String) iterator.next();
                    if (IncludeFromDefinition.isDynamicInclusion(fldName)) {
                        IncludeFromDefinition incFrom = new IncludeFromDefinition(fldName, this);
                        incFrom.setCriteria(true);
                        incFrom.setDynamic(true);

                        // first, make sure there isn't an existing field with the
                        // resulting property
                        String thisFieldName = incFrom.getThisFieldName();
                        if (ds.getField(thisFieldName) != null) {

                            log.warn("In criteria, definition '" + fldName + "' refers to a " +
                                     "field name ('" + thisFieldName + "') that is already declared " +
                                     "on this dataSource ('" + ds.getName() + "').  Ignoring this " +
                                     "criteria entry.");
                            iterator.remove();
                            continue;
                        }
                        DataSource relatedDS = incFrom.getDataSource();
                        if (relatedDS == null) {
                            log.warn("In criteria, definition '" + fldName + "' refers to a " +
                                     "related DataSource ('" + incFrom.getDataSourceName() + "') " +
                                     "that does not exist.  Ignoring this criteria entry.");
                            iterator.remove();
                            continue;
                        } else if (relatedDS.getField(incFrom.getIncludedFieldName()) == null) {
                            log.warn("In criteria, definition '" + fldName + "' refers to a " +
                                     "field name ('" + incFrom.getIncludedFieldName() + "') that " +
                                     "does not exist on the related DataSource ('" + relatedDS.getName() +
                                     "').  Ignoring this criteria entry.");
                            iterator.remove();
                            continue;
                        }
                        incFrom.setRelation(ds.getRelation(relatedDS));
                        if (incFrom.getRelation() == null) {
                            log.warn("In criteria, definition '" + fldName + "' refers to a " +
                                     "related DataSource ('" + incFrom.getDataSourceName() + "') " +
                                     "that is not related to this dataSource ('" + ds.getName() + "'). " +
                                     "You can only specify fields in related DataSources where a " +
                                     "foreignKey property establishes the relation from this " +
                                     "dataSource ('" + ds.getName() + "') to the related DataSource. " +
                                     "Ignoring this criteria entry.");
                            iterator.remove();
                            continue;
                        }
                        includeFrom.add(incFrom);

                    } else {
                        // The criteria field may be one of the additional outputs
                        boolean found = false;
                        for (Object fieldObject : this.additionalOutputs) {
                            DSField field = (DSField) fieldObject;
                            if (fldName.equals(field.getName())) {
                                IncludeFromDefinition incFrom = new IncludeFromDefinition(field, field.getProperty("includeFrom"), this);
                                incFrom.setCriteria(true);
                                includeFrom.add(incFrom);
                                found = true;
                                break;
                            }
                        }
                        // A declared includeFrom field used only in criteria still needs a
                        // definition, so that it can be filtered on even though it is not output.
                        if (!found && consolidatedOutputs != null &&
                            !consolidatedOutputs.contains(fldName)) {
                            DSField field = ds.getField(fldName);

                            if (field == null || field.get("includeFrom") == null) {
                                continue;
                            }

                            IncludeFromDefinition incFrom = new IncludeFromDefinition(field, (String) field.get("includeFrom"), this);
                            incFrom.setCriteria(true);

                            if (incFrom == null) {
                                continue;
                            }

                            DataSource relatedDS = incFrom.getDataSource();
                            if (relatedDS == null) continue;
                            incFrom.setRelation(ds.getRelation(relatedDS));
                            includeFrom.add(incFrom);
                        }
                    }
                }
            }
        }




        List sortBy = this.getSortByFields();
        if (sortBy != null && sortBy.size() != 0 && fieldName == null) {
            for (Iterator i = sortBy.iterator();i.hasNext();) {
                String fldName = (String)i.next();
                // A leading "-" only sets descending order and is not part of the field name.
                if ("-".equals(fldName.substring(0,1))) {
                    fldName = fldName.substring(1);
                }
                if (IncludeFromDefinition.isDynamicInclusion(fldName)) {

                    IncludeFromDefinition incFrom = new IncludeFromDefinition(fldName, this);
                    incFrom.setSortBy(true);
                    incFrom.setDynamic(true);

                    // first, make sure there isn't an existing field with the
                    // resulting property
                    String thisFieldName = incFrom.getThisFieldName();
                    if (ds.getField(thisFieldName) != null) {

                        log.warn("In sortBy, definition '" + fldName + "' refers to a " +
                                 "field name ('" + thisFieldName + "') that is already declared " +
                                 "on this dataSource ('" + ds.getName() + "').  Ignoring this " +
                                 "sortBy entry.");
                        i.remove();
                        continue;
                    }
                    DataSource relatedDS = incFrom.getDataSource();
                    if (relatedDS == null) {
                        log.warn("In sortBy, definition '" + fldName + "' refers to a " +
                                 "related DataSource ('" + incFrom.getDataSourceName() + "') " +
                                 "that does not exist.  Ignoring this sortBy entry.");
                        i.remove();
                        continue;
                    } else if (relatedDS.getField(incFrom.getIncludedFieldName()) == null) {
                        log.warn("In sortBy, definition '" + fldName + "' refers to a " +
                                 "field name ('" + incFrom.getIncludedFieldName() + "') that " +
                                 "does not exist on the related DataSource ('" + relatedDS.getName() +
                                 "').  Ignoring this sortBy entry.");
                        i.remove();
                        continue;
                    }
                    incFrom.setRelation(ds.getRelation(relatedDS));
                    if (incFrom.getRelation() == null) {
                        log.warn("In sortBy, definition '" + fldName + "' refers to a " +
                                 "related DataSource ('" + incFrom.getDataSourceName() + "') " +
                                 "that is not related to this dataSource ('" + ds.getName() + "'). " +
                                 "You can only specify fields in related DataSources where a " +
                                 "foreignKey property establishes the relation from this " +
                                 "dataSource ('" + ds.getName() + "') to the related DataSource. " +
                                 "Ignoring this sortBy entry.");
                        i.remove();
                        continue;
                    }
                    includeFrom.add(incFrom);

                } else {
                    // The sortBy field may be one of the additional outputs
                    boolean found = false;
                    for (Object fieldObject : this.additionalOutputs) {
                        DSField field = (DSField) fieldObject;
                        if (fldName.equals(field.getName())) {
                            IncludeFromDefinition incFrom = new IncludeFromDefinition(field, field.getProperty("includeFrom"), this);
                            incFrom.setSortBy(true);
                            includeFrom.add(incFrom);
                            found = true;
                            break;
                        }
                    }
                    if (!found && consolidatedOutputs != null &&
                        !consolidatedOutputs.contains(fldName)) {
                        DSField field = ds.getField(fldName);

                        if (field == null ||
                            field.get("includeFrom") == null) {
                            continue;
                        }

                        IncludeFromDefinition incFrom = new IncludeFromDefinition(field, (String) field.get("includeFrom"), this);
                        incFrom.setSortBy(true);

                        if (incFrom == null) {
                            continue;
                        }

                        DataSource relatedDS = incFrom.getDataSource();
                        if (relatedDS == null) continue;
                        incFrom.setRelation(ds.getRelation(relatedDS));
                        includeFrom.add(incFrom);
                    }
                }
            }
        }

        // Link each definition to the includeFrom of the field it includes, if any
        for (Iterator iterator = includeFrom.iterator(); iterator.hasNext();) {
            IncludeFromDefinition incFrom = (IncludeFromDefinition) iterator.next();
            if (incFrom.isInError()) continue;
            DSField field = incFrom.getIncludedField();
            IncludeFromDefinition target = field.getIncludeFrom(this);

            // This walks the chain of includeFrom definitions, linking each hop to the next one.
            // For example, a field included from B whose B field is itself included from C gets a
            // target pointing at the B to C definition.
            while (target != null) {
                incFrom.setTargetIncludeFrom(target);
                incFrom = target;
                field = incFrom.getIncludedField();
                target = field.getIncludeFrom(this);
            }
        }

        return includeFrom;
    }

    // Local helper method for fetches - get related values into
    // bona fide outputs
    private DSRequest fetchRelatedValues(DSResponse response)
      throws Exception {

        // Map the includeFrom field names so we can be sure we have consistent naming
        List mappedFieldNames = null;
        if (consolidatedOutputs != null) {
            mappedFieldNames = new ArrayList(consolidatedOutputs);
            mapRawOutputFieldNames(mappedFieldNames);
        }
        DataSource ds = getDataSource();
        // Without join support, one sub-fetch is made per related DataSource, collecting all of
        // its included fields.
        if (!ds.canJoinIncludedFields()) {
            // Get a list of dataSources that need to be processed,
            // then process them one-by-one
            List includedDataSources = new ArrayList();
            for (Iterator i = includeFrom.iterator();i.hasNext();) {
                IncludeFromDefinition incFrom =
                    (IncludeFromDefinition)i.next();
                if (incFrom.isInError()) continue;
                if (incFrom.isCriteria()) continue;
                if (mappedFieldNames != null &&
                    !mappedFieldNames.contains(incFrom.getThisFieldName())) {
                    continue;
                }
                if (!includedDataSources.contains(incFrom.getDataSourceName())) {
                    includedDataSources.add(incFrom.getDataSourceName());
                }
            }

            for (Iterator i = includedDataSources.iterator();i.hasNext();) {
                String dsName = (String)i.next();
                Relation relation = null;
                List outputs = new ArrayList();
                List mappedOutputs = new ArrayList();
                for (Iterator includeFromsIterator =
                        includeFrom.iterator(); includeFromsIterator.hasNext();) {
                    IncludeFromDefinition incFrom =
                        (IncludeFromDefinition)includeFromsIterator.next();
                    if (incFrom.isInError()) continue;
                    if (incFrom.isCriteria()) continue;
                    if (!dsName.equals(incFrom.getDataSourceName())) {
                        continue;
                    }

                    // The relation of the first definition found for a DataSource is used for all
                    // of that DataSource's fields.
                    if (relation == null) {
                        relation = incFrom.getRelation();
                    }
                    mappedOutputs.add(incFrom.getThisFieldName());
                    outputs.add(incFrom.getIncludedFieldName());
                }

                this.applyRelatedDSRequest(dsName, outputs,
                                              mappedOutputs, relation,
                                              response);
            }
        } else {
            List includedDataSources = new ArrayList();
            for (Iterator i = includeFrom.iterator();i.hasNext();) {
                IncludeFromDefinition incFrom =
                    (IncludeFromDefinition)i.next();
                if (incFrom.isInError()) continue;
                if (incFrom.isCriteria()) continue;
                // DataSources that can join included fields handle their hops in the query. This
                // skips along the chain to the first hop whose DataSource cannot join, and that
                // hop needs a separate fetch. If every hop can join, incFrom ends up null and
                // nothing is fetched.
                while (incFrom != null && incFrom.getDataSource().canJoinIncludedFields()) {
                    incFrom = incFrom.getTargetIncludeFrom();
                }
                if (incFrom == null) continue;
                if (mappedFieldNames != null &&
                    !mappedFieldNames.contains(incFrom.getThisFieldName())) {
                    continue;
                }
                if (!includedDataSources.contains(incFrom.getDataSourceName())) {
                    includedDataSources.add(incFrom.getDataSourceName());
                }
            }

            for (Iterator i = includedDataSources.iterator();i.hasNext();) {
                String dsName = (String)i.next();
                Relation relation = null;
                List outputs = new ArrayList();
                List mappedOutputs = new ArrayList();
                for (Iterator includeFromsIterator =
                        includeFrom.iterator(); includeFromsIterator.hasNext();) {
                    IncludeFromDefinition incFrom =
                        (IncludeFromDefinition)includeFromsIterator.next();
                    if (incFrom.isInError()) continue;
                    if (incFrom.isCriteria()) continue;
                    if (!dsName.equals(incFrom.getDataSourceName())) {
                        continue;
                    }
                    while (incFrom != null && incFrom.getDataSource().canJoinIncludedFields()) {
                        incFrom = incFrom.getTargetIncludeFrom();
                    }
                    if (incFrom == null) continue;

                    if (relation == null) {
                        relation = incFrom.getRelation();
                    }
                    mappedOutputs.add(incFrom.getThisFieldName());
                    outputs.add(incFrom.getIncludedFieldName());
                }

                this.applyRelatedDSRequest(dsName, outputs,
                                              mappedOutputs, relation,
                                              response);
            }
        }
        return this;
    }


    private boolean selectCriteriaFields = false;

    public boolean selectCriteriaFields() {
        return selectCriteriaFields;
    }
    public DSRequest setSelectCriteriaFields(boolean newVal) {
        selectCriteriaFields = newVal;
        return this;
    }
    private boolean selectSortByFields = false;

    public boolean selectSortByFields() {
        return selectSortByFields;
    }
    public DSRequest setSelectSortByFields(boolean newVal) {
        selectSortByFields = newVal;
        return this;
    }



    private boolean isNestedSubRequest = false;

    // Here we run a subsequent query to get all related fields
    private DSRequest applyRelatedDSRequest(String dsName, List outputs,
                                            List mappedOutputs,
                                            Relation relation,
                                            DSResponse response)
      throws Exception {
        // Collect the set of foreign key values
        List dataList = response.getDataList();
        // Foreign key values are collected in a Set, so each related record is requested once
        // however many rows point to it.
        Set criteriaValues = new HashSet();

        this.getDataSource().getPrimaryKey();

        for (int i = 0;i < dataList.size();i++) {
            Map record = (Map)dataList.get(i);
            // get criteria value
            Object criteriaValue =
                record.get(relation.getFromField().getName());
            if (criteriaValue == null) {
                continue;
            }
            criteriaValues.add(criteriaValue);
        }

        DSRequest req = new DSRequest(dsName,
                                      "fetch");

        // also request the link-back field from the other dataSource so we can
        // map from this ds's record to the record in the other ds.
        if (!outputs.contains(relation.getToField().getName())) {
            outputs.add(relation.getToField().getName());
            mappedOutputs.add(relation.getFromField().getName());
        }



        for (Iterator i = this.getCriteria().keySet().iterator();
                                                        i.hasNext();) {
            String fieldName = (String)i.next();
            IncludeFromDefinition incFrom =
                IncludeFromDefinition.forCriteriaField(includeFrom, fieldName);
            if (incFrom != null && incFrom.getDataSourceName().equals(dsName)) {
                outputs.add(incFrom.getIncludedFieldName());
                mappedOutputs.add(incFrom.getThisFieldName());
                req.setSelectCriteriaFields(true);
            }
        }

        for (Iterator i = this.getSortByFields().iterator();i.hasNext();) {
            String fieldName = (String)i.next();
            IncludeFromDefinition incFrom =
                IncludeFromDefinition.forSortByField(includeFrom, fieldName, false);
            if (incFrom != null) {
                if (incFrom.getDataSourceName().equals(dsName)) {
                    outputs.add(incFrom.getIncludedFieldName());
                    mappedOutputs.add(incFrom.getThisFieldName());
                    req.setSelectSortByFields(true);
                }
            }
        }


        req.setOutputs(outputs);
        Map criteria = new HashMap();
        // The criteria value is a List of all the collected keys, so one sub-fetch returns the
        // related records for every row.
        criteria.put(relation.getToField().getName(),new ArrayList(criteriaValues));
        req.setCriteria(criteria);

        // Marking the sub-request as nested makes its own execute() skip applyManualFilterAndSort.
        req.isNestedSubRequest = true;

        // Get the response data.  We expect a list of maps.
        Object responseData = req.execute().getData();
        List responseList = null;
        if (responseData instanceof List) {
            responseList = (List)responseData;
        // A single map - enclose it in a single-element list
        } else if (responseData instanceof Map) {
            responseList = new ArrayList();
            responseList.add(responseData);
        } else if (responseData instanceof JSONFilter) {
            responseData = ((JSONFilter)responseData).getObj();
            if (responseData instanceof List) {
                responseList = (List)responseData;
            // A single map - enclose it in a single-element list
            } else if (responseData instanceof Map) {
                responseList = new ArrayList();
                responseList.add(responseData);
            }
        }
        if (responseList == null) {
            log.warn("Unable to handle response data during processing of related DSRequests. The custom DataSource returned a data member of type '" + responseData.getClass().getName() + "'; we expect a List of Maps or a single Map, or a JSONFilter wrapping a List of Maps or a single Map");
            return this;
        }


        // iterate across the original data set and incorporate
        // any data from the other DataSource
        Map index = new HashMap();
        for (int recordIndex = 0;recordIndex < dataList.size();
                                             recordIndex++) {
            Map record = (Map)dataList.get(recordIndex);
            Object criteriaValue =
                record.get(relation.getFromField().getName());
            int indexEntry = -1;
            Map subRecord = null;

            if (criteriaValue == null) continue;

            // The index maps each foreign key value to the position of its first matching related
            // record. Later rows with the same key then skip the linear scan. Example: keys 7, 7,
            // 9 scan the response twice, not three times.
            if (!index.containsKey(criteriaValue)) {
                for (int j = 0;j < responseList.size();j++) {
                    subRecord = (Map)responseList.get(j);
                    if (criteriaValue.equals(subRecord.get(
                                                 relation.getToField().getName()))) {
                        index.put(criteriaValue, j);
                        indexEntry = j;
                        break;
                    }
                }
            } else {
                indexEntry = ((Integer)index.get(criteriaValue)).intValue();
                subRecord = (Map)responseList.get(indexEntry);
            }

            // A row whose key has no matching related record keeps no included values, and a
            // warning is logged.
            if (indexEntry == -1) {
                log.warn("In response from related DataSource '" + dsName +
                         "' we could " +
                         "not find a record where primary key field '" +
                         relation.getToField().getName() +
                         "' matched the value of the " +
                         "foreign key field '" +
                         relation.getFromField().getName() + "' " +
                         "for value [" + criteriaValue + "]. " +
                         "Values from that related DS will be null");
                continue;
            }

            for (Iterator ii = outputs.iterator(),
                          innermappedOutputsIterator =
                              mappedOutputs.iterator();
                                        ii.hasNext();) {
                String includedFieldName = (String)ii.next();
                String thisFieldName = (String)innermappedOutputsIterator.next();
                // The link-back field holds the same value as this record's foreign key, so it is
                // not copied back.
                if (includedFieldName.equals(relation.getToField().getName())) {
                    continue;
                }
                record.put(thisFieldName,
                                                                  subRecord.get(
                                                                      includedFieldName));
            }
        }

        return this;
    }


    ////////////////////////////////////////////////////////////////////////////////
    //
    // Deal with fields from non-SQL dataSources in criteria and sortBy: the
    // filter and sort on such fields are applied after the fetch.
    //
    ////////////////////////////////////////////////////////////////////////////////

    // When needed, do a manual filter and sort
    private void applyManualFilterAndSort(DSResponse response)
      throws Exception {

        if (includeFrom == null || includeFrom.size() == 0)
            return;
        if (this.isNestedSubRequest)
            return;

        // The manual filter works only on a complete result set. Filtering one page would leave
        // the row counts wrong, so paged fetches with non-SQL criteria return here without
        // filtering.
        if (this.getEndRow() != DSRequest.ENDROW_UNSET && this.getNonSqlCriteriaFields() != null) {
            // Filtering on non-SQL fields is not supported for paged fetches
                log.warn("SmartClient/SmartGWT Server does not currently support sort or filter on fields from " +
                         "non-SQL DataSources when performing paged fetches. If you need to sort or filter on these fields, use a basic fetch (ie, do not specify endRow), but be aware that this may drastically affect performance.  The following fields have been dropped from the specified criteria: " + this.getNonSqlCriteriaFields());
                return;
        }

        DataSource ds = this.getDataSource();
        boolean isAdvanced = ds.isAdvancedCriteria(this.getCriteria());
        if ((hasNonSqlCriteria() || !ds.canJoinIncludedFields())) {
            // First apply criteria, then sort
            int removed = 0;
            AdvancedCriteria ac = null;
            SimpleCriteria sc = null;
            Evaluator evaluator = new Evaluator();

            // textMatchStyle - either specified, or defaulted to substring for filter operations
            String textMatchStyle = (String)this.getOperationProperty("textMatchStyle");
            // Filter operations without a textMatchStyle match as substrings.
            if (textMatchStyle == null && ("filter".equals(this.getOperationType()))) {
                textMatchStyle = "substring";
            }

            if (isAdvanced) {
                Map criteria = new HashMap(this.getCriteria());
                mapRawAdvancedCriteria(criteria);
                ac = Evaluator.parseAdvancedCriteria(criteria);
            } else {
                sc = new SimpleCriteria(this.getCriteria());
                mapSimpleCriteria(sc);
            }

            List criteriaFields = new ArrayList(this.getCriteria().keySet());
            if(isAdvanced){
                criteriaFields = getDataSource().extractFieldNamesFromAdvancedCriteria(this.getCriteria());
            }
            mapRawCriteriaFieldNames(criteriaFields);

            List dataList = null;
            Object data = response.getData();
            if (data instanceof List) {
                dataList = (List)data;
            // A single record - turn it into a list
            } else if (data instanceof Map) {
                dataList = new ArrayList();
                dataList.add(data);
            } else if (data instanceof JSONFilter) {
                data = ((JSONFilter)data).getObj();
                if (data instanceof List) {
                    dataList = (List)data;
                // A single record - turn it into a list
                } else if (data instanceof Map) {
                    dataList = new ArrayList();
                    dataList.add(data);
                }
            }
            if (dataList == null) {
                log.warn("DSResponse data was of unexpected type: " + data.getClass().getName() + ".  Abandoning manual filter/sort");
                return;
            }

            // Only the first record is checked for missing criteria fields, and a non-Map record
            // is converted through the DataSource first.
            Object recordObj = dataList.isEmpty() ? null : dataList.get(0);
            Map record;
            if (recordObj == null) {
                log.debug("In manual filter/sort, primary resultset was empty so nothing to do");
                return;
            // Turn non-Map records into a Map for checking field names and values.
            } else if (!(recordObj instanceof Map)) {
                recordObj = this.getDataSource().getProperties(recordObj);
            }
            record = (Map)recordObj;

            // Warn about criteria fields missing from the first record
            String fieldList = "";
            for (Iterator i = criteriaFields.iterator();i.hasNext();) {
                String fieldName = (String)i.next();
                if (!record.containsKey(fieldName)) {
                    if (fieldList.length() > 0) {
                        fieldList += ", ";
                    }
                    fieldList += fieldName;
                }
            }
            if (fieldList.length() > 0) {
                log.warn("In manual filter, we found filter values for " +
                         "which there is no corresponding field in the first " +
                         "record of the resultset.  This may be expected, but " +
                         "it may be an indicator that you are not fetching " +
                         "all required fields - manual (ie, non-SQL) sort and " +
                         "filter can only work if you actually fetch the " +
                         "criteria and sortBy fields from the database. " +
                         "Affected fields: " + fieldList);
            }
            // the counts as fetched, which the rows removed below are taken off
            response.setTotalRows(response.getTotalRows()).setEndRow(response.getEndRow());
            for (Iterator i = response.getDataList().iterator();i.hasNext();) {
                recordObj  = i.next();

                // Turn non-Map records into a Map for checking field names and values.
                if (!(recordObj instanceof Map)) {
                    recordObj = this.getDataSource().getProperties(recordObj);
                }
                record = (Map)recordObj;

                boolean matches;
                if (isAdvanced) {
                    matches = evaluator.valuesMatchCriteria(record, ac);
                } else {
                    matches = evaluator.valuesMatchCriteria(record, sc, textMatchStyle);
                }
                if (!matches) {
                    removed++;
                    i.remove();
                }
            }
            // Rows dropped by the manual filter are taken off both counts. Example: 50 rows
            // returned with endRow 50, and 8 removed, gives totalRows and endRow of 42 each when
            // they started equal.
            if (removed > 0) {
                response.setTotalRows(response.getTotalRows() - removed);
                response.setEndRow(response.getEndRow() - removed);
            }
        }

        // Any sorting left to do?
        if (!this.canSortInQuery()) {
            this.applyManualSort(response);
        }
    }



    /**
     * Are there any criteria for this fetch operation on fields that cannot be
     * joined by the query?
     *
     * @return boolean
     * @throws Exception a generic Exception
     */
    public boolean hasNonSqlCriteria() throws Exception {
        // Null from getNonSqlCriteriaFields means there are no such fields.
        return getNonSqlCriteriaFields() != null;
    }

    /**
     * Return the set of criteria fields on which we can't query from the database.
     * If the return value is null, no such criteria fields exist.
     *
     * @return Set the fields
     * @throws Exception a generic Exception
     */
    public Set getNonSqlCriteriaFields() throws Exception {
        boolean isAdvanced = this.getDataSource().isAdvancedCriteria(this.getCriteria());
        List criteriaFields = new ArrayList(this.getCriteria().keySet());
        if(isAdvanced){
            criteriaFields = getDataSource().extractFieldNamesFromAdvancedCriteria(this.getCriteria());
        }

        mapRawCriteriaFieldNames(criteriaFields);

        Set nonSql = null;
        for (Iterator i = includeFrom.iterator();i.hasNext();) {
            IncludeFromDefinition incFrom = (IncludeFromDefinition)i.next();
            if (incFrom.isInError()) continue;
            String fromField = incFrom.getThisFieldName();
            // A criteria field counts as non-SQL if any hop on its include chain goes through a
            // DataSource that cannot join included fields.
            if (criteriaFields.contains(fromField)) {
                while (incFrom != null) {
                    if (!incFrom.getDataSource().canJoinIncludedFields()) {
                        if (nonSql == null) {
                            nonSql = new HashSet();
                        }
                        nonSql.add(fromField);
                    }
                    incFrom = incFrom.getTargetIncludeFrom();
                }
            }
        }
        return nonSql;
    }

    public boolean criteriaIsDivisible()
      throws Exception {

        boolean isAdvanced = this.getDataSource().isAdvancedCriteria(this.getCriteria());
        if (!isAdvanced) {
            // Simple criteria are always divisible.
            return true;
        } else {
            // The criteria are not divisible if they contain an 'or' (or a negated 'and')
            boolean negated = false;
            return testCriteriaDivisibilityRecursively(this.getCriteria(),negated);
        }

    }

    private boolean testCriteriaDivisibilityRecursively(Map criteria, boolean negated){
        String operator = (String)criteria.get("operator");
        List subCriteria = (List)criteria.get("criteria");
        // Each "not" flips the negation for everything beneath it.
        if(operator.equals("not"))negated = !negated;
        // An "or", or an "and" under an odd number of "not"s, cannot be split into independent
        // field conditions. By De Morgan's law, not(and(a, b)) equals or(not a, not b). Every
        // level must carry an operator.
        if((operator.equals("or")&&!negated) || (operator.equals("and")&&negated)){
            return false;
        } else if(subCriteria == null){
            return true;
        }
        for (int i = 0; i < subCriteria.size(); i++) {
            Map subCrit = (Map) subCriteria.get(i);
            boolean returnValue = testCriteriaDivisibilityRecursively(subCrit, negated);
            if(!returnValue){
                return false;
            }
        }
        return true ;
    }

    /**
     * Can the sort of the current operation be performed in the query?  This is false if
     * any sortBy field is included through a DataSource that cannot join included fields.
     *
     * @return boolean
     * @throws Exception a generic Exception
     */
    public boolean canSortInQuery() throws Exception {

        List sortByUndecorated = new ArrayList();
        for (Iterator i = this.getSortByFields().iterator(); i.hasNext();) {
            String fieldName = new String((String) i.next());
            if (fieldName.indexOf("-") == 0) {
                fieldName = fieldName.substring(1);
            }
            sortByUndecorated.add(fieldName);
        }
        for (Iterator i = includeFrom.iterator();i.hasNext();) {
            IncludeFromDefinition incFrom = (IncludeFromDefinition)i.next();
            if (incFrom.isInError()) continue;
            // A sortBy name matches either the included field's name on this DataSource or the
            // form "dataSource.field".
            if (sortByUndecorated.contains(incFrom.getThisFieldName()) ||
                sortByUndecorated.contains(incFrom.getDataSourceName() + "." +
                                           incFrom.getIncludedFieldName())) {
                while (incFrom != null) {
                    if (!incFrom.getDataSource().canJoinIncludedFields()) {
                        return false;
                    }
                    incFrom = incFrom.getTargetIncludeFrom();
                }
            }
        }
        return true;
    }

    /*
    * Comparator used for manual sorting by the sortBy fields
    */
    private Comparator comparator = new java.util.Comparator() {
        public int compare(Object o1, Object o2) {
            // Null records sort before non-null ones.
            if (o1 == null) {
                if (o2 == null) {
                    return 0;
                } else {
                    return -1;
                }
            } else if (o2 == null) {
                return 1;
            }
            Map map0, map1;
            if (o1 instanceof Map) {
                map0 = (Map)o1;
                map1 = (Map)o2;
            } else {
                try {
                    map0 = getDataSource().getProperties(o1);
                    map1 = getDataSource().getProperties(o2);
                } catch (Exception e) {
                    log.warn("Exception during sorting", e);
                    return 0;
                }
            }
            for (Iterator i = getSortByFields().iterator();i.hasNext();) {
                String fieldName = (String)i.next();
                boolean descending = false;
                if (fieldName.indexOf("-") == 0) {
                    fieldName = fieldName.substring(1);
                    descending = true;
                }
                // A sortBy name that refers to an included field is compared under the name it has
                // on this record.
                IncludeFromDefinition incFrom =
                    IncludeFromDefinition.forSortByField(includeFrom, fieldName, true);
                if (incFrom != null) {
                    fieldName = incFrom.getThisFieldName();
                }
                Object value0 = map0.get(fieldName);
                Object value1 = map1.get(fieldName);
                int result;
                // A null field value decides the order at once, before the descending flag is
                // applied and without looking at later sort fields.
                if (value0 == null) {
                    if (value1 == null) return 0;
                    return -1;
                } else if (value1 == null) {
                    return 1;
                }
                // Values that are not Comparable do not decide the order, and comparison moves on
                // to the next sort field.
                if (value0 instanceof Comparable) {
                    result = ((Comparable)value0).compareTo(value1);
                    if (result != 0) {
                        return result * (descending ? -1 : 1);
                    }
                }
            }
            return 0;
        }
    };

    public DSRequest setComparator(Comparator comparator) {
        this.comparator = comparator;
        return this;
    }

    public Comparator getComparator() {
        return this.comparator;
    }

    private DSRequest applyManualSort(DSResponse response)
    {
        // Collections.sort is stable, so rows that compare equal keep the order the fetch
        // returned.
        Collections.sort(response.getDataList(), this.comparator);
        return this;
    }








    /////////////////////////////////////////////////////////////////////////
    //
    // Map raw field names to the names of included fields
    //
    /////////////////////////////////////////////////////////////////////////

    private DSRequest mapRawCriteriaFieldNames(List names)
    {
        for (int i = 0;i < names.size();i++) {
            String rawField = (String)names.get(i);
            IncludeFromDefinition incFrom =
                    IncludeFromDefinition.forCriteriaField(includeFrom, rawField);
            if (incFrom != null) {
                names.set(i, incFrom.getThisFieldName());
            }

        }
        return this;
    }

    private DSRequest mapRawOutputFieldNames(List names)
    {
        for (int i = 0;i < names.size();i++) {
            String rawField = (String)names.get(i);
            IncludeFromDefinition incFrom =
                IncludeFromDefinition.forRelatedField(includeFrom, rawField, ds);
            if (incFrom != null) {
                names.set(i, incFrom.getThisFieldName());
            }
        }
        return this;
    }

    private DSRequest mapSimpleCriteria(SimpleCriteria sc)
    {
        for (Iterator i = new ArrayList(sc.keySet()).iterator();i.hasNext();) {
            String key = (String)i.next();
            Object criteriaValue = sc.get(key);

            IncludeFromDefinition incFrom =
                    IncludeFromDefinition.forCriteriaField(includeFrom, key);
            if (incFrom != null && !key.equals(incFrom.getThisFieldName())) {
                sc.put(incFrom.getThisFieldName(), criteriaValue);
                sc.remove(key);
            }
        }
        return this;
    }

    private DSRequest mapRawAdvancedCriteria(Map ac)
    {
        mapRawAdvancedCriteriaRecursively((List)ac.get("criteria"));
        return this;
    }

    private DSRequest mapRawAdvancedCriteriaRecursively(List criteria)
    {
        if (criteria == null || criteria.size() == 0)
            return this;
        for (Iterator i = criteria.iterator();i.hasNext();) {
            Map criterion = (Map)i.next();
            String fieldName = (String)criterion.get("fieldName");
            if (fieldName != null) {
                IncludeFromDefinition incFrom = IncludeFromDefinition.forCriteriaField(includeFrom, fieldName);
                if (incFrom != null) {
                    criterion.put("fieldName", incFrom.getThisFieldName());
                }
            }
            List subcriteria = (List)criterion.get("criteria");
            mapRawAdvancedCriteriaRecursively(subcriteria);
        }
        return this;
    }


    public DSRequest addToCriteria(String fieldName, Object value)
      throws Exception {
        // Deal with null criteria
        if (this.getCriteria() == null) {
            this.setCriteria(new HashMap());
        }
        if (this.getIsAdvancedCriteria()) {
            Map ac = this.getCriteria();
            String op = (String)ac.get("operator");
            if (op == null) {
                throw new Exception("Top-level AdvancedCriteria has no " +
                    "operator specified");
            } else {



                Map newClause = new HashMap();
                newClause.put("fieldName", fieldName);
                newClause.put("operator", "equals");
                newClause.put("value", value);
                // A top-level operator other than "and" is wrapped. Example: or(a, b) plus x = 1
                // becomes and(x = 1, or(a, b)), and the copy keeps the other top-level properties.
                if (!op.equals("and")) {
                    Map topLevel = new HashMap(ac);
                    topLevel.put("operator", "and");
                    List crit = new ArrayList();
                    crit.add(newClause);
                    crit.add(ac);
                    topLevel.put("criteria", crit);
                    this.setCriteria(topLevel);
                } else {
                    Object critObj = ac.get("criteria");
                    if (!(critObj instanceof List) &&
                    critObj != null) {
                        throw new Exception("Top-level AdvancedCriteria " +
                                         "has 'criteria' property that " +
                                         "is not a java.util.List");
                    }
                    List crit = (List)critObj;
                    if (crit == null) {
                        crit = new ArrayList();
                        ac.put("criteria", crit);
                    }
                    // Under a top-level "and" the clause is appended in place.
                    crit.add(newClause);

                }

            }
        } else {
            this.getCriteria().put(fieldName, value);
        }
        return this;
    }




}
