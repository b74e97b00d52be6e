/*
 * Checks that a route adapter enters its legacy view exactly once per navigation, with a view name
 * and parameters taken from the route location. Each enter call builds a fresh adapter with a view
 * that records what it is entered with, feeds a mocked BeforeEvent through setParameter, then
 * fires afterNavigation twice.
 */
package com.vaadin.mpr.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.vaadin.flow.router.BeforeEvent;
import com.vaadin.flow.router.Location;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener.ViewChangeEvent;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AbstractMprRouteAdapterTest {

    // Its view type is left open, so the view is set by hand.
    private static class Adapter<T extends View> extends AbstractMprRouteAdapter<T> {
        @Override
        protected Component getViewComponent(View view) {
            return null;
        }

        @Override
        protected AbstractLegacyWrapper getLegacyWrapper(Component view) {
            return null;
        }
    }

    /**
     * Shared across calls: each enter call removes one entry, so an extra entry left by a second
     * entry into the view fails the final size check.
     */
    private final List<String> entered = new ArrayList<>();

    private String enter(String path, String parameters) {
        Adapter<View> adapter = new Adapter<>();
        adapter.setViewComponent(new View() {
            @Override
            public void enter(ViewChangeEvent event) {
                entered.add(event.getViewName() + "|" + event.getParameters());
            }
        });
        BeforeEvent beforeEvent = mock(BeforeEvent.class);
        when(beforeEvent.getLocation()).thenReturn(new Location(path));
        adapter.setParameter(beforeEvent, parameters);
        // The repeated afterNavigation must not enter the view again.
        adapter.afterNavigation(null);
        adapter.afterNavigation(null);
        return entered.remove(0);
    }

    @Test
    void viewIsEnteredOnceWithTheRouteAndItsParameters() {
        // The expected names show the view name as the path less its trailing parameters and
        // slash: "orders/12/edit" with "12/edit" gives "orders", while "a" with parameters "a"
        // leaves an empty name.
        assertEquals("orders|12/edit", enter("orders/12/edit", "12/edit"));
        assertEquals("view|view", enter("view/view", "view"));
        assertEquals("orders|", enter("orders", ""));
        assertEquals("|a", enter("a", "a"));
        assertEquals(0, entered.size());
    }
}
