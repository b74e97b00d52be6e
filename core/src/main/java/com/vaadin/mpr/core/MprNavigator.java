package com.vaadin.mpr.core;

import com.vaadin.navigator.NavigationStateManager;
import com.vaadin.navigator.Navigator;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.UI;

/**
 * A legacy navigator that lives in the Flow route <code>routeClass</code>:
 * its views are shown in the view display that the route wraps, and
 * navigating from elsewhere brings the Flow UI to that route.
 */
@SuppressWarnings("serial")
public class MprNavigator extends Navigator {

    private final ComponentContainer viewDisplay;

    public MprNavigator(UI ui,
            Class<? extends com.vaadin.flow.component.Component> routeClass) {
        this(ui, routeClass, new CssLayout());
        viewDisplay.setSizeFull();
    }

    public MprNavigator(UI ui,
            Class<? extends com.vaadin.flow.component.Component> routeClass,
            ComponentContainer viewDisplay) {
        super(ui, new RouteStateManager(routeClass),
                new ComponentContainerViewDisplay(viewDisplay));
        this.viewDisplay = viewDisplay;
    }

    /**
     * The legacy component that shows the views.
     */
    public Component getViewDisplay() {
        return viewDisplay;
    }

    /**
     * Keeps the navigation state on the server, as the Flow router owns the
     * URL.
     */
    private static class RouteStateManager implements NavigationStateManager {

        private final Class<? extends com.vaadin.flow.component.Component> routeClass;

        private String state = "";

        private RouteStateManager(
                Class<? extends com.vaadin.flow.component.Component> routeClass) {
            this.routeClass = routeClass;
        }

        @Override
        public String getState() {
            return state;
        }

        @Override
        public void setState(String state) {
            this.state = state;
            com.vaadin.flow.component.UI flowUI = com.vaadin.flow.component.UI
                    .getCurrent();
            if (flowUI != null && flowUI.getInternals()
                    .getActiveRouterTargetsChain().stream()
                    .noneMatch(routeClass::isInstance)) {
                flowUI.navigate(routeClass);
            }
        }

        @Override
        public void setNavigator(Navigator navigator) {
        }
    }
}
