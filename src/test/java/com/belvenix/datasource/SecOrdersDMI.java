package com.belvenix.datasource;

import com.belvenix.rpc.RPCManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The DMI of the test DataSource secOrders: keeps its records in memory, by their id. A record
 * matches criteria whose every value equals the record's value of that name.
 */
public class SecOrdersDMI {

    /** The stored records by the String form of their id. */
    public static Map records = new LinkedHashMap();

    public List fetch(DSRequest dsRequest) {
        return matching(dsRequest.getCriteria());
    }

    public Map add(DSRequest dsRequest) {
        Map record = new HashMap(dsRequest.getValues());
        // Keyed by the String form of id, so ids 5 and "5" are one record, and adding an existing
        // id replaces it.
        records.put(String.valueOf(record.get("id")), record);
        return record;
    }

    public List update(DSRequest dsRequest) {
        // The stored maps are changed in place; a new id in values does not change the key they
        // are stored under.
        List updated = matching(dsRequest.getCriteria());
        for (Iterator i = updated.iterator(); i.hasNext();) {
            ((Map)i.next()).putAll(dsRequest.getValues());
        }
        return updated;
    }

    public List remove(DSRequest dsRequest) {
        List removed = matching(dsRequest.getCriteria());
        // Removing through the values view removes the map entries as well.
        records.values().removeAll(removed);
        return removed;
    }

    /** What an application does for a signed-in user: gives the transaction the user's roles. */
    public Map setRoles(DSRequest dsRequest, RPCManager rpc) {
        // Values are passed on unchanged as the answer.
        rpc.setUserRoles((String)dsRequest.getValues().get("roles"));
        return dsRequest.getValues();
    }

    /** What an application that signs its users in itself does: marks the transaction authenticated. */
    public Map signIn(DSRequest dsRequest, RPCManager rpc) {
        rpc.setAuthenticated(true);
        return dsRequest.getValues();
    }

    private static List matching(Map criteria) {
        List result = new ArrayList();
        for (Iterator i = records.values().iterator(); i.hasNext();) {
            Map record = (Map)i.next();
            boolean matches = true;
            for (Iterator c = criteria.keySet().iterator(); c.hasNext();) {
                Object name = c.next();
                // A field the record lacks compares as "null"; empty criteria match every record.
                matches &= String.valueOf(criteria.get(name)).equals(String.valueOf(record.get(name)));
            }
            if (matches) result.add(record);
        }
        return result;
    }
}
