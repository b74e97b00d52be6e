/*
 * Routes poll listeners through one MprPollListener attached to the Flow UI, and builds a
 * Navigator lazily from the first registered Flow route whose target is an MprNavigatorRoute. The
 * first getNavigator call only marks the UI initialized, and at most one later call searches the
 * routes.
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

import java.util.Optional;

public class MprUI extends AbstractMprUI {
    @Override
    public void addPollListener(UIEvents.PollListener listener) {
        // The shared poll listener is created once and registered on the Flow UI only if one is
        // present; later calls only add to it.
        if (mprPollListener == null) {
            mprPollListener = new MprPollListener(this);
            getFlowUI().ifPresent(
                ui -> ui.addPollListener(mprPollListener));
        }
        mprPollListener.addListener(listener);
    }

    @Override
    public void removePollListener(UIEvents.PollListener listener) {
        if (mprPollListener != null) {
            mprPollListener.removeListener(listener);
        }
    }

    @Override
    public Navigator getNavigator() {
        Navigator navigator = super.getNavigator();
        // A search that finds no matching route still sets searchedForNavigator, so it never runs
        // again.
        if (navigator == null && !searchedForNavigator && hasInitialized) {
            UI ui = UI.getCurrent();
            Optional<RouteData> navigatorRouteData = ui.getInternals()
                    .getRouter().getRegistry().getRegisteredRoutes().stream()
                    .filter(routeData -> {
                        return MprNavigatorRoute.class
                                .isAssignableFrom(routeData.getNavigationTarget());
                    }).findFirst();
            if (navigatorRouteData.isPresent()) {
                Class<? extends Component> navigationTarget = navigatorRouteData
                        .get().getNavigationTarget();
                navigator = new MprNavigator((com.vaadin.ui.UI) com.vaadin.ui.UI.getCurrent(), (Class) navigationTarget);
                ((AbstractMprNavigatorRoute) Instantiator.get(ui)
                        .getOrCreate(navigationTarget)).configureNavigator(
                                navigator);
            }
            searchedForNavigator = true;
        } else if (!hasInitialized) {
            hasInitialized = true;
        }
        return navigator;
    }

}
