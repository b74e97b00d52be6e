/*
 * Saves, clears and restores legacy CurrentInstance values around a legacy session lookup.
 */
package com.vaadin.mpr.core;

import com.vaadin.util.CurrentInstance;

import java.util.Map;

public interface LegacyCurrentInstance {

    Map<Class<?>, CurrentInstance> getCurrentInstances();

    void clearAll();

    void restoreInstances(Map<Class<?>, CurrentInstance> previousInstances);

}
