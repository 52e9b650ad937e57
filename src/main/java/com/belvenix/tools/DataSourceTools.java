package com.belvenix.tools;

import com.belvenix.log.Logger;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Derives DataSource definitions from Java classes. BasicDataSource calls
 * <code>_getDataSourceConfigFromJavaClass</code> by reflection for a DataSource that declares a
 * <code>schemaBean</code>, and inherits its fields from the DataSource made of the result.
 */
public class DataSourceTools {

    private static Logger log = new Logger(DataSourceTools.class.getName());

    /**
     * A DataSource config whose <code>fields</code> are the bean properties of the named class,
     * in the order the class's bean info lists them: each field is named after its property and
     * typed from the property's Java type (see {@link #getFieldType}); an enum property is of
     * type "enum", with the names of its constants as the field's valueMap.
     */
    static Map _getDataSourceConfigFromJavaClass(String className) throws Exception {
        // The class is loaded through this class's loader. An unknown name throws
        // ClassNotFoundException.
        Class beanClass = Class.forName(className);
        // Stopping at Object leaves out the "class" property that getClass would add.
        PropertyDescriptor[] descriptors = Introspector.getBeanInfo(beanClass, Object.class).getPropertyDescriptors();
        List fields = new ArrayList();
        for (int i = 0; i < descriptors.length; i++) {
            Class propertyType = descriptors[i].getPropertyType();
            // indexed-only properties have no plain type
            if (propertyType == null) continue;
            Map field = new HashMap();
            field.put("name", descriptors[i].getName());
            String type = getFieldType(propertyType);
            // Types with no mapping get no "type" key, so the field keeps the DataSource's default
            // type.
            if (type != null) field.put("type", type);
            if (propertyType.isEnum()) {
                List valueMap = new ArrayList();
                Object[] constants = propertyType.getEnumConstants();
                // name() is used rather than toString(), so each value matches the constant's
                // declared name, as Enum.valueOf expects.
                for (int j = 0; j < constants.length; j++) valueMap.add(((Enum) constants[j]).name());
                field.put("valueMap", valueMap);
            }
            fields.add(field);
        }
        log.debug("Derived " + fields.size() + " fields from class " + className);
        Map config = new HashMap();
        config.put("fields", fields);
        return config;
    }

    /**
     * The field type of values of a Java type: text for strings and characters, integer and
     * float for whole and decimal numbers, boolean, datetime for dates, enum for enums; null
     * (so the field's default type) for any other type.
     */
    static String getFieldType(Class javaType) {
        // A single char is text, like a String.
        if (javaType == String.class || javaType == char.class || javaType == Character.class) return "text";
        // Primitives and their wrappers map alike. BigInteger counts as integer too.
        if (javaType == int.class || javaType == long.class || javaType == short.class || javaType == byte.class ||
            javaType == Integer.class || javaType == Long.class || javaType == Short.class ||
            javaType == Byte.class || javaType == BigInteger.class) return "integer";
        if (javaType == float.class || javaType == double.class || javaType == Float.class ||
            javaType == Double.class || javaType == BigDecimal.class) return "float";
        if (javaType == boolean.class || javaType == Boolean.class) return "boolean";
        // isAssignableFrom also makes every Date subclass, such as java.sql.Timestamp, a datetime.
        if (Date.class.isAssignableFrom(javaType)) return "datetime";
        if (javaType.isEnum()) return "enum";
        return null;
    }
}
