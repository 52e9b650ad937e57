/*
 * Stores records in memory as maps, one ArrayList per DataSource name, kept in a static map that
 * all instances and tests share. Each operation first gets its list through records. fetch filters
 * that list by the criteria, and add appends a copy of the request's values. update merges the
 * values into each fetched record in place. remove drops the fetched records from the list.
 */
package com.belvenix.datasource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Keeps the records of the tests' DataSources in memory, one list per DataSource. */
public class DefRecordsDMI {

    /**
     * Static, so records outlive each request and instance and carry over from one test to the
     * next.
     */
    static Map stores = new HashMap();

    /**
     * Synchronized around the check-then-put, so two first requests for one name cannot create two
     * lists.
     */
    static synchronized List records(DSRequest dsRequest) {
        String name = dsRequest.getDataSourceName();
        if (!stores.containsKey(name)) stores.put(name, new ArrayList());
        return (List) stores.get(name);
    }

    static boolean matches(Map record, Map criteria) {
        for (Iterator i = criteria.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            // Compares String forms, so a criterion of Integer 5 matches a stored "5". Empty
            // criteria match every record.
            if (!String.valueOf(criteria.get(key)).equals(String.valueOf(record.get(key)))) return false;
        }
        return true;
    }

    public List fetch(DSRequest dsRequest) {
        List result = new ArrayList();
        for (Iterator i = records(dsRequest).iterator(); i.hasNext();) {
            Map record = (Map) i.next();
            if (matches(record, dsRequest.getCriteria())) result.add(record);
        }
        return result;
    }

    public Map add(DSRequest dsRequest) {
        Map record = new HashMap(dsRequest.getValues());
        records(dsRequest).add(record);
        return record;
    }

    public List update(DSRequest dsRequest) {
        List result = fetch(dsRequest);
        for (Iterator i = result.iterator(); i.hasNext();) ((Map) i.next()).putAll(dsRequest.getValues());
        return result;
    }

    public List remove(DSRequest dsRequest) {
        List result = fetch(dsRequest);
        records(dsRequest).removeAll(result);
        return result;
    }
}
