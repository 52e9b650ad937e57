package com.belvenix.rpc;

import com.belvenix.base.ReflectionArgument;
import com.belvenix.interfaces.ISpringBeanFactory;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * The object a DMI call runs on, built as its serverObject config says.
 *
 * lookupStyle "new" (the default) makes an instance of <code>className</code>. Its public
 * constructor may take any of the optional arguments the caller offers (such as the RPCManager
 * and the request); the constructor that takes the most of them is used.
 * lookupStyle "spring" asks the ISpringBeanFactory, loaded through InterfaceProvider, for the
 * bean named by <code>bean</code>.
 *
 * The class and the instance are looked up when first asked for, and kept.
 */
public class ServerObject {

    private static Logger log = new Logger(ServerObject.class.getName());

    private Map config;
    private RequestContext context;
    /**
     * May be null; then only a public no-argument constructor can be used.
     */
    private ReflectionArgument[] factoryOptionalArgs;
    private String description;

    private String lookupStyle;
    /**
     * Both are filled on first use and kept, so one ServerObject yields at most one instance.
     */
    private Class serverObjectClass;
    private Object instance;

    public ServerObject(Map config, RequestContext context, String description) throws Exception {
        this(config, context, null, description);
    }

    /**
     * Throws when the config cannot name an object: none given, an unknown lookupStyle, or no
     * className ("new") or bean ("spring").
     */
    public ServerObject(Map config, RequestContext context, ReflectionArgument[] factoryOptionalArgs,
                        String description) throws Exception {
        this.config = config;
        this.context = context;
        this.factoryOptionalArgs = factoryOptionalArgs;
        this.description = description;

        // The config is checked here, so a bad one fails at construction rather than at the first
        // call.
        if (config == null) {
            throw new Exception("No serverObject configuration" + describe());
        }
        // A missing lookupStyle means "new"; a value that is not a String fails the cast here.
        lookupStyle = config.get("lookupStyle") == null ? "new" : (String) config.get("lookupStyle");
        if ("new".equals(lookupStyle)) {
            if (config.get("className") == null) {
                throw new Exception("serverObject with lookupStyle 'new' has no className" + describe());
            }
        } else if ("spring".equals(lookupStyle)) {
            if (config.get("bean") == null) {
                throw new Exception("serverObject with lookupStyle 'spring' has no bean" + describe());
            }
        } else {
            throw new Exception("Unsupported serverObject lookupStyle '" + lookupStyle + "'" + describe());
        }
    }

    private String describe() {
        // Suffix for error messages: empty without a description, otherwise " (description)".
        return description == null || description.length() == 0 ? "" : " (" + description + ")";
    }

    /**
     * The class of the server object: <code>className</code> for "new", the bean's class for
     * "spring".
     */
    public Class _getClass() throws Exception {
        if (serverObjectClass == null) {
            if ("new".equals(lookupStyle)) {
                serverObjectClass = Class.forName((String) config.get("className"));
            } else {
                // For "spring" the class comes from the bean itself, so asking for the class
                // already fetches the bean.
                serverObjectClass = lookup().getClass();
            }
        }
        return serverObjectClass;
    }

    /**
     * The public method of that name, or null when the class has none. The methods every Object
     * has are not server methods.
     */
    public Method getMethod(String methodName) throws Exception {
        Method[] methods = _getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            // The first public method with that name is returned; with overloads, which one comes
            // first follows getMethods order, which Java leaves unspecified.
            if (methods[i].getName().equals(methodName) &&
                methods[i].getDeclaringClass() != Object.class)
            {
                return methods[i];
            }
        }
        return null;
    }

    /**
     * The instance to call the method on; null for a static method, which needs none.
     */
    public Object getInstance(Method method) throws Exception {
        // A null method falls through to lookup, so an instance is still made.
        if (method != null && Modifier.isStatic(method.getModifiers())) {
            return null;
        }
        return lookup();
    }

    /**
     * The instance, or null (logged) when it cannot be had.
     */
    public Object getInstance() throws Exception {
        // Unlike getInstance(Method), a failure is not thrown: it is logged and the caller gets
        // null.
        try {
            return lookup();
        } catch (Exception e) {
            log.warn("Couldn't get serverObject" + describe() + ": " + e.toString());
            return null;
        }
    }

    private Object lookup() throws Exception {
        if (instance != null) return instance;

        if ("spring".equals(lookupStyle)) {
            ISpringBeanFactory factory = (ISpringBeanFactory) InterfaceProvider.load("ISpringBeanFactory");
            // Without a request context the factory is given a null servlet context.
            instance = factory.getBean(context == null ? null : context.servletContext,
                                       (String) config.get("bean"));
            if (instance == null) {
                throw new Exception("No Spring bean named '" + config.get("bean") + "'" + describe());
            }
            return instance;
        }

        // lookupStyle "new": the public constructor whose parameters the optional arguments
        // fill, taking the most of them
        Constructor[] constructors = _getClass().getConstructors();
        Constructor best = null;
        Object[] bestArgs = null;
        for (int i = 0; i < constructors.length; i++) {
            Class[] paramTypes = constructors[i].getParameterTypes();
            Object[] args = new Object[paramTypes.length];
            boolean usable = true;
            // A constructor with no parameters skips this loop and is always usable.
            for (int p = 0; p < paramTypes.length && usable; p++) {
                // A parameter is filled by the first optional argument whose type is assignable to
                // it, so two parameters of one type get the same value.
                usable = false;
                for (int a = 0; factoryOptionalArgs != null && a < factoryOptionalArgs.length; a++) {
                    Class argType = factoryOptionalArgs[a].getType();
                    if (argType != null && paramTypes[p].isAssignableFrom(argType)) {
                        args[p] = factoryOptionalArgs[a].getValue();
                        usable = true;
                        break;
                    }
                }
            }
            // Only strictly more parameters replace the best, so among equal counts the first in
            // getConstructors order is kept. E.g. with an RPCManager and a request offered,
            // (RPCManager, HttpServletRequest) beats (RPCManager), which beats ().
            if (usable && (best == null || paramTypes.length > bestArgs.length)) {
                best = constructors[i];
                bestArgs = args;
            }
        }
        // Reached when every public constructor needs a type that no optional argument supplies,
        // or the class has no public constructor.
        if (best == null) {
            throw new Exception("Class " + _getClass().getName() + " has no public constructor" +
                                " that can be called" + describe());
        }
        // An exception thrown by the constructor arrives wrapped in an InvocationTargetException.
        instance = best.newInstance(bestArgs);
        return instance;
    }
}
