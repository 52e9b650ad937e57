/*
 * Builds a DataSource from a config map and validates incoming Map or DOM records against its
 * declared fields. fromConfig picks an implementation (a Spring bean, a named class, or one chosen
 * by type) and calls initialize on it, while init resolves an inherited DataSource, builds the
 * field maps in buildFieldData and sorts out relation and included fields. Field, primary key,
 * local type and native-name lookups fall back through getSuper to the inherited DataSource.
 * toRecords and toRecord convert each known field with validateFieldValue, using a type from
 * getFieldType or getType, then checkStructure and checkAutoConstruct adjust the record, with a
 * ValidationContext carrying the path, flags and errors. The last section decides from request,
 * operation, DataSource, provider and global settings whether a request joins or starts a
 * transaction.
 */
package com.belvenix.datasource;

import com.belvenix.base.Reflection;
import com.belvenix.interfaces.ISpringBeanFactory;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSExpression;
import com.belvenix.log.Logger;
import com.belvenix.rpc.ServerObject;
import com.belvenix.servlet.RequestContext;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import com.belvenix.util.ErrorMessage;
import com.belvenix.xml.XML;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.LinkedMap;
import org.w3c.dom.Element;

/**
 * BasicDataSource is a low-level/simple implementation of DataSource.
 *<p>
 * Fields are declared via dsConfig.fields.  These defs can include an
 * additional property "nativeName" indicating how the field name as used
 * in the DataSource maps to some storage-specific field name.
 */
public class BasicDataSource extends DataSource {

    /**
     * One logger shared by every instance; the static methods such as fromConfig use it too.
     */
    private static Logger log = new Logger(BasicDataSource.class.getName());

    // mapping of dataSource field to native field mappings
    protected Map ds2NativeFieldMap;

    // mapping of native field to dataSource field mappings
    protected Map native2DSFieldMap;

    // derivedClientToServerFieldMap - we support mapping of derived client fieldNames to serverNames
    protected Map derivedClientToServerFieldMap;

    // it follows then that we'll need a derivedServerToClientFieldMap
    protected Map derivedServerToClientFieldMap;

    /**
     * Map of fields for this dataSource.
     */
    protected Map dsFields = null;

    // holds raw primary keys found in config definition.
    protected List primaryKeys;

    // name of DataSource from which we inherit our fields, attrs, etc (null if none).
    protected String superDSName = null;

    // DataSource from which we inherit our items (null if none).
    protected BasicDataSource superDS = null;

    // DataSource derived from the schemaBean, used as the superDS when present
    public DataSource autoDeriveDS = null;

    // creates and initializes a DataSource of the class or type named in the config
    public static DataSource fromConfig (Map theConfig, DSRequest dsRequest)
        throws Exception
    {
        // ID is read only for the log messages below; the whole config map still goes to
        // initialize.
        String ID = (String)theConfig.get("ID");

        String dsType = getType(theConfig);
        // With no explicit type, a config that names a tableName becomes an SQL DataSource and any
        // other config a basic one, so dsType is never null past this block.
        if (dsType == null) {
            if (theConfig.get("tableName") != null)
                dsType = "sql";
            else
                dsType = "basic";
        }

        // if there's a serverConstructor, create instance of declared class, will be used to
        // override default DataSource behavior
        String serverClass = (String)theConfig.get("serverConstructor");
        // ds stays null unless the serverConstructor path yields an instance; a null here selects
        // the type-based choice further down.
        DataSource ds = null;
        if (serverClass != null) {
            String springIndicator = "spring:";
            // The prefix must sit at index 0, so a value such as "spring:orderDS" gives the bean
            // id "orderDS", while "x:spring:orderDS" is treated as a class name.
            if (serverClass.indexOf(springIndicator) == 0) {
                // the serverConstructor is a bean lookup into Spring
                // extract the actual bean name to lookup in Spring
                String beanId = serverClass.substring(springIndicator.length());

                log.debug("Looking up Spring bean '" + beanId + "' as implementer for DataSource " +
                             ID);

                // look the bean up through the Spring lookup provider
                try {
                    // The bean factory is loaded through InterfaceProvider rather than referenced
                    // directly, and the lookup runs against the servlet context held by ISCFile.
                    ISpringBeanFactory beanFactory = (ISpringBeanFactory)InterfaceProvider.load("ISpringBeanFactory");
                    Object dataSourceInstance = beanFactory.getBean(ISCFile.servletContext, beanId);
                    // instanceof is false for null as well, so a missing bean and a bean of the
                    // wrong class both end in the warning and the normal DataSource.
                    if (dataSourceInstance instanceof DataSource) {
                        ds = (DataSource)dataSourceInstance;
                    } else {
                        log.warning("Couldn't create DataSource " + ID +
                                    " by looking up Spring bean '" + beanId +
                                    "', creating as a normal DataSource.  The object returned by the " +
                                    "Spring lookup was " +
                                     (dataSourceInstance == null ? "null" : ("of type " + dataSourceInstance.getClass().getName())));
                    }
                } catch (Exception e) {
                    // A failed lookup is only logged; ds stays null and the type-based choice
                    // below takes over.
                    log.warning("Couldn't create DataSource " + ID +
                        " by looking up Spring bean '" + beanId +
                        "', creating as a normal DataSource.  The Spring lookup failed " +
                        "as follows: " + DataTools.getStackTrace(e));
                }
            } else {
                // no special prefix, so the serverConstructor is treated as a class to instantiate directly;
                // if that fails we fall through to creating a standard DataSource
                try {
                    log.debug("Using class " + serverClass + " as implementer for DataSource " +
                        ID);
                    // A class that cannot be loaded or built, or whose instance is not a
                    // DataSource, throws here; the catch logs it and ds stays null.
                    ds = (DataSource)Reflection.newInstance(serverClass);
                } catch (Exception e) {
                    log.warning("Couldn't create DataSource " + ID + " as an instance of class '" +
                                serverClass + "', creating as a normal DataSource.  Problem was:\n" +
                                DataTools.getStackTrace(e));
                }
            }
        }

        // The type names are compared case-sensitively, so "LDAP" matches but "ldap" does not;
        // every type not listed, "basic" included, produces a plain BasicDataSource.
        if (ds == null) {
            // create a normal DataSource based on type
            if (dsType.equals("table") || dsType.equals("sql")) {
                ds = (DataSource)InterfaceProvider.load("SQLDataSource");
            } else if (dsType.equals("hibernate")) {
                ds = (DataSource)InterfaceProvider.load("HibernateDataSource");
            } else if (dsType.equals("LDAP")) {
                ds = (DataSource)InterfaceProvider.load("LDAPDataSource");
            } else if (dsType.equals("session")) {
                ds = (DataSource)InterfaceProvider.load("SessionDataSource");
            } else {
                ds = new BasicDataSource();
            }
        }

        // Every instance, whichever path produced it, is initialized with the same config and
        // request before it is returned.
        ds.initialize(theConfig, dsRequest);

        return ds;
    }



