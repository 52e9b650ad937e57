package com.belvenix.datasource;

import com.belvenix.xml.XML;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A type of plain values: a builtin type of builtinTypes.xml, a DataSource's local type, or a
 * field's type with the field's own validators. A value is converted and checked by running
 * the validators in order (the builtin types name the converting ones, e.g. isInteger for
 * integer, which a type inheriting from it gets too); each may convert the value for the next.
 */
public class SimpleType implements IType {

    protected String name;
    // a Validator, validator Map or validator type name, or a List of them; null for none
    protected Object validators;

    public SimpleType(String name, Object validators) {
        this.name = name;
        this.validators = validators;
    }

    public String getName() {
        return name;
    }

    public Object getValidators() {
        return validators;
    }

    /**
     * The value converted and checked: an element is taken as its text, and each member of a
     * collection (the values of a multiple field) is converted in turn. A value that fails a
     * validator is answered unchanged, with the error added to the context.
     */
    public Object create(Object value, ValidationContext context) throws Exception {
        // Each member goes through create in turn, recursively. The result is always a new
        // ArrayList, even for a Set.
        if (value instanceof Collection) {
            List values = new ArrayList();
            for (Iterator i = ((Collection) value).iterator(); i.hasNext();) {
                values.add(create(i.next(), context));
            }
            return values;
        }
        if (value instanceof Element) {
            // An element is reduced to its simple value before any validator sees it.
            value = XML.toSimpleValue((Element) value);
        }
        // Null is answered as it is, without running validators, so required-ness is not checked
        // here.
        if (value == null || validators == null) return value;

        // A single validator is taken as a List of one.
        List list = validators instanceof List ? (List) validators : Collections.singletonList(validators);
        for (Iterator i = list.iterator(); i.hasNext();) {
            Object item = i.next();
            Validator validator;
            if (item instanceof Validator) {
                validator = (Validator) item;
            } else if (item instanceof Map) {
                validator = new Validator((Map) item);
            } else if (item != null) {
                // A bare name is a validator of that type, e.g. "isInteger" becomes {type:
                // isInteger}.
                validator = new Validator(Collections.singletonMap("type", item.toString()));
            } else {
                // Null entries in the List are skipped.
                continue;
            }
            Object result = validator.validate(value, context);
            // Stops at the first failing validator, and later ones do not run. The value answered
            // is the value as earlier validators left it, not the original input.
            if (result == Validator.INVALID) return value;
            value = result;
        }
        return value;
    }
}
