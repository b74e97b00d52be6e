/*
 * Flow route that shows a legacy Navigator's view display through a legacy wrapper. Each
 * constructor reuses the navigator already set on the current legacy UI, or creates an
 * MprNavigator and calls configureNavigator on it once. It then wraps the navigator's view
 * display, sizes the wrapper to full and adds it as this route's child.
 */
package com.vaadin.mpr.core;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasComponents;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.Tag;
import com.vaadin.navigator.Navigator;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.UI;

/**
 * Abstract Mpr route.
 *
 * @see AbstractLegacyWrapper
 *
 */
@Tag(Tag.DIV)
public abstract class AbstractMprNavigatorRoute extends Component
        implements HasSize, HasComponents {

    /**
     * Cached navigator, refreshed from the current legacy UI on every getNavigator call.
     */
    private MprNavigator navigator;

    public AbstractMprNavigatorRoute() {
        initNavigator();
    }

    public AbstractMprNavigatorRoute(ComponentContainer containerViewDisplay) {
        initNavigator(containerViewDisplay);
    }

    private void initNavigator() {
        // With an existing navigator, configureNavigator is skipped, so views are registered only
        // when the navigator is first created.
        if (hasNavigator()) {
            getNavigator();
        } else {
            getNavigator();
            configureNavigator(this.navigator);
        }
        addViewDisplay();
    }

    private void initNavigator(ComponentContainer containerViewDisplay) {
        if (hasNavigator()) {
            getNavigator();
        } else {
            getNavigator(containerViewDisplay);
            configureNavigator(this.navigator);
        }
        addViewDisplay();
    }

    protected abstract AbstractLegacyWrapper getWrapper(com.vaadin.ui.Component component);

    private void addViewDisplay() {
        // Needs navigator to be set, which both init paths do before this call.
        AbstractLegacyWrapper wrapper = getWrapper(navigator.getViewDisplay());
        wrapper.setSizeFull();
        add(wrapper);
    }

    private boolean hasNavigator() {
        // Casts the current legacy UI, so the route can only be built while that UI is an
        // AbstractMprUI.
        return ((AbstractMprUI) UI.getCurrent()).hasNavigator();
    }

    public void navigateTo(String view) {
        getNavigator().navigateTo(view);
    }

    /**
     * Method to be override to add views and error views.
     *
     */
    public abstract void configureNavigator(Navigator navigator);

    /**
     * Return the previously created Navigator, or create a new Navigator.
     *
     * @return Navigator
     */
    public Navigator getNavigator() {
        // Return previously created Navigator to allow customizations.
        navigator = (MprNavigator) UI.getCurrent().getNavigator();
        // A new MprNavigator is created only when the legacy UI has none; otherwise the existing
        // one is returned as is.
        if (null == navigator) {
            navigator = new MprNavigator(UI.getCurrent(), getClass());
        }
        return navigator;
    }

    protected Navigator getNavigator(ComponentContainer containerViewDisplay) {
        // Return previously created Navigator to allow customizations.
        navigator = (MprNavigator) UI.getCurrent().getNavigator();
        if (null == navigator) {
            navigator = new MprNavigator(UI.getCurrent(), getClass(),
                    containerViewDisplay);
        }
        return navigator;
    }

}
