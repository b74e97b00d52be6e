package com.example.app;

import com.vaadin.flow.component.page.AppShellConfigurator;
import com.vaadin.flow.component.page.Push;
import com.vaadin.mpr.core.LegacyUI;
import com.vaadin.mpr.core.MprTheme;

/**
 * The application shell, where the legacy UI, theme and widgetset are chosen. Flow push
 * also carries legacy changes made outside a request.
 */
@LegacyUI(ExampleUI.class)
@MprTheme("valo")
@Push
public class AppShell implements AppShellConfigurator {
}
