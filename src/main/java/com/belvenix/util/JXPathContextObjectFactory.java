package com.belvenix.util;

import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.jxpath.AbstractFactory;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.Pointer;

/**
 * <code>JXPathContextObjectFactory</code> creates the objects missing on a path that JXPath is
 * asked to create: a Map, or a new instance of a bean property's class.
 */
public class JXPathContextObjectFactory extends AbstractFactory {

    /**
     * The factory holds no state, so one shared instance serves every context.
     */
    private static JXPathContextObjectFactory instance = new JXPathContextObjectFactory();

    public static JXPathContextObjectFactory getInstance() {
        return instance;
    }

    public boolean createObject(JXPathContext context, Pointer pointer, Object parent, String name, int index) {
        Object value = new HashMap();
        // A null or Map parent gets a HashMap; a bean parent gets an instance of the property's
        // type.
        if (parent != null && !(parent instanceof Map)) {
            try {
                Class type = new PropertyDescriptor(name, parent.getClass()).getPropertyType();
                // A property typed Map or Object takes the HashMap; any other type needs an
                // accessible no-argument constructor.
                if (!type.isAssignableFrom(HashMap.class)) value = type.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                // false tells JXPath the object could not be created, e.g. no such property or no
                // usable constructor.
                return false;
            }
        }
        pointer.setValue(value);
        return true;
    }
}
