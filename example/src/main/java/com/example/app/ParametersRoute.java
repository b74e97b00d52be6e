package com.example.app;

import com.vaadin.flow.router.Route;
import com.vaadin.flow.router.RouterLink;
import com.vaadin.mpr.MprRouteAdapter;

/**
 * The legacy {@link ParametersView} as the Flow route <code>view</code>.
 */
@Route("view")
public class ParametersRoute extends MprRouteAdapter<ParametersView> {

    public ParametersRoute() {
        add(new RouterLink("Home", MainView.class),
                new RouterLink("Other parameters", ParametersRoute.class, "c"));
    }
}