    @Override
    public void init (Map theConfig, DSRequest dsRequest)
        throws Exception
    {
        // The base init runs first; everything below reads dsConfig and fieldList, which this
        // class never assigns itself.
        super.init(theConfig, dsRequest);

        // init maps for all-case transformation and field lists
        ds2NativeFieldMap = new HashMap();
        native2DSFieldMap = new HashMap();
        derivedServerToClientFieldMap = new HashMap();
        derivedClientToServerFieldMap = new HashMap();
        // primaryKeys holds only the keys declared on this DataSource; getPrimaryKeys adds the
        // inherited ones on each call.
        primaryKeys = new ArrayList();

        // we might get here w/out fields
        if (dsConfig.get("fields") == null)
            dsConfig.put("fields", new HashMap()); // empty map

        // look for inheritsFrom before adding fields since there's precedence here.
        superDSName = (String)dsConfig.get("inheritsFrom");
        // superDSName must be read first because getSuper uses it for the lookup; when the lookup
        // fails, getSuper clears superDSName and returns null.
        superDS = getSuper(dsRequest);

        // The derived DataSource is built only once per instance; a cached copy under the same ID
        // is reused inside createAutoDeriveDS.
        if (dsConfig.get("schemaBean") != null && this.autoDeriveDS == null) {
            createAutoDeriveDS();
        }

        // getSuper ran before createAutoDeriveDS, so a DataSource derived just now has to be
        // copied into superDS here; it then overrides any inheritsFrom value.
        if (this.autoDeriveDS instanceof BasicDataSource) {
            this.superDS = (BasicDataSource) this.autoDeriveDS;
            this.superDSName = this.superDS.dsName;
        }

        // set up the field list built so far
        if (superDS != null) {
            // Inherited field names enter fieldList before buildFieldData runs, so they keep their
            // place ahead of local fields and a local field with the same name is not added twice.
            DataTools.addAsList(this.fieldList, superDS.getFieldNames());
        }

        // buildFieldData fills dsFields and the name maps, which the relation and includeFrom
        // passes below rely on through getField.
        buildFieldData();

        // The name is registered in inInitState before any related DataSource is resolved. A
        // related DataSource that refers back to this one during its own init then finds this
        // half-built instance instead of loading it again. The finally block at the end removes
        // the entry, also when resolving a related DataSource throws.
        if (getName() != null) inInitState.put(getName(), this); // to prevent loop

        try {
        // avoid considering relation fields if this DataSource doesn't handle relations
        if (handlesRelations()) {
            // relationFields is replaced on every init, so relations found by an earlier init do
            // not survive.
            relationFields = new HashMap(); // must be first for relationField detection to work
           
            // Each field falls into one of four cases: multiple with a foreignKey, multiple with a
            // non-builtin type, single with a foreignKey, single with a non-builtin type; the
            // single cases repeat the multiple ones and differ only in the last RelationFieldInfo
            // argument.
            for (Iterator fieldsIterator = getFieldNames().iterator(); fieldsIterator.hasNext();) {
                String fieldName = (String) fieldsIterator.next();
                DSField field = getField(fieldName);
                // Fields with neither a foreignKey nor a non-builtin type get no relation entry at
                // all.
                if (field.isMultiple()) {
                    String foreignKey = field.getForeignKey();
                    String type = field.getType();
                    if (foreignKey != null) {
                        // A foreignKey with no dot names a field of this DataSource, so relatedDS
                        // stays this and relatedDSName stays our own name.
                        DataSource relatedDS = this;
                        String relatedDSName = getName();
                        String relatedFieldName = foreignKey;

                        // The split is at the last dot: "order.id" gives DataSource "order" and
                        // field "id", and "a.b.id" gives DataSource "a.b" and field "id".
                        if (foreignKey.contains(".")) {
                            relatedDSName = foreignKey.substring(0, foreignKey.lastIndexOf("."));
                            relatedFieldName = foreignKey.substring(foreignKey.lastIndexOf(".") + 1);

                            // A DataSource that is itself still inside init, for example one that
                            // points back at this one, is found in inInitState and used as it
                            // stands instead of being loaded again through forName.
                            relatedDS = inInitState.get(relatedDSName);
                            if (relatedDS == null) relatedDS = forName(relatedDSName, null);
                            if (relatedDS != null) {
                                // The two classes are compatible when either one is an instance of
                                // the other's class, such as a subclass of this DataSource or one
                                // of its superclasses.
                                if (getClass().isInstance(relatedDS) || relatedDS.getClass().isInstance(this)) {
                                    // Both DataSources must also use the same config name;
                                    // otherwise the field stays a simple field.
                                    if (getConfigName().equals(relatedDS.getConfigName())) {
                                        if (relatedDS.getField(relatedFieldName)==null) {
                                            log.warn("Related data source '" + relatedDSName + "' does not contain related field '" 
                                                    + relatedFieldName + "' for field '" + fieldName + "'. Treating as simple field.");
                                            // Setting relatedFieldName to null is the marker the
                                            // check after this block reads to skip building a
                                            // relation.
                                            relatedDSName = null;
                                            relatedFieldName = null;
                                        }
                                    } else {
                                        log.warn("Related data source '" + relatedDSName + "' for field '" + fieldName 
                                                + "' uses different config '" + relatedDS.getConfigName() + "'."
                                                + " This data source uses config '" + getConfigName() + "'."
                                                + " Treating as simple field."
                                                );
                                        relatedDSName = null;
                                        relatedFieldName = null;
                                    }
                                } else {
                                    log.warn("Related data source '" + relatedDSName + "' for field '" + fieldName
                                            + "' is not compatible with this data source. Treating as simple field.");
                                    relatedDSName = null;
                                    relatedFieldName = null;
                                }
                            } else {
                                log.warn("Can not load related data source '" + relatedDSName + "' for field '" + fieldName 
                                        + "'. Treating as simple field.");
                                relatedDSName = null;
                                relatedFieldName = null;
                            }
                        } else {
                            // The related DataSource is this one here, so the field named by the
                            // foreignKey must exist locally.
                            if (getField(relatedFieldName)==null) {
                                log.warn("Related data source '" + relatedDSName + "' does not contain related field '" 
                                        + relatedFieldName + "' for field '" + fieldName + "'. Treating as simple field.");
                                relatedDSName = null;
                                relatedFieldName = null;
                            }
                        }
                        // relatedFieldName is still set only when every check above passed.
                        if (relatedFieldName != null) { // no errors while determining relation
                            // A builtin declared type is replaced by the related field's type, so
                            // a field declared "text" that points at an integer key ends up typed
                            // as that key's type.
                            if (getBuiltinType(type) != null) {
                                type = relatedDS.getField(relatedFieldName).getType();
                                // A related field of type "sequence" gives this field the type
                                // "integer".
                                if ("sequence".equals(type)) {
                                    type = "integer";
                                }
                                // The fifth argument is false when the declared type was builtin
                                // and true when it named the related DataSource; the sixth is true
                                // because this field is multiple.
                                relationFields.put(fieldName, new RelationFieldInfo(fieldName, 
                                        type, 
                                        relatedDSName, 
                                        relatedFieldName, 
                                        false, 
                                        true));
                                getField(fieldName).put("type", type);
                            } else {
                                // A non-builtin declared type counts only when it equals the
                                // related DataSource name, for example type "order" with
                                // foreignKey "order.id".
                                if (relatedDSName.equals(type)) {
                                    relationFields.put(fieldName, new RelationFieldInfo(fieldName, 
                                            type,
                                            relatedDSName,
                                            relatedFieldName,
                                            true,
                                            true));
                                    getField(fieldName).put("type", type);
                                } else {
                                    log.warn("Related data source '" + relatedDSName + "' does not match declared field type "
                                            + " '" + type + "' for field '" + fieldName + "'. Treating as simple field.");
                                    relatedDSName = null;
                                    relatedFieldName = null;
                                }
                            }
                        }
                    } else {
                        // With no foreignKey, a non-builtin type is taken as the name of the
                        // related DataSource, and its primary key becomes the related field.
                        if (getBuiltinType(type) == null) {
                            DataSource relatedDS = inInitState.get(type);
                            if (relatedDS == null) relatedDS = forName(type, null);
                            if (relatedDS != null) {
                                // The same class and config checks as the foreignKey branch apply;
                                // a failure only logs, since there are no local variables to clear
                                // here.
                                if (getClass().isInstance(relatedDS) || relatedDS.getClass().isInstance(this)) {
                                    if (getConfigName().equals(relatedDS.getConfigName())) {
                                        // relatedDS.getPrimaryKey supplies the related field name,
                                        // so no local check on that field is made in this case.
                                        relationFields.put(fieldName, new RelationFieldInfo(fieldName, 
                                                type,
                                                relatedDS.getName(),
                                                relatedDS.getPrimaryKey(),
                                                true,
                                                true));
                                    } else {
                                        // A mismatch only logs; no relationFields entry is made,
                                        // so the field is handled as a simple field.
                                        log.warn("Related data source '" + type + "' for field '" + fieldName 
                                                + "' uses different config '" + relatedDS.getConfigName() + "'."
                                                + " This data source uses config '" + getConfigName() + "'."
                                                + " Treating as simple field.");
                                    }
                                } else {
                                    log.warn("Related data source '" + type + "' for field '" + fieldName
                                            + "' is not compatible with this data source. Treating as simple field.");
                                }
                            } else {
                                log.warn("Can not load related data source '" + type + "' for field '" + fieldName
                                        + "'. Treating as simple field.");
                            }
                        }
                    }
                } else {
                    // Single-valued fields go through the same steps as multiple ones; the
                    // RelationFieldInfo built below passes false as its last argument.
                    String foreignKey = field.getForeignKey();
                    String type = field.getType();
                    if (foreignKey != null) {
                        DataSource relatedDS = this;
                        String relatedDSName = getName();
                        String relatedFieldName = foreignKey;

                        if (foreignKey.contains(".")) {
                            relatedDSName = foreignKey.substring(0, foreignKey.lastIndexOf("."));
                            relatedFieldName = foreignKey.substring(foreignKey.lastIndexOf(".") + 1);

                            relatedDS = inInitState.get(relatedDSName);
                            if (relatedDS == null) relatedDS = forName(relatedDSName, null);
                            if (relatedDS != null) {
                                if (getClass().isInstance(relatedDS) || relatedDS.getClass().isInstance(this)) {
                                    if (getConfigName().equals(relatedDS.getConfigName())) {
                                        if (relatedDS.getField(relatedFieldName)==null) {
                                            log.warn("Related data source '" + relatedDSName + "' does not contain related field '" 
                                                    + relatedFieldName + "' for field '" + fieldName + "'. Treating as simple field.");
                                            relatedDSName = null;
                                            relatedFieldName = null;
                                        }
                                    } else {
                                        log.warn("Related data source '" + relatedDSName + "' for field '" + fieldName
                                                + "' uses different config '" + relatedDS.getConfigName() + "'."
                                                + " This data source uses config '" + getConfigName() + "'."
                                                + " Treating as simple field.");
                                        relatedDSName = null;
                                        relatedFieldName = null;
                                    }
                                } else {
                                    log.warn("Related data source '" + relatedDSName + "' for field '" + fieldName
                                            + "' is not compatible with this data source. Treating as simple field.");
                                    relatedDSName = null;
                                    relatedFieldName = null;
                                }
                            } else {
                                log.warn("Can not load related data source '" + relatedDSName + "' for field '" + fieldName 
                                        + "'. Treating as simple field.");
                                relatedDSName = null;
                                relatedFieldName = null;
                            }
                        } else {
                            if (getField(relatedFieldName)==null) {
                                log.warn("Related data source '" + relatedDSName + "' does not contain related field '" 
                                        + relatedFieldName + "' for field '" + fieldName + "'. Treating as simple field.");
                                relatedDSName = null;
                                relatedFieldName = null;
                            }
                        }
                        // As in the multiple branch, a null relatedFieldName means some check
                        // above failed and the field is left without a relation.
                        if (relatedFieldName != null) { // no errors while determining relation
                            if (getBuiltinType(type) != null) {
                                type = relatedDS.getField(relatedFieldName).getType();
                                if ("sequence".equals(type)) {
                                    type = "integer";
                                }
                                // The last argument is false because this field is not multiple;
                                // the fifth is false because the declared type was builtin.
                                relationFields.put(fieldName, new RelationFieldInfo(fieldName, 
                                        type, 
                                        relatedDSName, 
                                        relatedFieldName, 
                                        false, 
                                        false));
                                getField(fieldName).put("type", type);
                            } else {
                                // A non-builtin declared type must equal the related DataSource
                                // name, exactly as for multiple fields.
                                if (relatedDSName.equals(type)) {
                                    relationFields.put(fieldName, new RelationFieldInfo(fieldName, 
                                            type,
                                            relatedDSName,
                                            relatedFieldName,
                                            true,
                                            false));
                                    getField(fieldName).put("type", type);
                                } else {
                                    log.warn("Related data source '" + relatedDSName + "' does not match declared field type "
                                            + " '" + type + "' for field '" + fieldName + "'. Treating as simple field.");
                                    relatedDSName = null;
                                    relatedFieldName = null;
                                }
                            }
                        }
                    } else {
                        // Without a foreignKey, the type name is resolved as a DataSource, first
                        // among those in init and then through forName.
                        if (getBuiltinType(type) == null) {
                            DataSource relatedDS = inInitState.get(type);
                            if (relatedDS == null) relatedDS = forName(type, null);
                            if (relatedDS != null) {
                                if (getClass().isInstance(relatedDS) || relatedDS.getClass().isInstance(this)) {
                                    if (getConfigName().equals(relatedDS.getConfigName())) {
                                        // The relation points at the related DataSource's primary
                                        // key, with false as the last argument for a single-valued
                                        // field.
                                        relationFields.put(fieldName, new RelationFieldInfo(fieldName, 
                                                type,
                                                relatedDS.getName(),
                                                relatedDS.getPrimaryKey(),
                                                true,
                                                false));
                                    } else {
                                        log.warn("Related data source '" + type + "' for field '" + fieldName 
                                                + "' uses different config '" + relatedDS.getConfigName() + "'."
                                                + " This data source uses config '" + getConfigName() + "'."
                                                + " Treating as simple field.");
                                    }
                                } else {
                                    log.warn("Related data source '" + type + "' for field '" + fieldName
                                            + "' is not compatible with this data source. Treating as simple field.");
                                }
                            } else {
                                log.warn("Can not load related data source '" + type + "' for field '" + fieldName
                                        + "'. Treating as simple field.");
                            }
                        }
                    }
                }
            }

            // includeFromFields is only built for DataSources that can join included fields; each
            // entry is prepared once here.
            if (canJoinIncludedFields()) {
                // set up the field map index for quick access to fields with includeFrom property
                includeFromFields = new HashMap();
                for (Iterator fieldsIterator = getFields().iterator(); fieldsIterator.hasNext();) {
                    DSField field = (DSField) fieldsIterator.next();
                    // Only fields for which getIncludeFromFieldInfo returns an info object are
                    // prepared and indexed, keyed by field name.
                    IncludeFromFieldInfo includeFromFieldInfo = getIncludeFromFieldInfo(field);
                    if (includeFromFieldInfo != null) {
                        includeFromFieldInfo.prepareField();
                        includeFromFields.put(field.getName(), includeFromFieldInfo);
                    }
                }
            }

        } else { // if (handlesRelations())
            // merge .canEdit and type properties for included fields and init some more properties
            
            // first collect reused DSs if any and traverse the view at peace, then free them at another step
            Map<String, DataSource> dsCache = new HashMap();
            
            // DataSources that do not handle relations copy properties from the included field
            // onto the local one instead.
            for (Iterator fieldsIterator = getFields().iterator(); fieldsIterator.hasNext();) {
                DSField field = (DSField) fieldsIterator.next();
                String includeFrom = (String) field.get("includeFrom");
                if (includeFrom != null) {
                    // An includeFrom with no dot names a field of this DataSource.
                    String relatedDSName = getName();

                    // "customer.name" gives DataSource "customer" and field "name"; the split is
                    // at the last dot.
                    if (includeFrom.contains(".")) {
                        relatedDSName = includeFrom.substring(0, includeFrom.lastIndexOf("."));
                        includeFrom = includeFrom.substring(includeFrom.lastIndexOf(".") + 1);
                    }

                    // Lookup order is inInitState, then dsCache, then DataSourceManager; each
                    // DataSource fetched from the manager goes into dsCache so it is fetched once
                    // per init and freed after the loop.
                    DataSource relatedDS = inInitState.get(relatedDSName);
                    if (relatedDS == null) {
                        relatedDS  = dsCache.get(relatedDSName);
                        if (relatedDS==null) {
                            relatedDS  = DataSourceManager.get(relatedDSName, null);
                            dsCache.put(relatedDSName, relatedDS);
                        }
                    }
                    DSField includedField = null;
                    if (relatedDS != null) { 
                        includedField = relatedDS.getField(includeFrom);
                    }
                    if (includedField != null) { // no errors while determining relation
                        Map configField = null;
                        // The raw config entry for this field is updated alongside the DSField so
                        // both carry the merged properties.
                        Map configFieldsList = (Map) getConfig().get("fields");
                        if (configFieldsList != null) configField = (Map) configFieldsList.get(field.getName());
                        
                        // When canEdit does not read as true, it is written as the string "false"
                        // on both the DSField and its config entry.
                        if (!field.getBoolean("canEdit")) {
                            field.put("canEdit", "false");
                            if (configField != null) configField.put("canEdit", "false");
                        }
                        for (Iterator iterator = includedField.keySet().iterator(); iterator.hasNext();) {
                            // The required flag and every property starting with editRequires,
                            // updateRequires or initRequires are never copied from the included
                            // field.
                            Object propertyName = iterator.next();
                            
                            // skip the required flag and the *Requires properties
                            if (propertyName == null 
                                    || "required".equals(propertyName) 
                                    || propertyName.toString().startsWith("editRequires")
                                    || propertyName.toString().startsWith("updateRequires")
                                    || propertyName.toString().startsWith("initRequires")) {
                                continue;
                            }
                            
                            // type is always taken from the included field, overriding the local
                            // one; any other property is copied only when the local field lacks
                            // it.
                            if ("type".equals(propertyName)) {
                                field.put(propertyName, includedField.get(propertyName));
                                if (configField != null) configField.put(propertyName, includedField.get(propertyName));
                            } else 
                            if (!field.containsKey(propertyName)) {
                                field.put(propertyName, includedField.get(propertyName));
                                if (configField != null) configField.put(propertyName, includedField.get(propertyName));
                            }
                        }
                    }
                }
            }
            // Every DataSource fetched from the manager in the loop above is released here.
            for (Iterator<String> iterator = dsCache.keySet().iterator(); iterator.hasNext();) {
                DataSourceManager.free(dsCache.get(iterator.next()));
            }
        }
        } finally {
        // Runs even when resolving a related DataSource throws, so no name is left in inInitState.
        if (getName() != null) inInitState.remove(getName()); // clear init stack
        }

    }




