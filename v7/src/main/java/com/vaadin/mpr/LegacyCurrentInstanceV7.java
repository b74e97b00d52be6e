/*
 * Adapts the Vaadin 7 CurrentInstance registry to the LegacyCurrentInstance contract, so callers
 * can snapshot, clear and later restore the legacy current instances.
 */
package com.vaadin.mpr;

import com.vaadin.mpr.core.LegacyCurrentInstance;
import com.vaadin.util.CurrentInstance;

import java.util.Map;

public class LegacyCurrentInstanceV7 implements LegacyCurrentInstance {
    @SuppressWarnings("rawtypes")
    @Override
    public Map<Class<?>, CurrentInstance> getCurrentInstances() {
        return CurrentInstance.getInstances(false);
    }

    @Override
    public void clearAll() {
        CurrentInstance.clearAll();
    }

    @Override
    public void restoreInstances(
            @SuppressWarnings("rawtypes") Map<Class<?>, CurrentInstance> previousInstances) {
        // Expects a map taken earlier from getCurrentInstances.
        CurrentInstance.restoreInstances(previousInstances);
    }
}
