package com.vaadin.mpr.core;

import com.vaadin.server.LegacyCommunicationManager;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.UI;

import elemental.json.Json;
import elemental.json.JsonException;
import elemental.json.JsonObject;
import elemental.json.impl.JsonUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for treating repeated init requests for already initialized legacy UIs.
 * <p>
 * When a UI that still belongs to the current session is asked for its initial
 * UIDL again, this utility answers with a JSON payload containing the existing
 * {@code v-uiId} and a fresh UIDL.
 * </p>
 */
class RepeatedInitRequestHandler {

    @FunctionalInterface
    interface InitialUidlWriter {
        String getInitialUidl(VaadinRequest request, UI ui) throws IOException;
    }

    private RepeatedInitRequestHandler() {
    }

    /**
     * Returns false without writing anything when the UI is not a live member of this session,
     * leaving the request to other handling. Returns true only after the JSON response has been
     * written and flushed.
     */
    static boolean handle(VaadinSession session, VaadinRequest request, VaadinResponse response,
            AbstractMprUIContent content, InitialUidlWriter uidlWriter) throws IOException {
        UI ui = content.getUI();
        // A UI from another session, one being closed, or one whose id the session now maps to a
        // different instance is not answered here.
        if (ui == null || ui.getSession() != session || ui.isClosing()
                || session.getUIById(ui.getUIId()) != ui) {
            return false;
        }

        getLogger().debug("Responding to a repeated init request for the already initialized legacy UI {}", ui.getUIId());

        session.getBrowser().updateRequestDetails(request);

        // Mark the UI as current while the response is produced
        UI.setCurrent(ui);

        LegacyCommunicationManager communicationManager = session.getCommunicationManager();
        // Repainting everything first makes the fresh UIDL carry the full UI state, not just
        // pending changes.
        communicationManager.repaintAll(ui);

        String payload;
        try {
            JsonObject json = Json.createObject();
            json.put("v-uiId", ui.getUIId());
            json.put("uidl", uidlWriter.getInitialUidl(request, ui));
            payload = JsonUtil.stringify(json);
        } catch (JsonException e) {
            throw new IOException("Error producing initial UIDL", e);
        }

        // Repaint again after the initial UIDL has been written
        communicationManager.repaintAll(ui);

        response.setContentType("application/json; charset=UTF-8");
        response.setNoCacheHeaders();
        // The content length counts UTF-8 bytes, not chars: "é" is one char but two bytes.
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        response.setContentLength(bytes.length);
        OutputStream outputStream = response.getOutputStream();
        outputStream.write(bytes);
        outputStream.flush();

        return true;
    }

    private static Logger getLogger() {
        return LoggerFactory.getLogger(RepeatedInitRequestHandler.class);
    }
}