    /**
     * Returns the map itself, holding only this DataSource's own non-derived fields;
     * getExpandedDs2NativeFieldMap includes inherited ones.
     */
    public Map ds2NativeFieldMap () {
        return ds2NativeFieldMap;
    }



    /**
     * The map returned is the reverse map that buildFieldData rebuilt, not the empty one created
     * at the start of init.
     */
    public Map native2DSFieldMap () {
        return native2DSFieldMap;
    }



    /**
     * Null when no inheritsFrom was declared or the inherited DataSource could not be loaded; an
     * auto-derived DataSource puts its own name here.
     */
    public String getSuperDSName () {
        return superDSName;
    }



    // if we specify dsConfig.schemaBean, derive a DataSource from the bean's class and
    // use it as our superDS
    protected void createAutoDeriveDS ()
        throws Exception
    {
        // The cache key is the config ID plus "_inheritsFrom", so config "order" uses
        // "order_inheritsFrom"; every instance with that ID shares one derived DataSource.
        String ID = (String) dsConfig.get("ID") + "_inheritsFrom";
        // A cached DataSource is used at once and nothing is built.
        Object dsObject = DataStructCache.getCachedObjectWithNoConfigFile(ID);
        if (dsObject instanceof DataSource) {
            this.autoDeriveDS = (DataSource) dsObject;
            return;
        }
        String beanName = (String) dsConfig.get("schemaBean");
        Map soConfig = new HashMap(); // SO = Server Object
        ServerObject serverObject = null;
        RequestContext context = new RequestContext();
        context.servletContext = ISCFile.servletContext;
        // A name without a dot is looked up as a Spring bean, e.g. "orderService"; a dotted name
        // such as "pkg.Order" skips this step.
        if (beanName.indexOf('.') == -1) {
            soConfig.put("bean", beanName);
            soConfig.put("lookupStyle", "spring");
            serverObject = new ServerObject(soConfig, context, "Looking up schemaBean as Spring bean");
        }
        // Reached for dotted names, where serverObject is still null; the name is then treated as
        // a class to instantiate with lookupStyle "new".
        if (serverObject==null) {
            soConfig.put("className", beanName);
            soConfig.put("lookupStyle", "new");
            serverObject = new ServerObject(soConfig, context, "Looking up schemaBean as direct Java object");
        }
        if (serverObject==null) {
            log.warn("DataSource " + getName() + ": Failed to look up schemaBean '" + beanName + "' as either a Spring bean or a direct Java object");
        }
        Object soInstance = serverObject.getInstance();
        if (soInstance==null) {
            log.warn("DataSource " + getName() + ": Failed to instantiate schemaBean '" + beanName + "'");
        }
        // derive a DataSource config from the class via DataSourceTools, invoked by
        // reflection since that class is not visible here
        try {
            // Only the class name of the bean instance is passed, and DataSourceTools builds the
            // field config from that class.
            Object[] params = new Object[1];
            params[0] = soInstance.getClass().getName();
            Map parentConfig = (Map) Reflection.invokeNonVisibleStaticMethod(
                    "com.belvenix.tools.DataSourceTools", "_getDataSourceConfigFromJavaClass",
                    params);
            if (parentConfig!=null) {
                // The derived config takes the cache key as its ID, so its name matches the key
                // used above.
                parentConfig.put("ID", ID);
                parentConfig.put("__autoConstruct", "DataSource");
                // fromConfig is called with no request, and the result is cached so later
                // instances with the same ID skip the lookup.
                this.autoDeriveDS = fromConfig(parentConfig, null);
                DataStructCache.addCachedObjectWithNoConfigFile(ID, this.autoDeriveDS);
            }
        } catch (Exception e) {
            // A failure is only logged; autoDeriveDS stays null and init falls back to any
            // declared inheritsFrom.
            log.warn("Exception trying to invoke DataSourceTools method", e);
        }
    }



    protected BasicDataSource getSuper ()
    {
        // Same lookup with no request passed to DataSourceManager; field and type lookups use this
        // form.
        return getSuper(null);
    }



