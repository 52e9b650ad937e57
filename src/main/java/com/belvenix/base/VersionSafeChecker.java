package com.belvenix.base;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.List;

/**
 * <code>VersionSafeChecker</code> reads generic type information and enum-ness from the Java
 * reflection API.
 */
public class VersionSafeChecker {

    /**
     * One level of a generic type: the classes at that level (for a parameter, its raw class;
     * below it, the raw classes of its type arguments) and the node for the next level, built
     * from the type arguments of the last parameterized class here (a collection's element or
     * a map's value).
     */
    public static class GenericParameterNode {

        private List classes = new ArrayList();
        private GenericParameterNode childNode;

        GenericParameterNode(Type[] types) {
            Type[] childTypes = null;
            // A later parameterized or array type overwrites childTypes, so the child level comes
            // from the last one. For example, Map<String, List<Integer>> gives a child level with
            // classes [String, List], and that level's child comes from List's argument, Integer.
            for (int i = 0; i < types.length; i++) {
                classes.add(rawClass(types[i]));
                if (types[i] instanceof ParameterizedType) {
                    childTypes = ((ParameterizedType)types[i]).getActualTypeArguments();
                } else if (types[i] instanceof GenericArrayType) {
                    childTypes = new Type[] {((GenericArrayType)types[i]).getGenericComponentType()};
                }
            }
            // With no parameterized or array type on this level, childNode stays null, which ends
            // the chain.
            if (childTypes != null) childNode = new GenericParameterNode(childTypes);
        }

        /** The class at <code>index</code> on this level, or null if there is none. */
        public Class getClassByIndex(int index) {
            // An index past the end gives null rather than an exception, e.g. index 1 on a
            // parameter's level, which holds one class.
            return index < classes.size() ? (Class)classes.get(index) : null;
        }

        public GenericParameterNode getChildNode() {
            return childNode;
        }
    }

    /** One GenericParameterNode for each parameter of <code>method</code>, in order. */
    public static List getGenericParameterTypes(Method method) {
        List result = new ArrayList();
        Type[] types = method.getGenericParameterTypes();
        for (int i = 0; i < types.length; i++) {
            result.add(new GenericParameterNode(new Type[] {types[i]}));
        }
        return result;
    }

    public static boolean isEnum(Object obj) {
        return obj instanceof Enum;
    }

    static Class rawClass(Type type) {
        if (type instanceof Class) return (Class)type;
        if (type instanceof ParameterizedType) return rawClass(((ParameterizedType)type).getRawType());
        if (type instanceof GenericArrayType) {
            // A zero-length array of the component class yields the array class, e.g.
            // List<String>[] becomes List[].
            return Array.newInstance(rawClass(((GenericArrayType)type).getGenericComponentType()), 0).getClass();
        }
        // Wildcards and type variables resolve to their first bound: ? extends Number gives
        // Number, and an unbounded ? or T gives Object.
        if (type instanceof WildcardType) return rawClass(((WildcardType)type).getUpperBounds()[0]);
        if (type instanceof TypeVariable) return rawClass(((TypeVariable)type).getBounds()[0]);
        // Any other kind of Type falls back to Object.
        return Object.class;
    }
}
