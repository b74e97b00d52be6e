/*
 * Adapts Vaadin 8's CurrentInstance registry to the LegacyCurrentInstance interface, passing each
 * call unchanged to the matching static CurrentInstance method.
 */
package com.vaadin.mpr;

import com.vaadin.mpr.core.LegacyCurrentInstance;
import com.vaadin.util.CurrentInstance;

import java.util.Map;

public class LegacyCurrentInstanceV8 implements LegacyCurrentInstance{
    @Override
    public Map<Class<?>, CurrentInstance> getCurrentInstances() {
        return CurrentInstance.getInstances();
    }

    @Override
    public void clearAll() {
        CurrentInstance.clearAll();
    }

    @Override
    public void restoreInstances(Map<Class<?>, CurrentInstance> previousInstances) {
        CurrentInstance.restoreInstances(previousInstances);
    }
}