    protected BasicDataSource getSuper (DSRequest dsRequest)
    {
        // An auto-derived DataSource takes precedence on every call, replacing superDS and
        // superDSName.
        if (this.autoDeriveDS instanceof BasicDataSource) {
            this.superDS = (BasicDataSource) this.autoDeriveDS;
            this.superDSName = this.superDS.dsName;
        }
        // The lookup runs only while superDS is unset; once found, later calls return the stored
        // instance.
        if (superDS == null && superDSName != null) {
            log.debug("Looking up superDS of DataSource " + getName() + ": '" +
                         superDSName + "'");
            try {
                // A DataSource that is not a BasicDataSource fails the cast; the exception is
                // caught and ends in the not-loaded warning.
                superDS = (BasicDataSource)DataSourceManager.getDataSource(superDSName, dsRequest);
            } catch (Exception e) {
                log.warning("Exception loading DataSource " + superDSName + ": " +
                            DataTools.getStackTrace(e));
            }

            if (superDS == null) {
                log.warning("DataSource " + getName() + " declared to inherit from DataSource " +
                            superDSName + " which could not be loaded");
                // Clearing the name stops later getSuper calls from trying and warning again, and
                // getSuperDSName then returns null.
                superDSName = null;
            }
        }
        return superDS;
    }

    @Override
    public void clearState() {
        // The inherited DataSource is released through DataSourceManager and dropped; superDSName
        // is kept, so a later getSuper call looks it up again.
        if (superDS != null) {
            DataSourceManager.freeDataSource(superDS);
            superDS = null;
        }
    }


    public String getProperty (Object key)
    {
        // Any config value is returned as its toString form; an absent key gives null.
        Object value = this.dsConfig.get(key);
        if (value == null)
            return null;
        return value.toString();
    }



    protected void buildFieldData ()
        throws Exception
    {
        // fields may arrive as a list of field maps or as a map keyed by field name; a list is
        // turned into a map below.
        Object origRawFields = dsConfig.get("fields");

        // add a name property to included fields that have none
        if (origRawFields instanceof List) {
            // A field entry with no name but an includeFrom gets the last segment as its name, so
            // {includeFrom: "customer.name"} becomes a field named "name".
            for (Iterator fieldsIterator = ((List)origRawFields).iterator(); fieldsIterator.hasNext();) {
                Object fieldObject = fieldsIterator.next();
                if (fieldObject instanceof Map) {
                    Map field = (Map) fieldObject;
                    if (!field.containsKey("name")) {
                        String includeFrom = (String) field.get("includeFrom");
                        if (includeFrom != null) {
                            if (includeFrom.contains(".")) {
                                includeFrom = includeFrom.substring(includeFrom.lastIndexOf(".") + 1);
                            }
                            field.put("name", includeFrom);
                        }
                    }
                }
            }
            // The list is indexed by each field's name and written back, so later reads of
            // dsConfig fields see a map.
            dsConfig.put("fields", DataTools.indexOnProperty((List)origRawFields, "name"));
        }

        // dsFields is a new HashMap filled from the raw fields, which buildFieldData then changes.
        dsFields = DataTools.mapMerge(getRawFields(), new HashMap());

        // auto-generate filename/filesize/date_created fields for binary fields
        Map addFields = new HashMap();
        
        // Each binary, blob or imageFile field gets three hidden, non-editable companions; a field
        // "photo" with no nativeName gets "photo_filename", "photo_filesize" and
        // "photo_date_created".
        for (Iterator i = dsFields.keySet().iterator(); i.hasNext();) {
            String fieldName = (String) i.next();
            Object fd = this.dsFields.get(fieldName);

            // A definition that is not a Map is logged and skipped by this loop.
            if (! (fd instanceof Map)) {
                log.warn(dsName + ": specification of field '" +
                            fieldName + "' invalid: " + DataTools.prettyPrint(fd));
                continue;
            }

            Map fieldData = (Map)fd;

            String type = (String)fieldData.get("type");
            String title = (String)fieldData.get("title");

            if (type != null && (type.equals("binary") || 
                                 type.equals("blob") || type.equals("imageFile")))
            {
                // The companion names build on the nativeName when one exists, so nativeName "img"
                // gives "img_filename" rather than "photo_filename".
                String nativeName = (String)fieldData.get("nativeName");
                if (nativeName == null) {
                    nativeName = fieldName;
                }
                Map filename = new HashMap();
                filename.put("name", nativeName + "_filename");
                filename.put("type", "text");
                filename.put("length", new Long(255));
                filename.put("title", "Name");
                filename.put("hidden", new Boolean(true));
                filename.put("canEdit", new Boolean(false));
                // include custom SQL as necessary
                filename.put("customSQL", fieldData.get("customSQL"));
                // The companions collect in addFields first and are merged after the loop, so a
                // declared field with the same name wins.
                addFields.put(nativeName + "_filename", filename);

                Map filesize = new HashMap();
                filesize.put("name", nativeName + "_filesize");
                filesize.put("type", "number");
                filesize.put("title", "Size");
                filesize.put("hidden", new Boolean(true));
                filesize.put("canEdit", new Boolean(false));
                // include custom SQL as necessary
                filesize.put("customSQL", fieldData.get("customSQL"));
                addFields.put(nativeName + "_filesize", filesize);

                Map date_created = new HashMap();
                date_created.put("name", nativeName + "_date_created");
                date_created.put("type", "datetime");
                date_created.put("title", "Date Created");
                date_created.put("hidden", new Boolean(true));
                date_created.put("canEdit", new Boolean(false));
                // include custom SQL as necessary
                date_created.put("customSQL", fieldData.get("customSQL"));
                addFields.put(nativeName + "_date_created", date_created);


            }
        }

        // merge auto-generated fields, keeping any explicitly declared ones
        DataTools.putAllNotPresent(this.dsFields, addFields);

        // iterate fields and add to field structure
        for (Iterator e = (new ArrayList(this.dsFields.keySet())).iterator(); e.hasNext();) {
            // Each remaining entry is converted to a DSField and registered in fieldList and the
            // name maps.
            String fieldName = (String) e.next();
            Map fieldData = (Map) this.dsFields.get(fieldName);

            DSField field = null;
            // Raw maps are wrapped in DSField and stored back, so getField's cast to DSField holds
            // afterwards.
            if (! (fieldData instanceof DSField)) {
                field = new DSField(fieldData, this);
                dsFields.put(fieldName, field);
            } else
                field = (DSField)fieldData;

            // A field keeps an explicit name; otherwise its key becomes the name.
            if (! field.containsKey("name"))
                field.put("name", fieldName);

            // if no type exists, set it now to text field.
            if (field.getType() == null)
                field.put("type", "text");

            // a field that overrides an inherited one keeps the inherited one's place
            if (!this.fieldList.contains(fieldName)) this.fieldList.add(fieldName);

            // derived fields are mapped separately from native ones
            if (field.isDerived()) {
                // Derived fields go only into the derived maps and are skipped for the native map
                // and primary keys, so a derived field never appears in primaryKeys.
                if (field.getNativeName() == null)
                    derivedClientToServerFieldMap.put(fieldName, fieldName);
                else
                    derivedClientToServerFieldMap.put(fieldName, field.getNativeName());
                continue;
            }

            // A field "total" with nativeName "TOT_AMT" maps total to TOT_AMT; without a
            // nativeName the field maps to its own name.
            if (field.getNativeName() == null)
                ds2NativeFieldMap.put(fieldName, fieldName);
            else
                ds2NativeFieldMap.put(fieldName, field.getNativeName());

            // gather primary keys
            if (field.isPrimaryKey())
                this.primaryKeys.add(fieldName);
        }

        // build the reverse maps of field names
        native2DSFieldMap = DataTools.reverseMap(ds2NativeFieldMap);
        // The reverse maps are rebuilt from scratch on each call, so they always match the forward
        // maps just filled.
        this.derivedServerToClientFieldMap = DataTools.reverseMap(this.derivedClientToServerFieldMap);

        Object rawTypes = this.dsConfig.get("types");
        // A types list is indexed by each type's ID, the form getLocalType reads.
        if (rawTypes instanceof List) {
            this.dsConfig.put("types", DataTools.indexOnProperty((List)rawTypes, "ID"));
        }
    }



    public Map getExpandedDs2NativeFieldMap ()
    {
        // Built recursively from the top of the inheritance chain down, with this DataSource's own
        // mappings merged into the result last.
        Map fieldMap = new HashMap();

        if (getSuper() != null) {
            fieldMap = getSuper().getExpandedDs2NativeFieldMap();
        }

        DataTools.mapMerge(this.ds2NativeFieldMap, fieldMap);

        return fieldMap;
    }



    @Override
    public DSField getField (String fieldName)
    {
        if (fieldName == null)
            return null;

        // Local fields are checked first; only a name missing here is looked up in the inherited
        // DataSource, which recurses further up.
        DSField field = (DSField)this.dsFields.get(fieldName);

        // fall back to the superDS's fields
        if (field == null && getSuper() != null)
            field = getSuper().getField(fieldName);

        return field;
    }



    public String getClientConstructor ()
    {
        // instanceConstructor takes precedence; Constructor is read only when it is absent.
        String constructor = (String)this.dsConfig.get("instanceConstructor");
        if (constructor == null)
            constructor = (String)this.dsConfig.get("Constructor");
        return constructor;
    }



    @Override
    public List getPrimaryKeys ()
    {
        // Starts from the inherited keys, so a chain A to B to C lists A's keys first; local keys
        // are added through addDisjunctionToSet.
        List pks = new ArrayList();

        if (getSuper() != null) {
            pks = getSuper().getPrimaryKeys();
        }

        DataTools.addDisjunctionToSet(pks, this.primaryKeys);

        return pks;
    }



    public Map getDerivedNativeToDSFieldMap ()
    {
        return this.derivedServerToClientFieldMap;
    }



    public Map getDerivedDSToNativeFieldMap ()
    {
        return this.derivedClientToServerFieldMap;
    }



    @Override
    public boolean inheritsFrom (String dsName)
    {
        // True for this DataSource's own name or any ancestor's; with C inheriting from B and B
        // from A, C.inheritsFrom("A") recurses twice.
        return (getName().equals(dsName) ||
                (getSuper() != null && getSuper().inheritsFrom(dsName)));
    }

    /*
     * Convert incoming JSON or XML data (a single record or a list of records)
     * to validated records.
     */
    @Override
    public Object toRecords(Object data)
        throws Exception
    {
        // Each call gets a fresh context, so paths and errors from earlier calls do not carry
        // over.
        ValidationContext context = new ValidationContext();
        return toRecords(data, context);
    }



