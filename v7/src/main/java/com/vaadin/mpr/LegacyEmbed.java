/*
 * Embeds legacy Vaadin 7 content in a Flow UI and keeps a dirty-connector listener on the legacy
 * UI's connector tracker while that content is attached: the legacy attach listener registers it,
 * and the Flow detach listener removes it and clears the field.
 */
package com.vaadin.mpr;

import com.vaadin.event.MarkedAsDirtyListener;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.mpr.core.AbstractLegacyEmbed;
import com.vaadin.server.ClientConnector;

import java.io.Serializable;

public class LegacyEmbed extends AbstractLegacyEmbed {
  public LegacyEmbed(UI flowUi) {
    super(flowUi);

    mprUIContent.addAttachListener(
        (ClientConnector.AttachListener & Serializable) this::handleAttach);
    // The intersection casts make both listeners serializable, as session serialization requires.
    this.addDetachListener((ComponentEventListener<DetachEvent> & Serializable) event -> handleDetach(event));
  }

  private MarkedAsDirtyListener dirtyListener;

  private void handleAttach(ClientConnector.AttachEvent event) {
    // Track dirty connectors of the legacy UI while the content is attached.
    com.vaadin.ui.UI legacyUI = event.getConnector().getUI();
    dirtyListener = getDirtyListener();
    legacyUI.getConnectorTracker().addMarkedAsDirtyListener(dirtyListener);
  }

  private void handleDetach(DetachEvent detachEvent) {
    // Remove the dirty connector listener registered on attach
    if (dirtyListener == null) {
      return;
    }

    mprUIContent
        .getUI()
        .getConnectorTracker()
        .removeMarkedAsDirtyListener(dirtyListener);
    // With the field cleared, a repeated detach returns early until the next attach.
    dirtyListener = null;
  }
}
