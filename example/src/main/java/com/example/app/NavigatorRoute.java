/*
 * Serves a legacy navigator at the Flow route "nav", registering two views that lead to each other
 * by view name. The empty name is the view shown when the route is entered with no view state.
 */
package com.example.app;

import com.vaadin.flow.router.Route;
import com.vaadin.mpr.MprNavigatorRoute;
import com.vaadin.navigator.Navigator;
import com.vaadin.navigator.View;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

/**
 * A legacy navigator with two views, as the Flow route <code>nav</code>.
 */
@Route("nav")
public class NavigatorRoute extends MprNavigatorRoute {

    @Override
    public void configureNavigator(Navigator navigator) {
        navigator.addView("", new NavigatorView("First view", "second"));
        navigator.addView("second", new NavigatorView("Second view", ""));
    }

    private static class NavigatorView extends VerticalLayout implements View {

        /**
         * The button navigates the current UI's navigator to the view named next, where "" leads
         * back to the first view.
         */
        NavigatorView(String title, String next) {
            Label label = new Label(title);
            label.setId("view-title");
            addComponents(label, new Button("Next view",
                    event -> UI.getCurrent().getNavigator().navigateTo(next)));
        }
    }
}
