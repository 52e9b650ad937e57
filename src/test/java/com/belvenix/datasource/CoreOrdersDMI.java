/*
 * Serves the coreOrders DataSource from a fixed list of three orders that fetch rebuilds on every
 * call. fetch drops each order that differs from any criteria entry, and keeps all three when the
 * criteria are empty. add answers the given values unchanged unless the item is "fail", in which
 * case it throws.
 */
package com.belvenix.datasource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server object of the test DataSource coreOrders: fetch answers the orders whose values
 * equal those of the criteria; an add of item "fail" throws.
 */
public class CoreOrdersDMI {

    public List fetch(DSRequest dsRequest) throws Exception {
        List orders = new ArrayList();
        orders.add(order(1, "apple", 3));
        orders.add(order(2, "pear", 5));
        orders.add(order(3, "apple", 7));
        Map criteria = dsRequest.getCriteria();
        for (Iterator i = orders.iterator(); i.hasNext();) {
            Map order = (Map)i.next();
            for (Iterator c = criteria.keySet().iterator(); c.hasNext();) {
                Object name = c.next();
                // Both sides are compared as strings, so a criterion of 1 matches orderId 1L. For
                // example, {item:"apple"} keeps orders 1 and 3. A criterion on a key that orders
                // lack compares against "null" and drops every order.
                if (!String.valueOf(criteria.get(name)).equals(String.valueOf(order.get(name)))) {
                    // Removing through the iterator avoids a ConcurrentModificationException. The
                    // break is needed because a second remove() on the same element would throw
                    // IllegalStateException.
                    i.remove();
                    break;
                }
            }
        }
        return orders;
    }

    public Map add(DSRequest dsRequest) throws Exception {
        Map values = dsRequest.getValues();
        if ("fail".equals(values.get("item"))) throw new Exception("no orders for fail");
        return values;
    }

    private static Map order(long orderId, String item, long quantity) {
        // LinkedHashMap keeps orderId, item and quantity in insertion order, and the longs are
        // boxed as Long.
        Map order = new LinkedHashMap();
        order.put("orderId", orderId);
        order.put("item", item);
        order.put("quantity", quantity);
        return order;
    }
}
