/*
 * Sends queues of operations on relOrders, relCustomers and relLost to IDACall, parses the JS
 * response into a list of maps, and checks the records, their fields, and the criteria
 * RelRecordsDMI logged for each fetch. queue clears RelRecordsDMI.fetches first, so a test sees
 * only the log of its latest queue. op builds the JSON of each operation, and records asserts
 * status 0 before answering data.
 */
package com.belvenix.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvenix.EmbeddedWebApp;
import com.belvenix.js.JSTranslater;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * Related data through IDACall: fields included from relCustomers into relOrders, the manual
 * filter and sort on them, outputs, and values an update takes from earlier responses in its queue.
 */
public class RelRecordsTest {

    /** An operation on a DataSource; <code>more</code> adds properties, e.g. <code>,"criteria":{...}</code>. */
    private static String op(String operationId, String dsName, String opType, String more) {
        // more is appended as is, so it must be empty or begin with a comma.
        return "{\"appID\":\"builtinApplication\",\"operation\":\"" + operationId + "\",\"operationConfig\":" +
               "{\"dataSource\":\"" + dsName + "\",\"operationType\":\"" + opType + "\"}" + more + "}";
    }

    /** Sends the operations as one queue and answers the responses. */
    private static List queue(String... operations) throws Exception {
        RelRecordsDMI.fetches.clear();
        String transaction = "{\"transactionNum\":1,\"operations\":[" + String.join(",", operations) + "]}";
        String body = EmbeddedWebApp.post("/isomorphic/IDACall?isc_rpc=1&isc_xhr=1",
                                          "_transaction=" + URLEncoder.encode(transaction, "UTF-8"),
                                          "Content-Type", "application/x-www-form-urlencoded").text();
        // Keeps the text between the "-->" marker and the end marker, which is the JS array with
        // one response per queued operation.
        body = body.substring(body.indexOf("-->") + 3, body.lastIndexOf("//isc_RPCResponseEnd"));
        return (List)JSTranslater.get().fromJS(body);
    }

    private static List records(Object response) {
        // The parsed numbers are compared as Longs, hence 0L. The response's text is the failure
        // message.
        assertEquals(response.toString(), 0L, ((Map)response).get("status"));
        return (List)((Map)response).get("data");
    }

    private static String sorted(Object record) {
        // TreeMap sorts the keys, so the string is the same whatever order the record map keeps.
        return new TreeMap((Map)record).toString();
    }

    private static List column(List records, String field) {
        List values = new ArrayList();
        for (Object record : records) values.add(((Map)record).get(field));
        return values;
    }

    @Test
    public void includedFieldsComeFromOneSubFetchOfAllKeys() throws Exception {
        List responses = queue(op("relOrders_fetch", "relOrders", "fetch", ""),
                               op("relOrders_fetch", "relOrders", "fetch", ",\"outputs\":\"id,relCustomers.city\""),
                               op("relOrders_fetch", "relOrders", "fetch", ",\"additionalOutputs\":\"town:relCustomers.city\""));
        // The orders' customerIds 2, 1, 3, 2 resolve to Bob, Ann, Cyd, Bob, in fetch order.
        assertEquals(Arrays.asList("Bob", "Ann", "Cyd", "Bob"), column(records(responses.get(0)), "customerName"));
        List dynamic = records(responses.get(1));
        assertEquals(Arrays.asList("Rome", "Oslo", "Oslo", "Rome"), column(dynamic, "relCustomers.city"));
        // With outputs id,relCustomers.city, each record holds just those two fields.
        assertEquals(2, ((Map)dynamic.get(0)).size());
        assertEquals(Arrays.asList("Rome", "Oslo", "Oslo", "Rome"), column(records(responses.get(2)), "town"));
        // Each relOrders fetch is followed by one relCustomers fetch for all three keys at once,
        // not one fetch per order.
        assertEquals("[relOrders {}, relCustomers {id=[1, 2, 3]}, relOrders {}, relCustomers {id=[1, 2, 3]}, " +
                     "relOrders {}, relCustomers {id=[1, 2, 3]}]", RelRecordsDMI.fetches.toString());
    }

    @Test
    public void criteriaAndSortOnIncludedFieldsApplyAfterTheFetch() throws Exception {
        // Oslo customers are Ann (id 1) and Cyd (id 3), whose orders are ink and pad. Sorting
        // descending by name puts Cyd's pad first. totalRows and endRow count the two filtered
        // records.
        Map response = (Map)queue(op("relOrders_fetch", "relOrders", "fetch",
            ",\"criteria\":{\"relCustomers.city\":\"Oslo\"},\"sortBy\":[\"-customerName\"]")).get(0);
        assertEquals(Arrays.asList("pad", "ink"), column(records(response), "item"));
        assertEquals(2L, response.get("totalRows"));
        assertEquals(2L, response.get("endRow"));
    }

