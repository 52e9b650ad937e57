package com.belvenix.datasource;

import java.util.Map;

/**
 * Marks a bean that is also a Map: DataSource.getProperties reads it through its getters, like
 * any other bean, instead of taking its entries.
 */
public interface ISCMapBean extends Map {
}
