/*
 * A legacy component container whose children are exactly the keys of a map supplied by the
 * subclass, each paired with ComponentSettings that hold the app id and node id given when it was
 * added. The count and the iteration read that map, so adding or removing keeps the map and the
 * parent container in step. Replacing a component is not supported.
 */
package com.vaadin.mpr.core;

import com.vaadin.mpr.core.client.ComponentSettings;
import com.vaadin.shared.Connector;
import com.vaadin.ui.AbstractComponentContainer;
import com.vaadin.ui.Component;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The content added to {@link AbstractMprUI}. This class keeps track of
 * {@link ComponentSettings} for the components added to the Flow UI.
 */
@SuppressWarnings("serial")
public abstract class AbstractMprUIContent extends AbstractComponentContainer {

    /**
     * A random UUID, fixed for each instance.
     */
    private final String mprUiContentId = UUID.randomUUID().toString();

    public String getMprUiContentId() {
        return mprUiContentId;
    }

    protected abstract Map<Connector, ComponentSettings> getComponentSettings();

    public void addComponent(Component component, String appId, int nodeId) {
        ComponentSettings componentSettings = new ComponentSettings();
        componentSettings.setAppId(appId);
        componentSettings.setNodeId(nodeId);
        // The settings are stored before the parent add; adding the same component again replaces
        // its settings.
        getComponentSettings().put(component, componentSettings);

        super.addComponent(component);
    }

    @Override
    public void removeComponent(Component component) {
        getComponentSettings().remove(component);
        super.removeComponent(component);
    }

    @Override
    public int getComponentCount() {
        return getComponentSettings().size();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Iterator<Component> iterator() {
        // The double cast is needed because the keys are typed as Connector; the keys put by
        // addComponent are Components.
        return (Iterator<Component>) (Iterator<?>) getComponentSettings()
                .keySet().iterator();
    }

    @Override
    public void replaceComponent(Component oldComponent,
            Component newComponent) {
        throw new UnsupportedOperationException();
    }

}
