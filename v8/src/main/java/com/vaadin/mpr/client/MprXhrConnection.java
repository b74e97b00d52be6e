package com.vaadin.mpr.client;

import com.vaadin.client.ApplicationConnection;
import com.vaadin.client.communication.XhrConnection;

import elemental.json.JsonObject;

/**
 * Sends the legacy client's requests to the server through the Flow embed
 * element of the legacy application (its id is the application id), whose
 * <code>setRequest</code> hands them to the legacy UI.
 */
public class MprXhrConnection extends XhrConnection {

    private ApplicationConnection connection;

    @Override
    public void setConnection(ApplicationConnection connection) {
        super.setConnection(connection);
        this.connection = connection;
    }

    @Override
    public void send(JsonObject payload) {
        send(connection.getConfiguration().getRootPanelId(), payload.toJson());
    }

    private native void send(String appId, String payload) /*-{
        $doc.getElementById(appId).$server.setRequest(JSON.parse(payload));
    }-*/;
}
