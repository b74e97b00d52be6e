package com.vaadin.mpr.core;

import com.vaadin.server.VaadinService;
import com.vaadin.server.VaadinSession;

/**
 * The legacy session that holds the legacy UIs of a Flow application.
 */
@SuppressWarnings("serial")
public class MprSession extends VaadinSession {

    public MprSession(VaadinService service) {
        super(service);
    }

}
