/*
 * A mixin that lets a Flow component hold legacy components. Each added legacy component is
 * wrapped in a LegacyWrapper, loaded by reflection, and the wrapper's element is appended as a
 * child. Removal scans the child elements for wrappers and detaches those whose wrapped component
 * matches, leaving other children in place.
 */
package com.vaadin.mpr.core;

import com.vaadin.flow.component.HasElement;
import com.vaadin.flow.dom.Element;
import com.vaadin.ui.Component;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.LoggerFactory;

public interface HasLegacyComponents extends HasElement {

    default void add(Component... components) {
        assert components != null;
        Element element = getElement();
        for (Component component : components) {
            assert component != null;
            element.appendChild(
                    getLegacyWrapper(component).getElement());
        }
    }

    /**
     * Loads the wrapper class by name on every call and invokes its public constructor that takes
     * a legacy Component. Any reflection failure is logged and null is returned.
     */
    default AbstractLegacyWrapper getLegacyWrapper(Component component) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends AbstractLegacyWrapper> wrapperClass = (Class<? extends AbstractLegacyWrapper>) Class
                    .forName("com.vaadin.mpr.LegacyWrapper");
            Constructor<? extends AbstractLegacyWrapper> constructor = wrapperClass
                    .getConstructor(Component.class);
            return constructor.newInstance(component);
        } catch (ClassNotFoundException | IllegalAccessException
                | NoSuchMethodException | InvocationTargetException
                | InstantiationException e) {
            LoggerFactory.getLogger(HasLegacyComponents.class)
                    .error("Couldn't create an LegacyWrapper instance.", e);
            return null;
        }
    }

    default void remove(Component... components) {
        // Matching uses List.contains and therefore equals; components that are not wrapped here
        // are ignored.
        List<Component> list = Arrays.asList(components);
        Element element = getElement();
        // Elements with no component become empty streams and drop out. The matches are collected
        // before any removal, so the children are not changed while they are being streamed.
        List<AbstractLegacyWrapper> wrapperChildrenToRemove =
                element.getChildren()
                        .flatMap(
                                it -> it.getComponent().map(Stream::of).orElseGet(Stream::empty))
                        .filter(AbstractLegacyWrapper.class::isInstance)
                        .map(AbstractLegacyWrapper.class::cast)
                        .filter(
                                it -> list.contains(it.getLegacyComponent()))
                        .collect(Collectors.toList());
        wrapperChildrenToRemove.forEach(
                component -> component.getElement().removeFromParent());
    }

    /**
     * Only wrapper children are removed; other Flow children stay.
     */
    default void removeAllLegacyComponents() {
        Element element = getElement();
        List<AbstractLegacyWrapper> wrappers = element.getChildren()
                .flatMap(it -> it.getComponent().map(Stream::of).orElseGet(Stream::empty))
                .filter(AbstractLegacyWrapper.class::isInstance)
                .map(AbstractLegacyWrapper.class::cast)
                .collect(Collectors.toList());

        wrappers.forEach(
                component -> component.getElement().removeFromParent());
    }

}
