package com.vaadin.mpr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;

import com.vaadin.mpr.core.client.ComponentSettings;
import com.vaadin.server.communication.PushConnection;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;

import org.junit.jupiter.api.Test;

class MprUITest {

    @Test
    void settingsAreKeptPerChildUntilItIsRemoved() {
        MprUIContent content = new MprUIContent();
        Label label = new Label();
        Button button = new Button();
        content.addComponent(label, "app", 3);
        content.addComponent(button, "app", 7);

        ComponentSettings settings = content.getComponentSettings().get(button);
        assertEquals("app", settings.getAppId());
        assertEquals(7, settings.getNodeId());
        assertSame(content, button.getParent());
        assertEquals(2, content.getComponentCount());

        content.removeComponent(label);
        assertEquals(1, content.getComponentCount());
        assertSame(button, content.iterator().next());
        assertFalse(content.getComponentSettings().containsKey(label));
        assertThrows(UnsupportedOperationException.class,
                () -> content.replaceComponent(button, label));
    }

    @Test
    void legacyUiTakesOnlyItsOwnContentAndPushConnection() {
        MprUI ui = new MprUI();
        assertThrows(UnsupportedOperationException.class,
                () -> ui.setContent(new Label()));
        MprUIContent content = new MprUIContent();
        ui.setContent(content);
        assertSame(content, ui.getContent());
        assertThrows(IllegalArgumentException.class,
                () -> ui.setPushConnection(mock(PushConnection.class)));
    }
}
