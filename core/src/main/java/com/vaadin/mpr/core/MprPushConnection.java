package com.vaadin.mpr.core;

import com.vaadin.flow.component.UI;
import com.vaadin.server.communication.PushConnection;

import java.util.Optional;

/**
 * The push connection of a legacy UI: it pushes through the Flow UI's push
 * connection.
 */
@SuppressWarnings("serial")
public class MprPushConnection implements PushConnection {

    private final UI flowUI;

    public MprPushConnection(UI flowUI) {
        this.flowUI = flowUI;
    }

    private Optional<com.vaadin.flow.server.communication.PushConnection> getFlowConnection() {
        return Optional.ofNullable(flowUI.getInternals().getPushConnection());
    }

    @Override
    public void push() {
        // A closing Flow UI has its push disabled: the legacy UI's closing has
        // nothing to push then.
        if (flowUI.getPushConfiguration().getPushMode().isEnabled()) {
            flowUI.push();
        }
    }

    @Override
    public void disconnect() {
        getFlowConnection().ifPresent(
                com.vaadin.flow.server.communication.PushConnection::disconnect);
    }

    @Override
    public boolean isConnected() {
        return getFlowConnection().map(
                com.vaadin.flow.server.communication.PushConnection::isConnected)
                .orElse(false);
    }

}
