/*
 * Keeps the restItems records in one static list shared by every instance and every request, with
 * each operation synchronizing on that list. Operations select records through matching, which
 * applies the request's criteria restricted to the DataSource's fields; fieldValues restricts
 * incoming values the same way. Every record handed back is a copy, so changes the caller makes to
 * a response leave the store unchanged.
 */
package com.belvenix.servlet;

import com.belvenix.criteria.Evaluator;
import com.belvenix.criteria.SimpleCriteria;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Server object of the test DataSource restItems: adds, updates, removes and fetches records
 * kept in an in-memory list.
 */
public class RestItems {

    /**
     * Static, so records persist across requests and test methods for as long as the class is
     * loaded.
     */
    private static List records = new ArrayList();
    /**
     * Starts at 1 and is read and incremented only while holding the records lock.
     */
    private static long nextId = 1;

    public List fetch(DSRequest dsRequest) throws Exception {
        synchronized (records) {
            return matching(dsRequest);
        }
    }

    public Map add(DSRequest dsRequest) throws Exception {
        // Values are taken before locking; an incoming id is overwritten by the generated one.
        Map record = fieldValues(dsRequest);
        synchronized (records) {
            record.put("id", new Long(nextId++));
            records.add(record);
        }
        return new HashMap(record);
    }

    /**
     * Matches and writes under one lock, so no record can change between finding a copy and
     * merging into its original.
     */
    public List update(DSRequest dsRequest) throws Exception {
        synchronized (records) {
            List updated = matching(dsRequest);
            for (Iterator i = updated.iterator(); i.hasNext();) {
                Map record = (Map)i.next();
                // indexOf finds the stored map equal to this copy, which is its original.
                Map stored = (Map)records.get(records.indexOf(record));
                stored.putAll(fieldValues(dsRequest));
                // Copying the merged record back makes the response show every field, not only the
                // updated ones.
                record.putAll(stored);
            }
            return updated;
        }
    }

    public List remove(DSRequest dsRequest) throws Exception {
        synchronized (records) {
            List removed = matching(dsRequest);
            // removeAll drops every stored map equal to one of the copies.
            records.removeAll(removed);
            return removed;
        }
    }

    /** The request's values for the DataSource's fields: a store keeps no others. */
    private static Map fieldValues(DSRequest dsRequest) throws Exception {
        // A new HashMap gives the store its own map, into which add can put the id.
        return new HashMap(DataTools.subsetMap(dsRequest.getValues(), dsRequest.getDataSource().getFieldNames()));
    }

    /**
     * Copies of the stored records that match the request's criteria on the DataSource's
     * fields, compared as the request's textMatchStyle asks.
     */
    private static List matching(DSRequest dsRequest) throws Exception {
        DataSource ds = dsRequest.getDataSource();
        // Criteria on names that are not fields are dropped before matching.
        SimpleCriteria criteria = new SimpleCriteria(DataTools.subsetMap(dsRequest.getCriteria(), ds.getFieldNames()));
        List result = new ArrayList();
        for (Iterator i = records.iterator(); i.hasNext();) {
            Map record = (Map)i.next();
            // textMatchStyle, such as startsWith, decides how string values compare.
            if (new Evaluator().valuesMatchCriteria(record, criteria, dsRequest.getTextMatchStyle())) {
                result.add(new HashMap(record));
            }
        }
        return result;
    }
}
