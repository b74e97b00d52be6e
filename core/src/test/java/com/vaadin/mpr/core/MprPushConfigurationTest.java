/*
 * Checks that the legacy push configuration and the Flow UI's configuration hold one shared set of
 * settings. Values written through the legacy object are read back from Flow, then values written
 * on Flow are read back through the legacy object.
 */
package com.vaadin.mpr.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.shared.communication.PushMode;
import com.vaadin.shared.ui.ui.Transport;

import org.junit.jupiter.api.Test;

class MprPushConfigurationTest {

    @Test
    void legacySettingsAreTheFlowUisSettings() {
        UI flowUI = new UI();
        // The mocked session and service give the Flow UI a service whose ensurePushAvailable
        // answers true, so its configuration accepts an enabled mode such as AUTOMATIC.
        VaadinSession session = mock(VaadinSession.class);
        VaadinService service = mock(VaadinService.class);
        when(session.getService()).thenReturn(service);
        when(service.ensurePushAvailable()).thenReturn(true);
        flowUI.getInternals().setSession(session);
        com.vaadin.flow.component.PushConfiguration flow = flowUI
                .getPushConfiguration();

        MprPushConfiguration legacy = new MprPushConfiguration();
        legacy.setPushConfiguration(flow);

        legacy.setPushMode(PushMode.AUTOMATIC);
        legacy.setTransport(Transport.WEBSOCKET_XHR);
        legacy.setFallbackTransport(Transport.LONG_POLLING);
        legacy.setParameter("key", "value");
        assertEquals(com.vaadin.flow.shared.communication.PushMode.AUTOMATIC,
                flow.getPushMode());
        assertEquals(com.vaadin.flow.shared.ui.Transport.WEBSOCKET_XHR,
                flow.getTransport());
        assertEquals(com.vaadin.flow.shared.ui.Transport.LONG_POLLING,
                flow.getFallbackTransport());
        assertEquals("value", flow.getParameter("key"));

        // Writing on the Flow side afterwards shows that the legacy getters keep no copy of their
        // own.
        flow.setPushMode(com.vaadin.flow.shared.communication.PushMode.MANUAL);
        flow.setTransport(com.vaadin.flow.shared.ui.Transport.WEBSOCKET);
        assertEquals(PushMode.MANUAL, legacy.getPushMode());
        assertEquals(Transport.WEBSOCKET, legacy.getTransport());
    }
}