    @Test
    public void clientOutputsAreKeptOnlyWithinTheBindingsOutputs() throws Exception {
        List responses = queue(op("itemsOnly", "relOrders", "fetch", ",\"outputs\":\"id\""),
                               op("itemsOnly", "relOrders", "fetch", ",\"outputs\":\"id,customerName\""));
        // Order 10 comes first. Client outputs of just id fall within the binding's outputs, so
        // only id remains.
        assertEquals("{id=10}", sorted(records(responses.get(0)).get(0)));
        assertEquals("{id=10, item=pen}", sorted(records(responses.get(1)).get(0)));
        // customerName was not asked for by the binding, so relCustomers is not fetched
        assertEquals("[relOrders {}, relOrders {}]", RelRecordsDMI.fetches.toString());
    }

    @Test
    public void additionalOutputsAreKeptWhenExtraFieldsAreDropped() throws Exception {
        Map record = (Map)records(queue(op("dropExtras", "relOrders", "fetch",
            ",\"additionalOutputs\":\"town:relCustomers.city\"")).get(0)).get(0);
        // Order 10 belongs to customer 2 (Rome). town is kept even though the dropExtras binding
        // drops extra fields.
        assertEquals("Rome", record.get("town"));
    }

    private static final String ADD_CUSTOMER =
        op("relCustomers_add", "relCustomers", "add", ",\"values\":{\"name\":\"Dee\"}");
    /**
     * Sends only id 10, so the customerId, note and updated fields in the response come from the
     * forNewCustomer binding.
     */
    private static final String UPDATE_ORDER = op("forNewCustomer", "relOrders", "update",
        ",\"criteria\":{\"id\":10},\"values\":{\"id\":10},\"oldValues\":{\"id\":10}");

    @Test
    public void updateTakesValuesFromEarlierResponsesInItsQueue() throws Exception {
        // Taken before the queue, so the transaction date can be checked to fall within the call.
        long before = System.currentTimeMillis();
        List responses = queue(ADD_CUSTOMER, UPDATE_ORDER);
        Map added = (Map)((Map)responses.get(0)).get("data");
        Map updated = (Map)((Map)responses.get(1)).get("data");
        // RelRecordsDMI.add gives 100 plus the three stored customers, so the result is 103.
        assertEquals(103L, added.get("id"));
        // The update's customerId is taken from the add response earlier in the same queue.
        assertEquals(added.get("id"), updated.get("customerId"));
        assertEquals("for Dee", updated.get("note"));
        long transactionDate = ((Date)updated.get("updated")).getTime();
        assertTrue(transactionDate >= before && transactionDate <= System.currentTimeMillis());

        // an earlier fetch without records gives no value
        responses = queue(op("relCustomers_fetch", "relCustomers", "fetch", ",\"criteria\":{\"id\":99}"),
                          UPDATE_ORDER.replace("forNewCustomer", "forFoundCustomer"));
        // The update still succeeds with id 10 when the earlier fetch found no customer.
        assertEquals(10L, ((Map)((Map)responses.get(1)).get("data")).get("id"));
    }

    @Test
    public void earlierResponsesAreFoundInAQueueThatHoldsAnRPCRequest() throws Exception {
        // The third entry is a plain RPC request to /relElsewhere, not a DataSource operation. The
        // update at index 1 still finds the add response.
        List responses = queue(ADD_CUSTOMER, UPDATE_ORDER, "{\"actionURL\":\"/relElsewhere\",\"data\":{}}");
        assertEquals(103L, ((Map)((Map)responses.get(1)).get("data")).get("customerId"));
    }

    @Test
    public void includeFromAMissingDataSourceIsIgnored() throws Exception {
        List records = records(queue(op("relLost_fetch", "relLost", "fetch", "")).get(0));
        // Because the include's DataSource is missing, no ownerName is added and the record stays
        // as fetched.
        assertEquals("[{id=1, ownerId=5}]", records.toString());
        // criteria and sortBy on the ignored field do not fail
        List responses = queue(op("relLost_fetch", "relLost", "fetch", ",\"criteria\":{\"ownerName\":\"Zed\"}"),
                               op("relLost_fetch", "relLost", "fetch", ",\"sortBy\":[\"ownerName\"]"),
                               op("relLost_fetch", "relLost", "fetch", ",\"outputs\":\"id\",\"criteria\":{\"ownerName\":\"Zed\"},\"sortBy\":[\"ownerName\"]"));
        records(responses.get(0));
        // Sorting on the ignored field leaves the unsorted order unchanged.
        assertEquals(records, records(responses.get(1)));
        // Outputs, criteria and sort combined are checked only for status 0.
        records(responses.get(2));
    }
}
