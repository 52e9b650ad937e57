package com.belvenix.datasource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The test DMI of the relCustomers, relOrders and relLost DataSources: fetches fixed records,
 * where a List criterion matches any of its values and criteria on fields the records do not
 * hold are left to the caller; add and update answer the record as it would be saved.
 */
public class RelRecordsDMI {

    /** The criteria of each fetch, as "dataSourceName criteria", for the tests to read. */
    public static List fetches = new ArrayList();

    /**
     * Records are built anew on each call, so add and update never change what fetch answers; an
     * unknown name gives no records.
     */
    private static List records(String dsName) {
        List records = new ArrayList();
        if ("relCustomers".equals(dsName)) {
            records.add(record("id", 1, "name", "Ann", "city", "Oslo"));
            records.add(record("id", 2, "name", "Bob", "city", "Rome"));
            records.add(record("id", 3, "name", "Cyd", "city", "Oslo"));
        } else if ("relOrders".equals(dsName)) {
            records.add(record("id", 10, "item", "pen", "customerId", 2));
            records.add(record("id", 11, "item", "ink", "customerId", 1));
            records.add(record("id", 12, "item", "pad", "customerId", 3));
            records.add(record("id", 13, "item", "cap", "customerId", 2));
        } else if ("relLost".equals(dsName)) {
            records.add(record("id", 1, "ownerId", 5));
        }
        return records;
    }

    /**
     * pairs alternates key and value and must be even in length; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map record(Object... pairs) {
        Map record = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) record.put(pairs[i], pairs[i + 1]);
        return record;
    }

    public List fetch(DSRequest dsRequest) throws Exception {
        Map criteria = dsRequest.getCriteria();
        // Uses Map.toString, e.g. "relCustomers {id=[1, 2, 3]}", which the tests compare as text.
        fetches.add(dsRequest.getDataSourceName() + " " + criteria);
        List result = new ArrayList();
        for (Iterator i = records(dsRequest.getDataSourceName()).iterator(); i.hasNext();) {
            Map record = (Map)i.next();
            boolean matches = true;
            for (Iterator c = criteria.keySet().iterator(); c.hasNext();) {
                Object field = c.next();
                // Criteria on fields the record lacks, e.g. relCustomers.city on an order, are
                // skipped here and left to the caller to apply.
                if (!record.containsKey(field)) continue;
                Object value = criteria.get(field);
                // A List criterion matches any of its values; a single value is treated as a
                // one-element list. Values are compared by String form.
                List anyOf = value instanceof List ? (List)value : Arrays.asList(value);
                matches &= anyOf.stream().anyMatch(v -> String.valueOf(v).equals(String.valueOf(record.get(field))));
            }
            if (matches) result.add(record);
        }
        return result;
    }

    public Map add(DSRequest dsRequest) {
        Map record = new HashMap(dsRequest.getValues());
        // The id is 100 plus the number of fixed records: relCustomers has 3, so 103.
        record.put("id", 100 + records(dsRequest.getDataSourceName()).size());
        return record;
    }

    public Map update(DSRequest dsRequest) {
        // Criteria first, then values, so a value overrides a criterion of the same name.
        Map record = new HashMap(dsRequest.getCriteria());
        record.putAll(dsRequest.getValues());
        return record;
    }
}
