/*
 * Serializable holder for the appId and nodeId that locate a child widget's page element; nodeId
 * is 0 until set.
 */
package com.vaadin.mpr.core.client;

import java.io.Serializable;

public class ComponentSettings implements Serializable {
    private String appId;
    private int nodeId;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public String getAppId() {
        return appId;
    }

    public int getNodeId() {
        return nodeId;
    }
}
