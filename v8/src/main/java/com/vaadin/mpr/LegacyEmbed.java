package com.vaadin.mpr;

import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.mpr.core.AbstractLegacyEmbed;
import com.vaadin.server.ClientConnector;
import com.vaadin.shared.Registration;


public class LegacyEmbed extends AbstractLegacyEmbed {

    private Registration dirtyListener;

    public LegacyEmbed(UI flowUi) {
        super(flowUi);

        // Attach is tracked on the legacy content and detach on this Flow component.
        mprUIContent.addAttachListener(this::handleAttach);
        addDetachListener(event -> handleDetach(event));
    }

    private void handleAttach(ClientConnector.AttachEvent event) {
        // need to track state changes of legacy components so as to mark the
        // wrapper as dirty

        com.vaadin.ui.UI legacyUI = event.getConnector().getUI();
        // The registration is kept so that detach can remove it again.
        dirtyListener = legacyUI.getConnectorTracker().addMarkedAsDirtyListener(getDirtyListener());
    }

    private void handleDetach(DetachEvent detachEvent) {
        if (dirtyListener == null) {
            // nothing to remove if no listener was registered on attach
            return;
        }

        // Clearing the field after removal makes a repeated detach a no-op.
        dirtyListener.remove();
        dirtyListener = null;
    }


}
