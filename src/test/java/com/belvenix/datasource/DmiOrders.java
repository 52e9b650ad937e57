/*
 * A server object whose methods build small order maps or beans. Each answer's item field names
 * the method that ran or echoes the arguments it was given, so tests can see which method was
 * chosen and what was injected. The two-argument constructor stores an RPCManager and a DSRequest,
 * and fetch reports whether both were set and whether the stored request is the one passed in.
 */
package com.belvenix.datasource;

import com.belvenix.rpc.RPCManager;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The server object of the dmiOrders DataSource: each method answers a record naming it.
 */
public class DmiOrders {

    private RPCManager rpc;
    private DSRequest dsRequest;

    public DmiOrders() {
    }

    public DmiOrders(RPCManager rpc, DSRequest dsRequest) {
        this.rpc = rpc;
        this.dsRequest = dsRequest;
    }

    private static Map order(Object item) {
        Map order = DataTools.buildMap("id", Long.valueOf(1), "item", item);
        // Added after buildMap, so a response shows whether a field outside the DataSource was
        // kept or dropped.
        order.put("extra", "x");
        return order;
    }

    public List fetch(DSRequest req) {
        // Gives "built with true" only after the two-argument constructor received a non-null
        // RPCManager and this same request. With the no-argument constructor it gives false.
        return DataTools.buildList(order("fetch, built with " + (rpc != null && dsRequest == req)));
    }

    public Map fetchAll() {
        return order("fetchAll");
    }

    public Map fetchNamed() {
        return order("fetchNamed");
    }

    public Map fetchOwn() {
        return order("fetchOwn");
    }

    public Map fetchTyped(HttpSession session, Map criteria, RPCManager rpcManager, DataSource ds,
                          HttpServletResponse response, DSRequest req, RequestContext context,
                          ServletContext servletContext, HttpServletRequest request)
    {
        // Each part reports one injected argument. With criteria item=pen and operationId typed,
        // this yields "pen true true dmiOrders true typed true true", which is what the test
        // expects.
        return order(criteria.get("item") + " " + (session != null) + " " + (rpcManager == rpc)
                     + " " + ds.getName() + " " + (response != null) + " " + req.getOperationId()
                     + " " + (context.request == request) + " " + (servletContext != null));
    }

    public DmiOrder fetchBean(DmiOrder criteria) {
        // Changes and answers the bean it was given rather than a new one, so its id stays as the
        // request made it.
        criteria.setItem("bean " + criteria.getItem());
        return criteria;
    }

    public Map fetchVelocity(String item, String operationId) {
        return order(item + " " + operationId);
    }

    public DSResponse fetchResponse(DataSource ds) {
        DSResponse response = new DSResponse(ds);
        // A failure status here reaches the client as status -1, with the data text as sent.
        response.setStatus(DSResponse.STATUS_FAILURE);
        response.setData("refused by fetchResponse");
        return response;
    }

    /** Runs the dmiScripts fetch as a request made on the server, with the same criteria. */
    public DSResponse fetchNested(DSRequest req) throws Exception {
        return new DSRequest("dmiScripts", "fetch").setCriteria(req.getCriteria()).execute();
    }

    /** A record as a bean. */
    public static class DmiOrder {
        private Long id;
        private String item;

        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
        public String getItem() { return item; }
        public void setItem(String item) { this.item = item; }
    }
}
