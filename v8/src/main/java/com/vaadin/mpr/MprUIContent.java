/*
 * Vaadin 8 UI content container whose typed shared state carries settings for each connector.
 */
package com.vaadin.mpr;

import com.vaadin.mpr.client.MprUIContentState;
import com.vaadin.mpr.core.AbstractMprUIContent;
import com.vaadin.mpr.core.client.ComponentSettings;
import com.vaadin.shared.Connector;

import java.util.Map;

public class MprUIContent extends AbstractMprUIContent {
    @Override
    protected MprUIContentState getState() {
        return (MprUIContentState) super.getState();
    }

    /**
     * Hands back the map held in the state object itself, so edits to it change the shared state.
     */
    protected Map<Connector, ComponentSettings> getComponentSettings() {
        return getState().componentSettings;
    }
}
