/*
 * Supplies the UI class for the legacy servlet: whatever the selection event holds, each new UI
 * instance is created as MprUI.
 */
package com.vaadin.mpr;

import com.vaadin.mpr.core.AbstractMprUIProvider;
import com.vaadin.server.UIClassSelectionEvent;
import com.vaadin.ui.UI;

public class MprUIProvider extends AbstractMprUIProvider {
    @Override
    public Class<? extends UI> getUIClass(UIClassSelectionEvent event) {
        // Every request gets MprUI.
        return MprUI.class;
    }
}
