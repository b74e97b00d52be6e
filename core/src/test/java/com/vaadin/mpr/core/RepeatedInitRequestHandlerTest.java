/*
 * Checks when an init request for an existing legacy UI is answered by RepeatedInitRequestHandler.
 * The UIDL callback echoes the UI id inside a JSON string with a non-ASCII key, so the written
 * body and its content length can be checked. A UI is answered only when it belongs to the
 * request's session, is the session's UI under its own id and is not closing; otherwise handle
 * returns false and leaves the response untouched.
 */
package com.vaadin.mpr.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.vaadin.server.LegacyCommunicationManager;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WebBrowser;
import com.vaadin.ui.UI;
import com.vaadin.util.CurrentInstance;

import elemental.json.Json;
import elemental.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RepeatedInitRequestHandlerTest {

    private final VaadinSession session = mock(VaadinSession.class);
    private final VaadinRequest request = mock(VaadinRequest.class);
    private final VaadinResponse response = mock(VaadinResponse.class);
    private final AbstractMprUIContent content = mock(AbstractMprUIContent.class);
    private final UI ui = mock(UI.class);

    @AfterEach
    void clear() {
        // A successful handle leaves the UI set as current; clearing it keeps that instance from
        // leaking into later tests on the same thread.
        CurrentInstance.clearAll();
    }

    private boolean handle() throws Exception {
        // "é" takes two bytes in UTF-8, so a content length counted in characters would fall short
        // of the bytes written.
        return RepeatedInitRequestHandler.handle(session, request, response,
                content, (req, legacyUI) -> "{\"é\":" + legacyUI.getUIId() + "}");
    }

    @Test
    void liveUiOfTheSessionGetsItsIdAndAFreshUidl() throws Exception {
        when(content.getUI()).thenReturn(ui);
        when(ui.getSession()).thenReturn(session);
        when(ui.getUIId()).thenReturn(4);
        when(session.getUIById(4)).thenReturn(ui);
        when(session.getBrowser()).thenReturn(mock(WebBrowser.class));
        LegacyCommunicationManager manager = mock(LegacyCommunicationManager.class);
        when(session.getCommunicationManager()).thenReturn(manager);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        when(response.getOutputStream()).thenReturn(out);

        assertTrue(handle());

        // The body is a JSON object holding the UI id under "v-uiId" and the callback's UIDL, as a
        // string, under "uidl".
        JsonObject json = Json.parse(out.toString(StandardCharsets.UTF_8));
        assertEquals(4, (int) json.getNumber("v-uiId"));
        assertEquals("{\"é\":4}", json.getString("uidl"));
        // The declared length equals the number of bytes actually written to the stream.
        verify(response).setContentLength(out.size());
        verify(manager, org.mockito.Mockito.times(2)).repaintAll(ui);
        assertEquals(ui, UI.getCurrent());
    }

    @Test
    void otherUisAreLeftToTheUsualInitHandling() throws Exception {
        // With no UI in the content, handle declines at once.
        assertFalse(handle());

        when(content.getUI()).thenReturn(ui);
        when(ui.getUIId()).thenReturn(4);
        // A UI from another session is declined.
        when(ui.getSession()).thenReturn(mock(VaadinSession.class));
        assertFalse(handle());

        when(ui.getSession()).thenReturn(session);
        // A session whose id 4 maps to a different UI is declined.
        when(session.getUIById(4)).thenReturn(mock(UI.class));
        assertFalse(handle());

        when(session.getUIById(4)).thenReturn(ui);
        // A closing UI is declined even though its session and id both match.
        when(ui.isClosing()).thenReturn(true);
        assertFalse(handle());

        // Declined requests write nothing, leaving the response to the usual init handling.
        verifyNoInteractions(response);
    }
}
