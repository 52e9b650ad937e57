package com.belvenix.mail;

import com.belvenix.datasource.DSRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The server object of the test DataSource mailOrders: an add answers its values, a fetch two orders, or the one of the criteria's id. */
public class MailOrdersDMI {

    public Map add(DSRequest dsRequest) throws Exception {
        // Answers the values unchanged, so the mail is rendered from what the client sent.
        return dsRequest.getValues();
    }

    public List fetch(DSRequest dsRequest) {
        List orders = new ArrayList();
        // Without an id criterion both orders are answered; with one, it is compared by String
        // form, so id 3 matches none.
        Object wanted = dsRequest.getCriteria().get("id");
        for (int id = 1; id <= 2; id++) {
            if (wanted != null && !String.valueOf(id).equals(String.valueOf(wanted))) continue;
            Map order = new HashMap();
            order.put("id", id);
            order.put("customer", "Customer " + id);
            order.put("email", "customer" + id + "@example.com");
            orders.add(order);
        }
        return orders;
    }
}
