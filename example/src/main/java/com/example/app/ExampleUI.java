package com.example.app;

import com.vaadin.mpr.MprUI;
import com.vaadin.server.VaadinRequest;

/**
 * The legacy UI of the example, chosen with {@link com.vaadin.mpr.core.LegacyUI} on
 * {@link AppShell}.
 */
public class ExampleUI extends MprUI {

    @Override
    protected void init(VaadinRequest request) {
        super.init(request);
        getPage().setTitle("ExampleUI");
    }
}