    @Override
    public Object toRecords(Object data, ValidationContext context)
            throws Exception
    {
        // A list goes to the list overload; the timing is only logged, and the average is skipped
        // for an empty list so there is no division by zero.
        if (data instanceof List) {
            List recordList = (List) data;
            long start = System.currentTimeMillis();
            // recordList has static type List, so this calls the List overload rather than
            // recursing into this method.
            Object result = toRecords(recordList, context);
            long end = System.currentTimeMillis();
            if (log.isDebugEnabled()) {
                log.debug("Done validating " + recordList.size() + " '" + getName() + "'s at path '" +
                        context.getPath() + "': " + (end - start) + "ms" + (recordList.size() == 0
                        ? "" : (" (avg " + (end - start) / recordList.size()) + ")"));
            }
            return result;
        }
        long start = System.currentTimeMillis();
        Object result = toRecord(data, context);
        long end = System.currentTimeMillis();
        if (log != null && log.isDebugEnabled()) log.debug("Done validating a '" + getName() + "' at path '" +
                context.getPath() + "': " + (end - start) + "ms");
        return result;
    }



    public Object toRecords(List data, ValidationContext context)
        throws Exception
    {
        // A null list gives null, not an empty list.
        if (data == null)
            return null;

        if (log.isDebugEnabled()) log.debug("Validating " + data.size() + " '" + getName() + "'s at path '" +
                context.getPath() + "'");

        List records = new ArrayList();

        // Index segments are added only below the top level, so items under path "order/items" are
        // checked at "order/items/0", "order/items/1" and so on.
        boolean addIndex = !"".equals(context.getPath());

        for (int i = 0; i < data.size(); i++) {
            if (addIndex) {
                context.addPath("" + i);
            }
            Object record = data.get(i);
            records.add(toRecord(record, context));

            if (addIndex) {
                // Each index segment is removed after its record, so the next record starts from
                // the parent path.
                context.removePathSegment();
            }
        }

        return records;
    }

    /**
     * Incremented once per non-null call to toRecord; it is static, so it counts across all
     * instances.
     */
    public static int numRecords = 0;

    // validates and cleans a single record given as a Map or DOM element
    @Override
    public Object toRecord(Object data, ValidationContext context)
        throws Exception
    {
        if (data == null) {
            return null;
        }

        Map record = null;

        if (log != null && log.isDebugEnabled()) log.debug("Validating a '" + getName() + "' at path '" +
                context.getPath() + "'");

        numRecords++;

        // DOM elements go through elementAsRecord, which handles attributes and child elements.
        if (data instanceof org.w3c.dom.Element) {
            return (elementAsRecord((org.w3c.dom.Element)data, context));
        } else
        if (data instanceof Map) {
            record = (Map) data;
            
            // A map whose only key is "ref" with a String value becomes a JSExpression and is not
            // validated, e.g. {ref: "cfg"}.
            if (record.keySet().size() == 1 && record.get("ref") instanceof String) {
                return new JSExpression((String) record.get("ref"));
            }
            
            // The DataSource name is pushed onto the path here and popped just before the record
            // is returned.
            context.addPath(getName());
            // add ourselves to the context
            context.addToTemplateContext("dataSource", this);

            // copy into a LinkedMap, keeping keys in the order they appeared in the input
            record = new LinkedMap(record);

            // The keys are copied first so record.put inside the loop does not disturb iteration;
            // put on an existing key keeps its position, so the LinkedMap still holds the input
            // order.
            Set keys = new HashSet(record.keySet());
            for (Iterator e = keys.iterator(); e.hasNext();) {

                String fieldName = (String)e.next();
                DSField field = getField(fieldName);
                Object value = record.get(fieldName);
                // A key with no declared field keeps its value unchanged; handleExtraValue only
                // gets to see it.
                if (field == null) {
                    handleExtraValue(record, fieldName, value, context);
                    continue;
                }

                // null values and JSExpression values are left as they are; only other values are
                // converted.
                if (value != null && !(value instanceof JSExpression)) {
                    Object result = validateFieldValue (record, field, value, context);
                    record.put(fieldName, result);
                }
            }

            // checkStructure adds required errors and list shapes before checkAutoConstruct adds
            // the constructor entry.
            checkStructure(record, context);

            checkAutoConstruct(record, context);

            context.removePathSegment();
            return record;
        } else {
            // Values that are neither Map nor Element are returned unchanged; the warning is
            // skipped only for a String when the context allows ids.
            if (!context.idAllowed() || !(data instanceof String)) {
                Logger.validation.warn(new StringBuilder()
                        .append("Unexpected Java type '").append(data.getClass())
                        .append("' passed to DataSource '").append(getName()).append("'")
                        .append(" at path '").append(context.getPath()).append("'").toString());
            }

            return data;
        }
    }



    /**
     * For subclass.
     * Called when we receive a Map/DOM-node value that doesn't have an associated
     * declared DSField.
     * This just logs the value by default.
     */
    protected void handleExtraValue (Map record, String fieldName, Object value, ValidationContext context)
        throws Exception
    {
        // A null value is not logged.
        if (value == null)
            return;

        Logger.validation.debug("Value provided for unknown field: " + getName() +
                     "." + fieldName + ": " +
                     "value is: " + value);
    }



    // converts a DOM element to a validated record
    public Object elementAsRecord(Element element, ValidationContext context)
        throws Exception
    {
        // getExplicitType reads xsi:type or the constructor attribute; an explicit simple type
        // converts the element directly.
        IType elementType = getExplicitType(element, context); 
        if (elementType != null && elementType instanceof SimpleType) {
            // skip scoring mechanism if we have no doubts about the type
            log.debug("elementAsRecord using explicitly declared simple type: " + elementType.getName() + " at: " + context.getPath());
            return ((SimpleType) elementType).create(element, context);
        }

        // Without an explicit type, the element's tag name is looked up as a type.
        DataSource dsType = null;        
        if (elementType == null)
            elementType = findElementType(element, context);
        if (elementType != null && elementType instanceof DataSource) {
            dsType = (DataSource)elementType;
            String declaredType = dsType.getName();
            // A DataSource type with another name takes over the whole element; a type equal to
            // this DataSource's name continues below.
            if (!declaredType.equals(getName())) {
                if (!dsType.inheritsFrom(getName())) {
                    if (!declaredType.equals("JSExpression")
                        && !declaredType.equals("JS")
                        && !getName().equals("Object")) {
                    
                        Logger.validation.warn("Element is an instance of type " + dsType.getName()
                                + ", which does not inherit from declared field type " + getName() + " at "
                                + context.getPath());
                    }
                }
                Logger.validation.debug(getName() + " delegating validation to type: " + dsType.getName() + " at " + context.getPath());
                // The element goes through the other DataSource's toRecords, which for a non-list
                // ends in its own toRecord and elementAsRecord.
                return dsType.toRecords(element, context);
            }
        }

        // an idiom for JSExpression
        if (element.hasAttributes() && element.hasAttribute("ref") &&
            element.getAttribute("ref").length() > 0 &&
            element.getAttributes().getLength() == 1 &&
            XML.getElementChildren(element).size() == 0)
        {
            // An element such as <item ref="cfg"/>, with ref as its only attribute and no child
            // elements, becomes a JSExpression and is not validated.
            return new JSExpression(element.getAttribute("ref"));
        }
 
        // The element's XPath segment is pushed here and removed just before the record is
        // returned.
        context.addPath(XML.getXPathSegment(element));
        Map record = new LinkedMap();

        Map attributes = XML.attributesToMap(element);
        // Attributes become fields: declared ones are validated, others are copied as is and
        // passed to handleExtraValue.
        for (Iterator i = attributes.keySet().iterator(); i.hasNext();) {
            String attrName = (String)i.next();
            DSField field = getField(attrName);

            Object attrValue = attributes.get(attrName);

            if (field == null) {
                // if there was no field we care about, pass through
                // the value raw.
                record.put(attrName, attrValue);
                handleExtraValue(record, attrName, attrValue, context);
            } else {
                record.put(attrName, validateFieldValue(record, field, attrValue, context));
            }
        }


        /*
         * For each child, the tag-name is the fieldName, and the contents are the value.
         */
        List children = XML.getElementChildren(element);


        Element child;
        for (Iterator e = children.iterator(); e.hasNext();) {
            child = (Element)e.next();
            String fieldName = child.getTagName();
            
            
            // The field is looked up by tag name before any _isc_name override, so an override
            // changes only the key under which the value is stored.
            DSField field = getField(fieldName);

            if (child.hasAttribute("_isc_name")) {
                // an explicit _isc_name overrides the tag name
                fieldName = child.getAttributeNS(null, "_isc_name");
                // The attribute is removed so it is not read back as an ordinary attribute when
                // the child is converted.
                child.removeAttribute("_isc_name");
            }
            
            // An explicit type on the child takes precedence over the declared field type and
            // every check below.
            elementType = getExplicitType(child, context);
            if (elementType != null) {
                try {
                    DataTools.putCombinedList(record, fieldName,
                            validateFieldValue(record, fieldName, elementType, child, context));
                } finally {
                    if (elementType instanceof DataSource) {
                    }
                }
                continue;
            }
            
            
            // check should we treat single JS expression value as single string for multiple field
            List indirectChildren = XML.getElementChildren(child);

            // A multiple field whose only child element is a JSExpression keeps that expression as
            // a single value instead of a list.
            boolean haveSingleJSExpression = false;
            if (field != null) {
                if (field.isMultiple() && indirectChildren.size() == 1) {
                    Element onlyChild = (Element)indirectChildren.get(0);
                    IType type = getExplicitType(onlyChild, context);
                    if (type == null) type = findElementType(onlyChild, context);
                    if (type instanceof JSExpressionType) {
                        haveSingleJSExpression = true;
                    }
                }
            }
            // A multiple field takes a list from child elements, nothing from xsi:nil, a single
            // value from an element with attributes, and otherwise its text.
            if (field != null && field.isMultiple() && ! haveSingleJSExpression) {
                if (!indirectChildren.isEmpty()) {
                    DataTools.putCombinedList(record, fieldName, validateFieldValue(record, field, indirectChildren, context));
                } else if ("true".equals(child.getAttribute("xsi:nil"))) {
                    // <ID xsi:nil="true"/> indicates no value to enter, so this is a no-op
                } else if (child.hasAttributes()) {
                    // element with attribute(s) is handled as a single value of the multiple field
                    DataTools.putCombinedList(record, fieldName, validateFieldValue(record, field, child, context));
                } else {
                    // <ID>text</ID> - content is text data
                    String value = XML.toSimpleValue(child);
                    // Blank text gives an empty list, and non-blank text gives a JSExpression;
                    // neither replaces a value the record already has.
                    if (value == null || "".equals(value.trim())) {
                        if (!record.containsKey(fieldName))
                            record.put(fieldName, new ArrayList());
                    } else {
                        if (!record.containsKey(fieldName))
                            record.put(fieldName, new JSExpression(value));
                    }
                }
            }else {
                // A single child element whose tag names a type is validated as that type, e.g.
                // <address><Address .../></address> gives the Address record.
                if (indirectChildren.size() == 1) {
                    Element indirectChild = (Element)indirectChildren.get(0);
                    elementType = findElementType(indirectChild, context);
                    if (elementType != null) {
                        DataTools.putCombinedList(record, fieldName,
                                validateFieldValue(record, fieldName, elementType, indirectChild, context));
                        continue;
                    }
                }
                // Declared fields are validated from the child element; undeclared ones go to
                // handleExtraElementValue.
                if (field != null) {
                    DataTools.putCombinedList(record, fieldName, validateFieldValue(record, field, child, context));
                } else {
                    handleExtraElementValue(record, fieldName, child, indirectChildren, context);
                }
            }
        }

        // with no child elements, the element may be a simple text value
        if (children.isEmpty()) {
            // an empty element's "value" attribute, which toSimpleValue answers, is no text: it
            // stays among the attributes
            String value = element.hasChildNodes() ? XML.toSimpleValue(element) : null;
            // When toSimpleValue gives nothing usable, the element's own text is tried.
            if (value == null || "".equals(value.trim())) {
                value = XML.getElementText(element);
            }

            if (value != null && !"".equals(value.trim())) {
                // A text-only element with no attributes returns its text directly, as a String
                // when the context allows ids and as a JSExpression otherwise; with attributes the
                // text goes under "#text".
                if (attributes.isEmpty()) {
                    if (context.idAllowed())
                        return value;
                    else
                        return new JSExpression(value);
                } else {
                    record.put("#text", value);
                }
            }
        }

        // Same closing steps as for Map input: structure and required checks, then constructor
        // handling.
        checkStructure(record, context);

        checkAutoConstruct(record, context);

        // remove the path element we added for this record
        context.removePathSegment();

        return record;
    }



