package com.belvenix.base;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.util.DataTools;

import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * <code>ReflectionArgument</code> is a value offered to a method called through
 * {@link Reflection#adaptArgsAndInvoke}, with the type it is offered as.
 * <p>
 * A <i>convertible</i> argument may be passed for a parameter whose type it is not an instance
 * of: numbers, Strings, Booleans and Dates through DataTools.convertType, a Collection as an
 * array or another Collection, a Map as a DataTypeMap over it or a new bean filled through its
 * setters.  When its <i>elements are adaptable</i> too, the elements of a Collection are
 * converted to the parameter's generic element class (a List of Maps for a
 * <code>List&lt;Bean&gt;</code>).
 * A subclass may override {@link #adaptValue} to convert differently.
 */
public class ReflectionArgument {

    protected Class type;
    protected Object value;
    protected boolean convertible;
    protected boolean adaptElements;

    /** A required argument: converted to the parameter's type as needed. */
    public ReflectionArgument(Class type, Object value) {
        // Required arguments are convertible, and so are their elements.
        this(type, value, true, true);
    }

    public ReflectionArgument(Class type, Object value, boolean convertible, boolean adaptElements) {
        this.type = type;
        this.value = value;
        this.convertible = convertible;
        this.adaptElements = adaptElements;
    }

    public Class getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    /** Whether this argument can be passed for a parameter of type <code>paramType</code>. */
    public boolean canAdaptTo(Class paramType) {
        // null fits any reference type but no primitive.
        if (value == null) return !paramType.isPrimitive();
        // A primitive parameter is checked against its wrapper: int becomes Integer, so an Integer
        // value fits.
        Class target = paramType.isPrimitive() ? Array.get(Array.newInstance(paramType, 1), 0).getClass() : paramType;
        if (target.isInstance(value)) return true;
        if (!convertible) return false;
        if (Number.class.isAssignableFrom(target) || target == String.class || target == Boolean.class
            || Date.class.isAssignableFrom(target) || target.isEnum())
        {
            // Any scalar value passes this check, even "abc" for an Integer. Whether it converts
            // is only known when DataTools.convertType runs in adaptValue.
            return value instanceof Number || value instanceof String || value instanceof Boolean
                || value instanceof Date;
        }
        // A Collection fits only an array or a Collection type.
        if (value instanceof Collection) return target.isArray() || Collection.class.isAssignableFrom(target);
        // A Map fits a bean class here.
        if (value instanceof Map) return isBeanClass(target);
        return false;
    }

    /**
     * The value to pass for a parameter of type <code>paramType</code>.
     * @param elementInfo the generic type arguments of the parameter (see
     *        VersionSafeChecker.GenericParameterNode), or null
     */
    public Object adaptTo(Class paramType, VersionSafeChecker.GenericParameterNode elementInfo) throws Exception {
        return adaptValue(value, paramType, elementInfo);
    }

    protected Object adaptValue(Object value, Class paramType, VersionSafeChecker.GenericParameterNode elementInfo)
        throws Exception
    {
        if (value == null) return Reflection.defaultValue(paramType);
        // A non-convertible value is passed unchanged, even when it does not match the type.
        if (!convertible) return value;
        if (value instanceof Collection && (paramType.isArray() || Collection.class.isAssignableFrom(paramType))) {
            Class elementClass = null;
            VersionSafeChecker.GenericParameterNode below = null;
            if (paramType.isArray()) {
                elementClass = paramType.getComponentType();
            } else if (elementInfo != null && adaptElements) {
                // The element class is the last type argument listed; for List<Bean> it is Bean.
                for (int i = 0; elementInfo.getClassByIndex(i) != null; i++) elementClass = elementInfo.getClassByIndex(i);
                below = elementInfo.getChildNode();
            }
            // With no element class and a matching type, the same Collection is passed, not a
            // copy.
            if (elementClass == null && paramType.isInstance(value)) return value;
            List items = new ArrayList();
            for (Iterator i = ((Collection)value).iterator(); i.hasNext();) {
                Object item = i.next();
                items.add(elementClass == null ? item : adaptValue(item, elementClass, below));
            }
            if (paramType.isArray()) {
                // Elements were converted to the component type; Array.set unwraps them for
                // primitive arrays.
                Object array = Array.newInstance(elementClass, items.size());
                for (int i = 0; i < items.size(); i++) Array.set(array, i, items.get(i));
                return array;
            }
            // A target that accepts an ArrayList, such as List or Collection, gets the new list.
            if (paramType.isInstance(items)) return items;
            // Set-like targets get a LinkedHashSet, which keeps the element order.
            if (paramType.isAssignableFrom(LinkedHashSet.class)) return new LinkedHashSet(items);
            // Any other Collection type needs a no-argument constructor.
            Collection result = (Collection)paramType.getDeclaredConstructor().newInstance();
            result.addAll(items);
            return result;
        }
        if (paramType.isInstance(value)) return value;
        if (value instanceof Map && paramType == DataTypeMap.class) return new DataTypeMap((Map)value);
        if (value instanceof Map && isBeanClass(paramType)) {
            Object bean = paramType.getDeclaredConstructor().newInstance();
            DataTools.setProperties((Map)value, bean);
            return bean;
        }
        // Every other case is left to DataTools.convertType.
        return DataTools.convertType(paramType, value);
    }

    /** A concrete class outside the JDK with a no-argument constructor. */
    protected static boolean isBeanClass(Class cls) {
        // JDK classes, interfaces, abstract classes, arrays and primitives are never filled as
        // beans.
        if (cls.isInterface() || cls.isArray() || cls.isPrimitive() || Modifier.isAbstract(cls.getModifiers())
            || cls.getName().startsWith("java."))
        {
            return false;
        }
        try {
            // Any declared no-argument constructor qualifies, whatever its visibility.
            cls.getDeclaredConstructor();
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

}
