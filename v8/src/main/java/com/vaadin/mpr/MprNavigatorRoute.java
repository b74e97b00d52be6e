/*
 * Vaadin 8 form of the navigator route base class. Its constructors pass straight to the shared
 * base, and it supplies the wrapper placed around legacy components.
 */
package com.vaadin.mpr;

import com.vaadin.flow.component.Tag;
import com.vaadin.mpr.core.AbstractLegacyWrapper;
import com.vaadin.mpr.core.AbstractMprNavigatorRoute;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;

/**
 * Route wrapper component for serving Mpr Navigator root components.
 */
@Tag("div")
public abstract class MprNavigatorRoute extends AbstractMprNavigatorRoute {

    /**
     * {@inheritDoc}
     */
    public MprNavigatorRoute() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    public MprNavigatorRoute(ComponentContainer view) {
        super(view);
    }

    /**
     * Makes a new wrapper on each call instead of going through the cached lookup in
     * LegacyWrapper.getWrapper.
     */
    protected AbstractLegacyWrapper getWrapper(Component component) {
        return new LegacyWrapper(component);
    }


}
