package com.vaadin.mpr;

import com.vaadin.annotations.VaadinServletConfiguration;
import com.vaadin.mpr.core.AbstractMprServlet;
import com.vaadin.mpr.core.LegacyCurrentInstance;

import jakarta.servlet.annotation.WebInitParam;
import jakarta.servlet.annotation.WebServlet;

@WebServlet(urlPatterns = "/framework/*", initParams = {
        @WebInitParam(name = "UIProvider", value = "com.vaadin.mpr.MprUIProvider") }, loadOnStartup = 0)
@VaadinServletConfiguration(ui = MprUI.class, productionMode = false)
public class MprServlet extends AbstractMprServlet {
    @Override
    protected LegacyCurrentInstance getLegacyCurrentInstance() {
        // Each call builds a new handler rather than reusing one.
        return new LegacyCurrentInstanceV8();
    }
}
