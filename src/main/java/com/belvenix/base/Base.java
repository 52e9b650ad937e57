package com.belvenix.base;

/**
 * <code>Base</code> is the superclass of framework objects that read the global configuration.
 */
public class Base {

    /**
     * Read once, when Base is initialized; every subclass shares this one global Config.
     */
    public static Config config = Config.getGlobal();
}
