package com.belvenix.base;

/**
 * Marker for objects whose properties are set from their subtree of server.properties.
 */
public interface IAutoConfigurable {
}
