/*
 * Mutable pair of a destination and a node. Both strings default to empty but are replaced by
 * whatever the constructor receives, including null.
 */
package com.veldazo.viewbuilder.model.alarms;

public class Subscription {

    private String destination = "";
    private String node = "";

    public Subscription(String destination, String node){
        this.destination = destination;
        this.node = node;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }
}
