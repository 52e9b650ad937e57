package com.belvenix.rpc;

/**
 * <code>RPCResponse</code> is the answer to an RPCRequest: its data and a status, which is
 * {@link #STATUS_SUCCESS} unless set otherwise; a negative status is a failure.
 */
public class RPCResponse {

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILURE = -1;

    protected Object data;
    /**
     * A new response is successful until setStatus says otherwise.
     */
    protected int status = STATUS_SUCCESS;

    public RPCResponse() {
    }

    /** A successful response carrying <code>data</code>. */
    public RPCResponse(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public RPCResponse setData(Object data) {
        this.data = data;
        return this;
    }

    public int getStatus() {
        return status;
    }

    /**
     * The setters return this so calls chain, e.g. new RPCResponse(d).setStatus(STATUS_FAILURE).
     */
    public RPCResponse setStatus(int status) {
        this.status = status;
        return this;
    }
}
