/*
 * Shared state adding a map from connector to ComponentSettings, empty at first, to the container
 * state.
 */
package com.vaadin.mpr.client;

import com.vaadin.mpr.core.client.ComponentSettings;
import com.vaadin.shared.Connector;
import com.vaadin.shared.ui.AbstractComponentContainerState;

import java.util.HashMap;

public class MprUIContentState extends AbstractComponentContainerState {
    public HashMap<Connector, ComponentSettings> componentSettings = new HashMap<>();
}
