/*
 * Tests for the legacy MprUI and its MprUIContent. The first test checks how the content keeps
 * settings for each child. The second builds a mocked Flow session and UI and a mocked legacy
 * MprSession, then runs the legacy UI's protected init through a small subclass. It then checks
 * that detaching the Flow UI closes both UIs. The last test checks that the legacy UI accepts only
 * MPR content and an MPR push connection.
 */
package com.vaadin.mpr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.mpr.core.MprPushConnection;
import com.vaadin.mpr.core.MprSession;
import com.vaadin.mpr.core.client.ComponentSettings;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinService;
import com.vaadin.server.WrappedSession;
import com.vaadin.server.communication.PushConnection;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MprUITest {

    @AfterEach
    void clear() {
        // Clears thread-local current instances, such as the Flow session set in the close test,
        // so that later tests do not see them.
        com.vaadin.flow.internal.CurrentInstance.clearAll();
    }

    @Test
    void settingsAreKeptPerChildUntilItIsRemoved() {
        MprUIContent content = new MprUIContent();
        Label label = new Label();
        Button button = new Button();
        // Each child is registered with an app id and a node id, and the settings map is keyed by
        // the component itself.
        content.addComponent(label, "app", 3);
        content.addComponent(button, "app", 7);

        ComponentSettings settings = content.getComponentSettings().get(button);
        assertEquals("app", settings.getAppId());
        assertEquals(7, settings.getNodeId());
        assertSame(content, button.getParent());
        assertEquals(2, content.getComponentCount());

        // Removing a child also removes its settings entry and leaves the other child in place.
        content.removeComponent(label);
        assertEquals(1, content.getComponentCount());
        assertSame(button, content.iterator().next());
        assertFalse(content.getComponentSettings().containsKey(label));
        // Replacing a child is unsupported, even with a component that was a child before.
        assertThrows(UnsupportedOperationException.class,
                () -> content.replaceComponent(button, label));
    }

    // Runs the protected init as the legacy init handler does.
    private static class InitUI extends MprUI {
        void start(VaadinRequest request) {
            init(request);
        }
    }

    @Test
    void legacyUiClosesWithItsFlowUiAndClosesIt() {
        com.vaadin.flow.server.VaadinSession flowSession = mock(
                com.vaadin.flow.server.VaadinSession.class);
        com.vaadin.flow.server.VaadinService flowService = mock(
                com.vaadin.flow.server.VaadinService.class);
        when(flowSession.getService()).thenReturn(flowService);
        // Push is made available and set to automatic on the Flow side before init runs, and the
        // assertion after init expects an MprPushConnection.
        when(flowService.ensurePushAvailable()).thenReturn(true);
        // Fails the test with what a detach listener throws.
        when(flowSession.getErrorHandler()).thenReturn(error -> {
            throw new AssertionError(error.getThrowable());
        });
        com.vaadin.flow.server.VaadinSession.setCurrent(flowSession);
        com.vaadin.flow.component.UI flowUI = new com.vaadin.flow.component.UI();
        flowUI.getInternals().setSession(flowSession);
        flowUI.getPushConfiguration().setPushMode(
                com.vaadin.flow.shared.communication.PushMode.AUTOMATIC);

        MprUIContent content = new MprUIContent();
        // The content carries its Flow UI as data. The HTTP session maps the content id to this
        // content, and the request's v-mui parameter holds that id, so init can locate the
        // content.
        content.setData(flowUI);
        WrappedSession httpSession = mock(WrappedSession.class);
        when(httpSession.getAttribute(content.getMprUiContentId())).thenReturn(content);
        MprSession session = mock(MprSession.class);
        // The mocked legacy session reports the lock as held and hands out connector ids "1", "2",
        // "3" and so on, one per call.
        when(session.hasLock()).thenReturn(true);
        when(session.getService()).thenReturn(mock(VaadinService.class));
        when(session.getSession()).thenReturn(httpSession);
        when(session.getLocale()).thenReturn(Locale.ENGLISH);
        AtomicInteger ids = new AtomicInteger();
        when(session.createConnectorId(any()))
                .thenAnswer(invocation -> String.valueOf(ids.incrementAndGet()));
        VaadinRequest request = mock(VaadinRequest.class);
        when(request.getParameter("v-mui")).thenReturn(content.getMprUiContentId());

        InitUI ui = new InitUI();
        // The session is set before init so that the mocked session calls are in place when init
        // runs.
        ui.setSession(session);
        ui.start(request);
        assertSame(content, ui.getContent());
        assertTrue(ui.getPushConnection() instanceof MprPushConnection);

        // A closing Flow UI has its push disabled, then detaches.
        flowUI.getPushConfiguration().setPushMode(
                com.vaadin.flow.shared.communication.PushMode.DISABLED);
        // Detach is fired by hand, and the assertions require it to mark the Flow UI as closing
        // and the legacy UI as well.
        ComponentUtil.fireEvent(flowUI, new DetachEvent(flowUI));
        assertTrue(flowUI.isClosing());
        assertTrue(ui.isClosing());
    }

    @Test
    void legacyUiTakesOnlyItsOwnContentAndPushConnection() {
        MprUI ui = new MprUI();
        // A plain component is rejected as content, and only an MprUIContent is taken.
        assertThrows(UnsupportedOperationException.class,
                () -> ui.setContent(new Label()));
        MprUIContent content = new MprUIContent();
        ui.setContent(content);
        assertSame(content, ui.getContent());
        // A generic PushConnection mock raises IllegalArgumentException, so only an
        // MprPushConnection is taken.
        assertThrows(IllegalArgumentException.class,
                () -> ui.setPushConnection(mock(PushConnection.class)));
    }
}
