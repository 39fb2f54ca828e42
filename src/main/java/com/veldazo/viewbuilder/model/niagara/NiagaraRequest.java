/*
 * Mutable request holder with a destination, message, node, query and subscribe flag, filled
 * through setters after the no-argument constructor. Message, node and query start empty,
 * destination starts null and subscribe starts false.
 */
package com.veldazo.viewbuilder.model.niagara;

public class NiagaraRequest {

    private String destination;

    private String message = "";

    private String node = "";

    private String query = "";

    private boolean subscribe;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getMessage() { return message; }

    public String getNode() { return node; }

    public String getQuery() { return query; }

    public boolean getSubscribe() { return subscribe; }

    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    /**
     * Returns the same flag as getSubscribe(); both read the one subscribe field.
     */
    public boolean isSubscribe() {
        return subscribe;
    }
}
