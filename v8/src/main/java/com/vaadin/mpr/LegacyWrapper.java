package com.vaadin.mpr;

import com.vaadin.flow.component.UI;
import com.vaadin.mpr.core.AbstractLegacyEmbed;
import com.vaadin.mpr.core.AbstractLegacyWrapper;
import com.vaadin.mpr.core.AbstractMprUIContent;
import com.vaadin.ui.Component;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class LegacyWrapper extends AbstractLegacyWrapper {
    public LegacyWrapper(Component legacyComponent) {
        super(legacyComponent);
    }

    @Override
    protected AbstractLegacyEmbed getLegacyEmbed(UI ui) {
        return new LegacyEmbed(ui);
    }

    @Override
    protected AbstractMprUIContent createMprUIContent() {
        return new MprUIContent();
    }


    /**
     * Gets or creates a wrapper for the given legacy component.
     *
     * @param legacyComponent the legacy component to wrap, must not be
     *                        <code>null</code>.
     * @return a wrapper for the given component
     */
    public static LegacyWrapper getWrapper(Component legacyComponent) {
        // Fails fast with NullPointerException instead of using null as a map key.
        Objects.requireNonNull(legacyComponent);
        // Lookups on the shared legacyMap hold its lock.
        synchronized (legacyMap) {
            if (legacyMap.containsKey(legacyComponent)) {
                WeakReference<AbstractLegacyWrapper> ref = legacyMap.get(legacyComponent);
                // The weak referent may already be collected; then a new wrapper is made below.
                if (ref.get() != null) {
                    return (LegacyWrapper) ref.get();
                }
            }
        }

        // Reached when there is no entry or its referent was collected.
        return new LegacyWrapper(legacyComponent);
    }
}
