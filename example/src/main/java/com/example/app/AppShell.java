package com.example.app;

import com.vaadin.flow.component.page.AppShellConfigurator;
import com.vaadin.mpr.core.LegacyUI;
import com.vaadin.mpr.core.MprTheme;

/**
 * The application shell, where the legacy UI, theme and widgetset are chosen.
 */
@LegacyUI(ExampleUI.class)
@MprTheme("valo")
public class AppShell implements AppShellConfigurator {
}
