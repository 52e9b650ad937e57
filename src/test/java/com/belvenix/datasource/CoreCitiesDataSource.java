package com.belvenix.datasource;

import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.List;

/** The class of the test DataSource coreCities (serverConstructor): a fetch answers two cities. */
public class CoreCitiesDataSource extends BasicDataSource {

    /**
     * Answers the same two records whatever the criteria are.
     */
    public DSResponse executeFetch(DSRequest dsRequest) throws Exception {
        List cities = new ArrayList();
        cities.add(DataTools.buildMap("city", "Lyon"));
        cities.add(DataTools.buildMap("city", "Turin"));
        DSResponse response = new DSResponse(this);
        response.setData(cities);
        return response;
    }
}
