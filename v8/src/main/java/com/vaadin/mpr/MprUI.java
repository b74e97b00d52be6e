/*
 * Legacy UI that sends poll listeners through one shared dispatcher registered on the Flow UI. It
 * also builds a navigator lazily from the first registered route whose target extends
 * MprNavigatorRoute.
 */
package com.vaadin.mpr;

import com.vaadin.event.UIEvents;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.di.Instantiator;
import com.vaadin.flow.router.RouteData;
import com.vaadin.mpr.core.AbstractMprNavigatorRoute;
import com.vaadin.mpr.core.AbstractMprUI;
import com.vaadin.mpr.core.MprNavigator;
import com.vaadin.navigator.Navigator;
import com.vaadin.shared.Registration;

import java.util.Optional;

public class MprUI extends AbstractMprUI {

    @SuppressWarnings("serial")
    @Override
    public Registration addPollListener(UIEvents.PollListener listener) {
        // The dispatcher is created and attached to the Flow UI only once, and later listeners
        // join it. With no Flow UI present, it still collects listeners but is never registered.
        if (mprPollListener == null) {
            mprPollListener = new AbstractMprUI.MprPollListener();

            getFlowUI().ifPresent(ui -> ui.addPollListener(mprPollListener));
        }
        mprPollListener.addListener(listener);

        // Removing a listener only takes it out of the dispatcher, which stays registered on the
        // Flow UI.
        return () -> mprPollListener.removeListener(listener);
    }

    @Override
    public Navigator getNavigator() {
        Navigator navigator = super.getNavigator();

        // The first call with no navigator only sets hasInitialized, so the search runs on a later
        // call. It runs at most once, because searchedForNavigator stays true even when no route
        // matched.
        if (navigator == null && !searchedForNavigator && hasInitialized) {
            UI ui = UI.getCurrent();
            // Needs a current Flow UI and picks the first matching route in registry order.
            Optional<RouteData> navigatorRouteData = ui.getInternals().getRouter().getRegistry().getRegisteredRoutes().stream().filter(routeData -> MprNavigatorRoute.class.isAssignableFrom(routeData.getNavigationTarget())).findFirst();
            if (navigatorRouteData.isPresent()) {
                Class<? extends Component> navigationTarget = navigatorRouteData.get().getNavigationTarget();
                navigator = new MprNavigator(com.vaadin.ui.UI.getCurrent(), navigationTarget);
                AbstractMprNavigatorRoute instance = (AbstractMprNavigatorRoute) Instantiator.get(ui).getOrCreate(navigationTarget);
                instance.configureNavigator(navigator);
            }

            searchedForNavigator = true;
        } else if (!hasInitialized) {
            hasInitialized = true;
        }
        return navigator;
    }
}
