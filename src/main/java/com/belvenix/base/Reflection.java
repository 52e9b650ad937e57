package com.belvenix.base;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * <code>Reflection</code> creates objects and calls methods named at run time.
 */
public class Reflection {

    private static Logger log = new Logger(Reflection.class.getName());

    public static Object newInstance(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** The first public method of <code>obj</code>'s class named <code>methodName</code>, or null. */
    public static Method findMethod(Object obj, String methodName) {
        // Includes inherited public methods. When the name is overloaded, the method returned
        // depends on the order of getMethods(), which is unspecified.
        Method[] methods = obj.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(methodName)) return methods[i];
        }
        return null;
    }

    /**
     * Calls the public method <code>methodName</code> of <code>target</code> that takes
     * <code>args</code>.  Throws NoSuchMethodException if there is none; an exception thrown by
     * the method comes wrapped in an InvocationTargetException.
     */
    public static Object invokeMethod(Object target, String methodName, Object[] args) throws Exception {
        // A null args matches only a method with no parameters.
        return findMethod(target.getClass(), methodName, args, false).invoke(target, args);
    }

    public static Object invokeStaticMethod(String className, String methodName, Object... args) throws Exception {
        return findMethod(Class.forName(className), methodName, args, false).invoke(null, args);
    }

    /** Calls a static method that need not be public, declared by the named class itself. */
    public static Object invokeNonVisibleStaticMethod(String className, String methodName, Object[] args)
        throws Exception
    {
        return findMethod(Class.forName(className), methodName, args, true).invoke(null, args);
    }

    private static Method findMethod(Class cls, String methodName, Object[] args, boolean declared)
        throws NoSuchMethodException
    {
        // Replaced only locally, for matching; invoke() still receives the caller's array.
        if (args == null) args = new Object[0];
        Method[] methods = declared ? cls.getDeclaredMethods() : cls.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            Class[] paramTypes = method.getParameterTypes();
            if (!method.getName().equals(methodName) || paramTypes.length != args.length) continue;
            boolean matches = true;
            for (int j = 0; j < args.length && matches; j++) {
                // A non-convertible argument matches only by instance. An Integer fits an int
                // parameter, and null fits any non-primitive parameter.
                ReflectionArgument arg = new ReflectionArgument(paramTypes[j], args[j], false, false);
                matches = arg.canAdaptTo(paramTypes[j]);
            }
            if (matches) {
                // Needed so that non-public declared methods can be invoked. The first match in
                // array order wins.
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + methodName + " taking " + args.length + " argument(s)");
    }

    /** Whether <code>method</code> has a parameter that accepts an argument of type <code>argType</code>. */
    public static boolean methodTakesArgType(Method method, Class argType) {
        Class[] paramTypes = method.getParameterTypes();
        for (int i = 0; i < paramTypes.length; i++) {
            // Matches by parameter type, so an Object parameter accepts any argType.
            if (paramTypes[i].isAssignableFrom(argType)) return true;
        }
        return false;
    }

    /**
     * Calls <code>method</code> on <code>target</code>, filling its parameters in order.  A
     * parameter takes the next required argument if that one is an instance of its type, else the
     * first optional argument whose type the parameter accepts, else the next required argument if
     * that one can be passed for it (see ReflectionArgument.canAdaptTo), or else the first
     * optional argument whose value can be passed for it; otherwise null
     * (or a primitive's zero).  Each value is converted to the parameter's type by the
     * argument's adaptTo.  Either array may be null.  An exception thrown by the method comes
     * wrapped in an InvocationTargetException.
     */
    public static Object adaptArgsAndInvoke(Object target, Method method, ReflectionArgument[] requiredArgs,
                                            ReflectionArgument[] optionalArgs)
        throws Exception
    {
        Class[] paramTypes = method.getParameterTypes();
        List genericInfo = VersionSafeChecker.getGenericParameterTypes(method);
        Object[] args = new Object[paramTypes.length];
        int nextRequired = 0;
        for (int i = 0; i < paramTypes.length; i++) {
            // A typed optional argument is found first, but it is used only when the next required
            // argument is not an instance of the parameter type.
            ReflectionArgument arg = findTypedOptionalArg(optionalArgs, paramTypes[i]);
            ReflectionArgument next = requiredArgs != null && nextRequired < requiredArgs.length
                ? requiredArgs[nextRequired] : null;
            // Precedence: a required argument matching by instance, then a typed optional
            // argument, then a required argument that can be converted. For example, a String
            // parameter with 5 as the next required argument and no typed optional argument gets
            // "5".
            if (next != null && (paramTypes[i].isInstance(next.getValue())
                                 || arg == null && next.canAdaptTo(paramTypes[i])))
            {
                // A required argument is consumed only when it is used, so required arguments fill
                // parameters in order.
                arg = requiredArgs[nextRequired++];
            } else if (arg == null) {
                // An optional argument whose value is null is never chosen here.
                arg = findOptionalArg(optionalArgs, paramTypes[i]);
            }
            VersionSafeChecker.GenericParameterNode elementInfo =
                ((VersionSafeChecker.GenericParameterNode)genericInfo.get(i)).getChildNode();
            // A parameter that nothing fills gets null, or 0 or false for primitives.
            args[i] = arg == null ? defaultValue(paramTypes[i]) : arg.adaptTo(paramTypes[i], elementInfo);
        }
        // Surplus required arguments are only logged; the call still goes ahead.
        if (requiredArgs != null && nextRequired < requiredArgs.length) {
            log.warn("Method " + method.getName() + " takes only " + nextRequired + " of the "
                     + requiredArgs.length + " arguments passed; the rest are ignored");
        }
        return method.invoke(target, args);
    }

    /**
     * adaptArgsAndInvoke, where a Map passed for a bean parameter (or each Map of a Collection
     * passed for a Collection of beans) becomes the bean through <code>ds.setProperties</code>,
     * so that the DataSource's field definitions apply.
     */
    public static Object adaptArgsAndInvoke(Object target, Method method, ReflectionArgument[] requiredArgs,
                                            ReflectionArgument[] optionalArgs, DataSource ds,
                                            DSRequest dsRequest)
        throws Exception
    {
        return adaptArgsAndInvoke(target, method, throughDataSource(requiredArgs, ds, dsRequest),
                                  throughDataSource(optionalArgs, ds, dsRequest));
    }

    private static ReflectionArgument[] throughDataSource(ReflectionArgument[] args, DataSource ds,
                                                          DSRequest dsRequest)
    {
        // Without a DataSource the arguments are used as they are, with plain conversion.
        if (args == null || ds == null) return args;
        ReflectionArgument[] result = new ReflectionArgument[args.length];
        // Each wrapper keeps the value, the type and both flags of the argument it wraps.
        for (int i = 0; i < args.length; i++) result[i] = new DataSourceArgument(args[i], ds, dsRequest);
        return result;
    }

    /**
     * The value of <code>arg</code> converted for a property of type <code>targetType</code>, as
     * ReflectionArgument.adaptTo does, with Maps becoming beans through <code>ds</code> when one
     * is given.  <code>javaClass</code> overrides the class a single value becomes, and the
     * element class of a Collection or the value class of a Map; <code>javaCollectionClass</code>
     * the class of the Collection or Map made; <code>javaKeyClass</code> the class of a Map's keys.
     * @param elementInfo the generic type arguments of the property, or null
     * @param parent the object the value is for, when known; the conversion does not depend on it
     */
    public static Object adaptValue(Class targetType, VersionSafeChecker.GenericParameterNode elementInfo,
                                    ReflectionArgument arg, Object parent, DataSource ds, Class javaClass,
                                    Class javaCollectionClass, Class javaKeyClass, DSRequest dsRequest)
        throws Exception
    {
        DataSourceArgument adapter = new DataSourceArgument(arg, ds, dsRequest);
        Object value = arg.getValue();
        // javaCollectionClass is used only when it fits the target. A List target with ArrayList
        // gives an ArrayList; with a HashSet it gives the target itself.
        Class madeClass = javaCollectionClass != null && targetType.isAssignableFrom(javaCollectionClass)
            ? javaCollectionClass : targetType;

        if (value instanceof Map && Map.class.isAssignableFrom(targetType)) {
            Class keyClass = javaKeyClass != null ? javaKeyClass
                : elementInfo == null ? null : elementInfo.getClassByIndex(0);
            Class valueClass = javaClass != null ? javaClass
                : elementInfo == null ? null : elementInfo.getClassByIndex(1);
            Map result;
            if (madeClass.isInterface() || Modifier.isAbstract(madeClass.getModifiers())) {
                // For an abstract or interface type: a LinkedHashMap if it fits, which keeps entry
                // order, or otherwise a TreeMap (e.g. for SortedMap).
                result = madeClass.isAssignableFrom(LinkedHashMap.class) ? new LinkedHashMap() : new TreeMap();
            } else {
                result = (Map)madeClass.getDeclaredConstructor().newInstance();
            }
            for (Iterator i = ((Map)value).entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry)i.next();
                Object entryValue = entry.getValue();
                // With no value class known, entry values are kept as they are.
                if (valueClass != null) {
                    entryValue = adapter.adaptValue(entryValue, valueClass,
                                                    elementInfo == null ? null : elementInfo.getChildNode());
                }
                result.put(DataTools.convertType(keyClass, entry.getKey()), entryValue);
            }
            return result;
        }

        // Each element is converted to javaClass itself; elementInfo is not used on this path.
        if (value instanceof Collection && javaClass != null
            && (targetType.isArray() || Collection.class.isAssignableFrom(targetType)))
        {
            List items = new ArrayList();
            for (Iterator i = ((Collection)value).iterator(); i.hasNext();) {
                items.add(adapter.adaptValue(i.next(), javaClass, null));
            }
            if (targetType.isArray()) {
                Object array = Array.newInstance(targetType.getComponentType(), items.size());
                for (int i = 0; i < items.size(); i++) Array.set(array, i, items.get(i));
                return array;
            }
            // Elements are already converted, so null elementInfo keeps them from being converted
            // again.
            return adapter.adaptValue(items, madeClass, null);
        }

        if (value instanceof Collection) return adapter.adaptValue(value, madeClass, elementInfo);
        // javaClass replaces the target only when the target accepts it.
        if (javaClass != null && targetType.isAssignableFrom(javaClass)) {
            return adapter.adaptValue(value, javaClass, elementInfo);
        }
        return adapter.adaptValue(value, targetType, elementInfo);
    }

    /** A ReflectionArgument whose Maps become beans through a DataSource. */
    static class DataSourceArgument extends ReflectionArgument {

        private DataSource ds;
        private DSRequest dsRequest;

        DataSourceArgument(ReflectionArgument arg, DataSource ds, DSRequest dsRequest) {
            super(arg.type, arg.value, arg.convertible, arg.adaptElements);
            this.ds = ds;
            this.dsRequest = dsRequest;
        }

        protected Object adaptValue(Object value, Class paramType,
                                    VersionSafeChecker.GenericParameterNode elementInfo)
            throws Exception
        {
            // Only convertible arguments become beans here, and only when the Map is not already
            // of the parameter type.
            if (ds != null && convertible && value instanceof Map && !paramType.isInstance(value)
                && isBeanClass(paramType))
            {
                // isBeanClass only showed that a no-argument constructor exists; the DataSource
                // then fills the bean.
                Object bean = paramType.getDeclaredConstructor().newInstance();
                ds.setProperties((Map)value, bean, dsRequest);
                return bean;
            }
            return super.adaptValue(value, paramType, elementInfo);
        }
    }

    private static ReflectionArgument findTypedOptionalArg(ReflectionArgument[] optionalArgs, Class paramType) {
        if (optionalArgs == null) return null;
        for (int i = 0; i < optionalArgs.length; i++) {
            Class type = optionalArgs[i].getType();
            // Matches by declared type, not by value; arguments with no type are skipped.
            if (type != null && paramType.isAssignableFrom(type)) return optionalArgs[i];
        }
        return null;
    }

    private static ReflectionArgument findOptionalArg(ReflectionArgument[] optionalArgs, Class paramType) {
        if (optionalArgs == null) return null;
        for (int i = 0; i < optionalArgs.length; i++) {
            // Matches by value; arguments whose value is null are skipped.
            if (optionalArgs[i].getValue() != null && optionalArgs[i].canAdaptTo(paramType)) return optionalArgs[i];
        }
        return null;
    }

    /** Null, or the zero value of a primitive type. */
    static Object defaultValue(Class type) {
        // The single element of a new primitive array is that type's zero: 0 for int, false for
        // boolean.
        return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
    }

    /** The exception that a reflective call wraps (repeatedly), or <code>t</code> itself. */
    public static Throwable getRealTargetException(Throwable t) {
        while (true) {
            Throwable inner = null;
            // Unwraps repeatedly, e.g. an UndeclaredThrowableException around an
            // InvocationTargetException around the cause. Stops at the first throwable that wraps
            // nothing.
            if (t instanceof InvocationTargetException) inner = ((InvocationTargetException)t).getTargetException();
            else if (t instanceof UndeclaredThrowableException) inner = ((UndeclaredThrowableException)t).getUndeclaredThrowable();
            if (inner == null) return t;
            t = inner;
        }
    }
}
