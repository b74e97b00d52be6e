/*
 * Shared component state for the legacy UI content, mapping each child connector to its
 * ComponentSettings for the client side.
 */
package com.vaadin.mpr.client;

import com.vaadin.mpr.core.client.ComponentSettings;
import com.vaadin.shared.AbstractComponentState;
import com.vaadin.shared.Connector;

import java.util.HashMap;

public class MprUIContentState extends AbstractComponentState {
    public HashMap<Connector, ComponentSettings> componentSettings = new HashMap<Connector, ComponentSettings>();
}
