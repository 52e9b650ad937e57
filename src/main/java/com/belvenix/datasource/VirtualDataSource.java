package com.belvenix.datasource;

/**
 * The DataSource of a definition with serverType (or type) "view": a BasicDataSource whose
 * fields are typically included from other DataSources, and which has no storage of its own.
 */
public class VirtualDataSource extends BasicDataSource {
}