    /**
     * For subclass.
     */
    protected void handleExtraElementValue (Map record, String fieldName, Element child, List indirectChildren, ValidationContext context)
        throws Exception
    {
        // A childless element with no attributes, such as <qty>5</qty>, gives its simple text
        // value.
        Object value = null;
        if (indirectChildren.size() == 0 && !child.hasAttributes()) {
            // <qty>text</qty>
            value = XML.toSimpleValue(child);
        } else {
            // An xsi:nil element gives null; any other structured element is converted by the
            // context's Object DataSource.
            if ("true".equals(child.getAttribute("xsi:nil"))) {
                value = null;
            } else {
                // nested structure: delegate interpretation to Object DataSource
                DataSource objectDS = context.getType("Object");
                try {
                    value = objectDS.toRecord(child, context);
                } catch (Throwable e) {
                    throw e;
                }
            }
        }

        // The first value is stored directly; a repeated tag is merged with putCombinedList.
        if (!record.containsKey(fieldName)) {
            record.put(fieldName, value);
        } else {
            DataTools.putCombinedList(record, fieldName, value);
        }

        // Called with the converted value after it is stored, as for Map input.
        handleExtraValue(record, fieldName, value, context);
    }



    protected Object validateFieldValue (Map record, DSField field, Object value, ValidationContext context) throws Exception {
        // Passes no declared type, so the field's own type from getFieldType is used.
        return validateFieldValue(record, field.getName(), null, value, context);
    }

    /**
     * Counts calls to the five-argument validateFieldValue across all instances.
     */
    public static int numFields = 0;

    // key under which a built type is cached in its definition
    private static final String CACHED_TYPE = "__cachedType";

    /**
     * Converts one value with the declared type when given, else the field's type, while the path
     * and context flags are set for the conversion.
     */
    protected Object validateFieldValue (Map record, String fieldName, IType declaredType, Object value, ValidationContext context)
        throws Exception
    {
        numFields++;
        // field and record are added to the template context here and are not removed by this
        // method; only the path segment is popped in the finally.
        context.addPath(fieldName);
        context.addToTemplateContext("field", getField(fieldName));
        context.addToTemplateContext("record", record);
        try {
            DSField field = getField(fieldName);
            IType fieldType = getFieldType(fieldName, context);
            // An explicit declaredType overrides the field's type.
            IType type = declaredType!=null ? declaredType : fieldType;
            // An unknown type name on a declared field is logged and the raw value returned
            // without conversion.
            if (type == null && field != null) {
                Logger.validation.warning("No such type '" + field.getType() + "', not processing field value at " + context.getPath());
                return value;
            }
            if (Logger.validation.isDebugEnabled())
                Logger.validation.debug("Validating field:\n" + context.getPath() + " as " + getName() + "." + fieldName
                        + " type: " + type.getName());
            boolean enabledIdAllowed = false;
            boolean enabledPropertiesOnly = false;
            try {
                // Each flag is set only when not already on and reset only by the call that set
                // it, so an outer caller's setting survives nested calls.
                if (field != null && field.isPropertiesOnly() && !context.isPropertiesOnly()) {
                    context.setPropertiesOnly();
                    enabledPropertiesOnly = true;
                }
                if (field != null && field.getBoolean("idAllowed") && !context.idAllowed()) {
                    context.setIdAllowed();
                    enabledIdAllowed = true;
                }
                // The conversion can read the current record and DataSource from the context.
                context.setCurrentRecord(record);
                context.setCurrentDataSource(this);
                return type.create(value, context);
            } finally {
                if (enabledPropertiesOnly) {
                    context.setPropertiesOnly(false);
                }
                if (enabledIdAllowed) {
                    context.setIdAllowed(false);
                }
                if (fieldType instanceof DataSource) {
                }
            }
        } finally {
            context.removePathSegment();
        }
    }

    public void checkStructure (Map record, ValidationContext context) {
        // Runs after conversion and covers every field name, including fields absent from the
        // record.
        for (Iterator i = getFieldNames().iterator(); i.hasNext();) {
            String fieldName = (String)i.next();
            DSField field = getField(fieldName);
            Object value = record.get(fieldName);

            // A field that fails the required check gets no list or unique processing.
            if (! checkRequired(record, field, value, context))
                continue;

            // Fields missing from the record are skipped; a key present with a null value goes on.
            if (value == null && !record.containsKey(fieldName))
                continue;

            // check for JSExpression
            if (value instanceof JSExpression) {
                // A JSExpression value gets no multiple or unique processing; the fields after it
                // are still checked.
                continue;
            }

            // enforce multiple-ness.
            if (field.isMultiple()) {
                // A multiple field's single value is wrapped, so "a" becomes ["a"].
                value = DataTools.makeListIfSingle(value);
            }

            record.put(fieldName, value);

            // index on the unique property if any
            if (field.getUniqueProperty() != null) {
                // With uniqueProperty "id", [{id:1},{id:2}] is re-indexed into a map keyed 1 and
                // 2.
                value = DataTools.makeListIfSingle(value);
                value = DataTools.indexOnProperty((List)value, field.getUniqueProperty());
                record.put(fieldName, value);
            }
        }

    }
    
    
    
    /**
     * An empty string always fails a required field; null fails unless the context is
     * propertiesOnly and the key is absent, so in that mode only an explicit null is an error.
     */
    public boolean checkRequired(Map record, DSField field, Object value, ValidationContext context) {
        // enforce required-ness
        if (field.isRequired()
            && ("".equals(value) || (value == null && (! context.isPropertiesOnly() || record.containsKey(field.getName())))))
        {
            context.addError(field.getName(), new ErrorMessage("Field is required"));
            return false;
        }
        return true;
    }

    public void checkAutoConstruct (Map record, ValidationContext context) {
        // propertiesOnly can come from the context or from the record's own propertiesOnly value.
        boolean propertiesOnly = context.isPropertiesOnly() ||
            DataTools.getBoolean(record, "propertiesOnly");

        // pass along any constructor that needs to be passed. 
        String constructor = (String)record.get("constructor");
        // A constructor in the record takes precedence over the DataSource's client constructor.
        if (constructor == null) constructor = getClientConstructor();
        if (constructor != null) {
            // Outside propertiesOnly the constructor goes under __autoConstruct and any
            // constructor key stays; in propertiesOnly mode it moves to _constructor and
            // constructor is removed.
            if (!propertiesOnly)
                record.put("__autoConstruct", constructor);
            else {
                record.put("_constructor", constructor);
                if (record.containsKey("constructor")) {
                    record.remove("constructor");
                }
            }
        }
    }

    public IType findElementType (Element element, ValidationContext context)
        throws Exception
    {
        if (element == null) {
            return null;
        }

        // look up the tagName as a type name
        String tagName = element.getTagName();
        // The tag name is resolved like a field type: builtin, local type, then DataSource.
        return getType(tagName, context);
    }


    public IType getExplicitType(Element element, ValidationContext context) throws Exception {
        IType type = null;
        // An "xsd:" prefix is dropped, so xsi:type "xsd:string" looks up "string".
        String xsType = element.getAttribute("xsi:type");
        if (xsType!=null) {
            if (xsType.startsWith("xsd:")) {
                xsType = xsType.substring(4);
            }
            type = getType(xsType, context);
            if (type!=null) {
                return type;
            }
        }
        // When xsi:type resolves to nothing, the constructor attribute is tried.
        String constructor = element.getAttribute("constructor");
        return getType(constructor, context);
    }


