/*
 * Client-side connector for MprUIContent. It narrows the shared state to MprUIContentState and
 * gives the abstract base connector that state's per-child settings map.
 */
package com.vaadin.mpr.client;

import com.vaadin.mpr.MprUIContent;
import com.vaadin.mpr.core.client.AbstractMprUIContentConnector;
import com.vaadin.mpr.core.client.ComponentSettings;
import com.vaadin.shared.Connector;
import com.vaadin.shared.ui.Connect;

import java.util.HashMap;

/**
 * The connector of {@link MprUIContent}.
 */
@Connect(MprUIContent.class)
public class MprUIContentConnector extends AbstractMprUIContentConnector {

    @Override
    public MprUIContentState getState() {
        // The cast throws ClassCastException if the state object is not an MprUIContentState.
        return (MprUIContentState) super.getState();
    }

    @Override
    protected HashMap<Connector, ComponentSettings> getComponentSettings() {
        return getState().componentSettings;
    }
}
