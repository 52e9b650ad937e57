/*
 * Turns an interface name into an instance of the class that the global config names under
 * "interface.<name>", built through its no-argument constructor; exists checks for such a setting,
 * and load throws when it is missing.
 */
package com.belvenix.interfaces;

import com.belvenix.base.Config;

/**
 * <code>InterfaceProvider</code> makes the implementation that server.properties names for an
 * interface: <code>interface.&lt;name&gt;: fully.qualified.ClassName</code>.
 */
public class InterfaceProvider {

    public static String getClassName(String name) {
        return Config.getGlobal().getString("interface." + name);
    }

    public static boolean exists(String name) {
        return getClassName(name) != null;
    }

    public static Object load(String name) throws Exception {
        String className = getClassName(name);
        if (className == null) {
            throw new Exception("No implementation configured for " + name
                    + ": set 'interface." + name + "' in server.properties");
        }
        // Each call makes a new instance; nothing is cached.
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
