package com.example.app;

import com.vaadin.flow.component.page.AppShellConfigurator;

/**
 * The application shell, where the legacy UI, theme and widgetset are chosen.
 */
public class AppShell implements AppShellConfigurator {
}
