package com.belvenix.datasource;

/**
 * Makes DataSources by name at run time; registered with DataSource.addDynamicDSGenerator, it
 * is asked ahead of the DataSource files. Answers null for a name it does not serve.
 */
public interface DynamicDSGenerator {

    /**
     * Answer null for an id not served, so the definition files are consulted next.
     */
    public DataSource getDataSource(String id, DSRequest dsRequest);
}