    /*
     * Return the type to use for this field.  Fields that specify validators
     * using property <b>validators</b> result in a new ad-hoc type that
     * applies those validators.  Otherwise, return the declared type for the
     * field, which might be a simple type or a DataSource
     */
    protected IType getFieldType (String fieldName, ValidationContext context)
        throws Exception
    {
        DSField field = getField(fieldName);
        if (field == null)
            return null;
        String typeId = field.getType();
        // baseType may be a SimpleType, a DataSource or null.
        IType baseType = getType(typeId, context);

        // if declared type is a DataSource then we take it as is because validators
        // are ignored.  In this case all the validating happens in toRecords()
        if (baseType instanceof DataSource)
            return baseType;

        // but if our field declares inlined fields, then it represents a
        // fragment that WE validate to be a direct instance
        if (field.get("fields") != null) {
            // Inline fields give a new DataSource built from only those fields on each call; it is
            // not cached.
            Map aConfig = new HashMap();
            aConfig.put("fields", field.get("fields"));
            return DataSource.fromConfig(aConfig, context.getDSRequest());
        }

        Object fieldValidators = field.get("validators");

        // enum types get an automatically generated isOneOf validator
        boolean isEnumType = simpleTypeInheritsFrom(typeId, "enum") || simpleTypeInheritsFrom(typeId, "intEnum");

        Map relatedRecordValidator = null;
        
        // Only a Boolean true enables this; a field with a foreignKey then gets a hasRelatedRecord
        // validator unless one is already declared.
        if (Boolean.TRUE.equals(dsConfig.get("validateRelatedRecords")) && field.getForeignKey() != null) {
            boolean explicitExists = false;
            // An existing hasRelatedRecord may appear as a string, as a map with that type, or
            // inside a list of either.
            if (fieldValidators != null) {
                if (fieldValidators instanceof String) {
                    if ("hasRelatedRecord".equals(fieldValidators)) {
                        explicitExists = true;
                    }
                } else
                if (fieldValidators instanceof Map) {
                    String type = (String) ((Map) fieldValidators).get("type");
                    if ("hasRelatedRecord".equals(type)) {
                        explicitExists = true;
                    }
                } else
                if (fieldValidators instanceof List) {
                    for (Iterator i = ((List) fieldValidators).iterator(); i.hasNext();) {
                        Object val = i.next();
                        if (val instanceof String) {
                            if ("hasRelatedRecord".equals(val)) {
                                explicitExists = true;
                            }
                        } else 
                        if (val instanceof Map) {
                            Map map = (Map) val;
                            if ("hasRelatedRecord".equals(map.get("type"))) {
                                explicitExists = true;
                                break;
                            }
                        }
                    }
                }
            }
            // The generated validator is a map with only the type set.
            if (!explicitExists) {
                relatedRecordValidator = new HashMap();
                relatedRecordValidator.put("type", "hasRelatedRecord");
            }
        }
        
        // With no field validators, no related-record validator and no enum type, the base type is
        // returned and nothing is cached.
        if (fieldValidators == null && relatedRecordValidator == null) {
            // no need for a new type
            if (!isEnumType) return baseType;
            
            fieldValidators = new ArrayList();
        }

        // The built type is cached in the DSField, so the validator list is assembled only once
        // per field.
        SimpleType type = (SimpleType)field.get(CACHED_TYPE);
        if (type != null)
            return type;

        // A null baseType, such as an unknown type name, contributes no type validators.
        Object typeValidators = null;
        if (baseType != null)
            typeValidators = ((SimpleType)baseType).getValidators();



        // Type validators come first, then field validators, then the related-record validator.
        List allValidators = DataTools.makeListIfSingle(DataTools.combineAsLists(typeValidators, fieldValidators));
        
        allValidators = DataTools.makeListIfSingle(DataTools.combineAsLists(allValidators, relatedRecordValidator));
        
        if (allValidators == null) allValidators = new ArrayList();
        
        boolean found = false;
        Collection list = null;
        // An isOneOf validator without a list gets the field's legal values, fetched at most once;
        // the validator map is changed in place.
        for (Iterator i = allValidators.iterator(); i.hasNext(); ) {
            Object o = i.next();
            if (! (o instanceof Map)) continue;
            Map validator = (Map) o;
            if ("isOneOf".equals(validator.get("type"))) {
                found = true;
                if (!validator.containsKey("list")) {
                    if (list == null) {
                        list = getLegalValues(field);
                    }
                    if (list == null || list.size() == 0) {
                        log.warn("invalid isOneOf validator with no validator.list and no field.valueMap at field: " + fieldName + " of type: " + typeId);
                    } else {
                        validator.put("list", list);
                    }
                }
            }
        }

        // now the enum - only add if it isn't already there
        if (isEnumType && !found) {

            // An enum field with no isOneOf gets one from its valueMap keys or values.
            if (list == null) {
                list = getLegalValues(field);
            }
            if (list == null || list.size() == 0) {
                log.warn("invalid field of enum type has no field.valueMap at field: " + fieldName + " of type: " + typeId);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("for field: " + fieldName + " adding automatically generated isOneOf validator with values: " +
                        DataTools.prettyPrint(list));
                }
                // The generated isOneOf is placed at index 0, ahead of every other validator.
                allValidators.add(0, DataTools.buildMap("type", "isOneOf", "list", list));
            }
        }

        if (Logger.validation.isDebugEnabled())
            Logger.validation.debug("Creating field validator for field " + getName() + "." + field.getName() +
                ", of simple type: " + field.getType() +
                ", with inline validators: " + fieldValidators +
                ", and type validators: " + typeValidators);
        // The new type keeps the field's type id, and the cache below makes later calls return it.
        type = new SimpleType(typeId, allValidators);
        field.put(CACHED_TYPE, type);
        return type;
    }

    protected Collection getLegalValues(DSField field) throws Exception {
        String typeId = field.getType();

        // prefer the field's own valueMap, then the local type's
        Object valueMap = field.get("valueMap");
        // The field's own valueMap takes precedence over the local type's.
        if (valueMap == null) {
            Map localType = getLocalType(typeId);
            if (localType != null) {
                valueMap = localType.get("valueMap");
            }
        }

        // A Map yields its keys, so {"A": "Active", "I": "Inactive"} gives "A" and "I"; a
        // Collection is used as is; anything else gives null.
        Collection list = null;
        if (valueMap instanceof Map) {
            list = ((Map)valueMap).keySet();
        } else if (valueMap instanceof Collection) {
            list = (Collection)valueMap;
        }
        return list;
    }

    protected IType makeType(String typeId, Map typeDef) throws Exception {
        if (typeDef == null)
            return null;

        // Each type definition map caches its built SimpleType, so the validators are combined
        // only once.
        SimpleType type = (SimpleType)typeDef.get(CACHED_TYPE);
        if (type != null)
            return type;

        if (Logger.validation.isDebugEnabled())
            Logger.validation.debug("Creating simple type validator for simple type: " + typeId);
        type = new SimpleType(typeId, getSimpleTypeValidators(typeDef));
        typeDef.put(CACHED_TYPE, type);
        return type;
    }

    protected IType getType (String typeId, ValidationContext context)
        throws Exception
    {
        // Builtin types come first, then local types, then DataSources by name.
        Map typeDef = getBuiltinType(typeId);
        if (typeDef != null) {
            return makeType(typeId, typeDef);
        }

        typeDef = getLocalType(typeId);
        if (typeDef != null) {
            log.debug("Using local type " + typeId);
            // a local type with fields is a complex type
            if (typeDef.get("fields") != null) {
                // A local type with fields is complex: the context's type of that name is used,
                // else a DataSource is built from the type definition on each call.
                DataSource ds = context.getType(typeId);
                if (ds == null)
                    ds = DataSource.fromConfig(typeDef, context.getDSRequest());
                return ds;
            } else {
                return makeType(typeId, typeDef);
            }
        }

        // Returns null when no DataSource of that name is found.
        DataSource ds = findDataSource(typeId, context);
        if (ds != null) {
            return ds;
        }

        return null;
    }

    // same as getType(typeId, context) but only for simple types
    protected Map getSimpleTypeDef (String typeId)
        throws Exception
    {
        // Builtin types are always simple; local types with fields are skipped.
        Map typeDef = getBuiltinType(typeId);
        if (typeDef != null)
            return typeDef;

        typeDef = getLocalType(typeId);
        if (typeDef != null) {
            // skip complex types
            if (typeDef.get("fields") != null) {
                return null;
            } else
                return typeDef;
        }
        return null;
    }

    public String getSimpleBaseType (String typeId)
        throws Exception
    {
        // skip complex types
        Map typeDef = getSimpleTypeDef(typeId);
        // Walks inheritsFrom to the root: with "percent" inheriting from "score" and "score"
        // declaring no parent, "percent" gives "score"; a missing parent stops at the last type
        // found.
        while(typeDef != null) {
            String parentTypeId = (String)typeDef.get("inheritsFrom");
            if (parentTypeId == null)
                return typeId;
            Map parentTypeDef = getSimpleTypeDef(parentTypeId);
            if (parentTypeDef == null) {
                log.warn("type: " + typeId + " declares inheritsFrom: " + parentTypeId + " but parentTypeId could not be found");
                return typeId;
            } else {
                typeId = parentTypeId;
            }
            typeDef = parentTypeDef;
        }
        return null;
    }

    public boolean simpleTypeInheritsFrom (String typeId, String parentTypeId)
        throws Exception
    {
        // A type counts as inheriting from itself; otherwise each inheritsFrom step is compared
        // until a definition is missing.
        if (parentTypeId.equals(typeId)) {
            return true;
        }
        Map typeDef = null;
        typeDef = getSimpleTypeDef(typeId);
        while(typeDef != null) {
            typeId = (String)typeDef.get("inheritsFrom");
            if (parentTypeId.equals(typeId)) {
                return true;
            }
            typeDef = getSimpleTypeDef(typeId);
        }
        return false;
    }



    public Object getSimpleTypeValidators (Map type)
        throws Exception
    {
        // Only the direct parent's own validators are prepended; the parent's inheritsFrom is not
        // followed here.
        Object validators = type.get("validators");

        String parentTypeID = (String)type.get("inheritsFrom");
        if (parentTypeID != null) {
            Map parentType = getLocalType(parentTypeID);
            if (parentType == null) {
                parentType = getBuiltinType(parentTypeID);
            }
            // The parent is looked up as a local type first, then as a builtin.
            Object parentValidators = parentType.get("validators");

            // parent type validators come first
            validators = DataTools.combineAsLists(parentValidators, validators);
        }

        return validators;
    }



    protected Map getLocalType (String typeID)
        throws Exception
    {
        if (typeID == null) {
            return null;
        }
        
        // types is the map indexed by ID in buildFieldData.
        Map types = (Map)this.dsConfig.get("types");

        // first try our direct types
        if (types != null && types.get(typeID) != null) {
            return (Map)types.get(typeID);
        }

        // then try our parent type
        if (getSuper() != null) {
            // A name not found locally is looked up through the inherited DataSource, which
            // recurses further up.
            return getSuper().getLocalType(typeID);
        }
        // no options left
        return null;
    }



    protected DataSource findDataSource (String dsName, ValidationContext context)
        throws Exception
    {
        if (dsName == null)
            return null;

        // use a local type over a global type if one of this name exists in this datasource
        Map type = getLocalType(dsName);
        // A local type with fields counts as a DataSource here; a local simple type falls through
        // to the context lookup.
        if (type != null) {
            if (type.get("fields") != null) {
                log.debug("Getting DataSource " + dsName + " as a locally defined type");
                DataSource ds = context.getType(dsName);
                if (ds == null)
                    ds = DataSource.fromConfig(type, context.getDSRequest());
                return ds;
            }
        }

        // Any other name is resolved by the context.
        return context.getType(dsName);
    }

    /**
     * fetchSingle receives only the constraint entries whose keys are primary key names.
     */
    @Override
    public Map selectUnique(Map constraints) throws Exception {
        // The columns of the primary keys are used, including keys inherited from a super.
        return fetchSingle(DataTools.subsetMap(constraints, getPrimaryKeys()));
    }

    // BEGIN: automatic transaction support
    // transaction policy codes: 0 not set, 1 from first change, 2 any change, 3 all, 4 none

    // Interpret the possible transaction join policies and determine whether
    // this request should automatically start a transaction
    public boolean shouldAutoStartTransaction(DSRequest req, boolean ignoreExistingTransaction) throws Exception
    {
        // A null request never starts a transaction.
        if (req == null) {
            return false;
        }

        // abort now if we detect that we're already involved in a transaction
        if (!ignoreExistingTransaction && getTransactionObject(req) != null) {
            // Unless told to ignore it, an existing transaction object stops a new one from
            // starting.
            return false;
        }

        // A request that should not join a transaction cannot start one either.
        if (!shouldAutoJoinTransaction(req)) {
            return false;
        }

        if (req.rpc == null) {
            return false;
        }

        req.getOperationType();
        req.getOperationId();

        // A modification request starts a transaction unless the request's policy takes precedence
        // and is 4.
        boolean isUpdate = isModificationRequest(req);

        if (isUpdate) {
            if (policyShouldOverrideConfig(req)) {
                int policy = req.rpc.getTransactionPolicy();
                if (policy == 4) {
                    return false;
                }
            }
            return true;
        }

        // For other requests, policy 3 always starts one, policy 2 only when the queue has
        // updates, and codes 0 and 1 never.
        if (policyShouldOverrideConfig(req)) {
            int policy = req.rpc.getTransactionPolicy();
            if (policy == 4) {
                return false;
            } else if (policy == 3) {
                return true;
            } else if (policy == 2) {
                return req.rpc.requestQueueIncludesUpdates();
            }
        } else {
            // Without a request policy taking precedence, the policy is inferred from
            // configuration in inferConfigTransactionPolicy.
            int policy = inferConfigTransactionPolicy(req);
            if (policy == 3) {
                return true;
            } else if (policy == 2) {
                return req.rpc.requestQueueIncludesUpdates();
            }
        }

        return false;
    }



    /**
     * Maps each level's setting to a code: true gives 3 and false 4, checked at request, operation
     * and DataSource level, then provider and global codes, with 4 when nothing is set.
     */
    private int inferConfigTransactionPolicy(DSRequest req)
        throws Exception
    {
        if (req != null && req.rpc != null) {
            Boolean reqOverride = req.shouldJoinTransaction();
            if (reqOverride != null) {
                // The request's own choice wins over every configured level.
                return reqOverride ? 3 : 4;
            }
        }

        Boolean autoJoin = autoJoinAtOperationLevel(req);
        if (autoJoin != null) {
            return autoJoin ? 3 : 4;
        }

        autoJoin = autoJoinAtDataSourceLevel();
        if (autoJoin != null) {
            return autoJoin ? 3 : 4;
        }

        // A provider code of 0 means not set and moves on to the global level.
        int tp = getProviderLevelTransactionPolicy(req);
        if (tp != 0) {
            return tp;
        }

        tp = getGlobalLevelTransactionPolicy(req);
        if (tp != 0) {
            return tp;
        }

        // default is to never join
        return 4;
    }

    // whether this request should join a transaction, consulting the request, operation,
    // DataSource, transaction policy, provider and global settings in that order
    public boolean shouldAutoJoinTransaction(DSRequest req)
        throws Exception
    {
        // A request-level choice decides at once; then operation and DataSource settings are
        // checked.
        if (req != null && req.rpc != null) {
            Boolean reqOverride = req.shouldJoinTransaction();
            if (reqOverride != null) {
                return reqOverride;
            }
        }

        Boolean autoJoin = autoJoinAtOperationLevel(req);
        if (autoJoin == null) {
            autoJoin = autoJoinAtDataSourceLevel();
            if (autoJoin == null) {
                // transactionPolicy support
                if (req != null && req.rpc != null) {
                    // The request's policy code decides before provider and global settings; 1
                    // joins only when an earlier request in the queue updated data, and 0 falls
                    // through.
                    int policy = req.rpc.getTransactionPolicy();

                    if (policy == 4) {
                        return false;

                    } else if (policy == 3) {
                        return true;

                    } else if (policy == 2) {
                        return req.rpc.requestQueueIncludesUpdates();

                    } else if (policy == 1) {
                        return req.rpc.requestQueueIncludesPriorUpdate(req);
                    }
                }

                // Provider level first, then the global setting; when every level is unset the
                // request does not join.
                autoJoin = autoJoinAtProviderLevel(req);
                if (autoJoin == null) {
                    autoJoin = autoJoinAtGlobalLevel(req);
                }
            }
        }

        if (autoJoin == null) {
            return false;
        }

        return autoJoin;
    }



    // true when the request's transaction policy should take precedence over
    // configured autoJoinTransactions settings
    protected boolean policyShouldOverrideConfig(DSRequest req)
        throws Exception
    {
        // A request-level choice is returned as is, and policy 0 means the policy never takes
        // precedence.
        if (req != null && req.rpc != null) {
            Boolean reqOverride = req.shouldJoinTransaction();
            if (reqOverride != null) {
                return reqOverride;

            } else if (req.rpc.getTransactionPolicy() == 0) {
                return false;
            }
        }

        // Any operation or DataSource setting makes configuration take precedence over the policy.
        Boolean autoJoin = autoJoinAtOperationLevel(req);
        if (autoJoin == null) {
            autoJoin = autoJoinAtDataSourceLevel();
        }

        // no operation or DataSource level setting
        if (autoJoin == null) {
            return true;
        }

        return false;
    }


    //
    // accessors for each of the sources of information for transaction rulings
    //



    // autoJoinTransactions setting on the operation binding
    protected Boolean autoJoinAtOperationLevel(DSRequest req)
        throws Exception
    {
        // The operation binding is read from the request's DataSource, which need not be this one.
        Map operationBinding = req.getDataSource().getOperationBinding(
            req.getOperationType(), req.getOperationId());
        if (operationBinding == null) {
            return null;
        }
        return DataTools.asBooleanObject(operationBinding.get("autoJoinTransactions"));
    }



    protected Boolean autoJoinAtDataSourceLevel()
    {
        // DataTools.asBooleanObject turns the DataSource's autoJoinTransactions value into a
        // Boolean or null.
        return DataTools.asBooleanObject(this.dsConfig.get("autoJoinTransactions"));
    }



    /**
     * Returns null here, so provider-level settings are never found unless a subclass overrides
     * this method.
     */
    protected Boolean autoJoinAtProviderLevel(DSRequest req)
    {
        // this should be overridden in the various provider implementations
        // if applicable
        return null;
    }


    /**
     * Returns 0, meaning not set, so inferConfigTransactionPolicy moves on to the global level.
     */
    public int getProviderLevelTransactionPolicy(DSRequest req) {
        return 0;
    }


    protected Boolean autoJoinAtGlobalLevel(DSRequest req)
    {
        // system level setting
        String autoJoin = this.config.getString("autoJoinTransactions");
        // "true" and "false" match in any case, while "ALL", "NONE", "FROM_FIRST_CHANGE" and
        // "ANY_CHANGE" must match exactly.
        if (autoJoin == null) {
            return null;
        } else if (autoJoin.toLowerCase().equals("true") || autoJoin.equals("ALL")) {
            // The last two values depend on the request's queue and need a request with rpc; any
            // other value gives null.
            return Boolean.TRUE;

        } else if (autoJoin.toLowerCase().equals("false") || autoJoin.equals("NONE")) {
            return Boolean.FALSE;

        } else if (req != null && req.rpc != null) {
            if (autoJoin.equals("FROM_FIRST_CHANGE")) {
                return req.rpc.requestQueueIncludesPriorUpdate(req);
            } else if (autoJoin.equals("ANY_CHANGE")) {
                return req.rpc.requestQueueIncludesUpdates();
            }
        }
        return null;
    }

    /**
     * Same setting as autoJoinAtGlobalLevel, returned as a policy code without looking at the
     * request.
     */
    protected int getGlobalLevelTransactionPolicy(DSRequest req) {
        // system level setting
        String autoJoin = this.config.getString("autoJoinTransactions");
        // Codes follow the mapping noted above: ALL or true is 3, NONE or false is 4,
        // FROM_FIRST_CHANGE is 1, ANY_CHANGE is 2, and unset or unknown values are 0.
        if (autoJoin == null) {
            return 0;
        } else if (autoJoin.toLowerCase().equals("true") || autoJoin.equals("ALL")) {
            return 3;

        } else if (autoJoin.toLowerCase().equals("false") || autoJoin.equals("NONE")) {
            return 4;

        } else if (autoJoin.equals("FROM_FIRST_CHANGE")) {
            return 1;
        } else if (autoJoin.equals("ANY_CHANGE")) {
            return 2;
        }

        return 0;
    }

    // END: automatic transaction support
}
