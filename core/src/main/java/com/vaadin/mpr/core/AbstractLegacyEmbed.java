/*
 * Relays legacy framework traffic through a hidden Flow component. The client calls setRequest
 * with a JSON message, which is run through the legacy RPC handler against the legacy UI held by
 * the MPR content, and then a response is scheduled. scheduleResponse registers at most one
 * beforeClientResponse callback per round trip, using the scheduled flag, and marks the Flow UI
 * dirty so that the callback runs. writeResponse then serializes the legacy UI with UidlWriter
 * under the legacy UI's lock and pushes the text to the browser with JavaScript. asyncResponse is
 * false while a client request is being answered and is reset to true after every write.
 */
package com.vaadin.mpr.core;

import com.vaadin.event.MarkedAsDirtyListener;
import com.vaadin.flow.component.ClientCallable;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.internal.AllowInert;
import com.vaadin.server.LegacyCommunicationManager;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinService;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.communication.ServerRpcHandler;
import com.vaadin.server.communication.UidlWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Objects;

import tools.jackson.databind.node.ObjectNode;

/**
 * A hidden component that relays legacy requests and responses between the
 * client-side and the legacy UI.
 */
public abstract class AbstractLegacyEmbed extends Div {

    /**
     * MPR UI Content.
     */
    protected AbstractMprUIContent mprUIContent;

    /**
     * Flow UI whose response cycle carries the legacy responses; it also supplies the app id that
     * keys queued responses.
     */
    private UI flowUi;

    /**
     * True from the moment the beforeClientResponse callback is registered until it runs, so
     * repeated dirty marks in one round trip add only one callback.
     */
    private boolean scheduled = false;

    /**
     * Passed to UidlWriter; setRequest sets it false and writeResponse sets it back to true after
     * each write.
     */
    private boolean asyncResponse = true;

    /**
     * One handler instance serves every request that reaches this embed.
     */
    private final ServerRpcHandler rpcHandler = new ServerRpcHandler();

    /**
     * A component to communicate with the client-side. Assuming that flow ui is
     * available.
     */
    public AbstractLegacyEmbed(final UI flowUi) {
        this.flowUi = flowUi;
        // AbstractLegacyWrapper.initContent stores the content as UI data before it asks for the
        // embed, so the lookup finds it there.
        this.mprUIContent = ComponentUtil.getData(flowUi,
                AbstractMprUIContent.class);
        init();
    }

    private void init() {
        // Zero height keeps the embed out of the layout; the hidden div added here is the first
        // element child that writeResponse's script checks for setResponse.
        setHeight("0px");
        Div loadingIndicator = new Div();
        loadingIndicator.addClassName("v-app-loading");
        loadingIndicator.getStyle().set("visibility", "hidden");
        add(loadingIndicator);
    }

    protected MarkedAsDirtyListener getDirtyListener() {
        // Every dirty mark on the legacy side ends in scheduleResponse, which coalesces the marks
        // into one response.
        return dirty -> scheduleResponse();
    }

    private void scheduleResponse() {
        VaadinRequest fwRequest = VaadinService.getCurrentRequest();
        // Returns when the current request is not an MprRequest, or has no session; a null request
        // or an MprRequest with a session goes on to schedule.
        if (fwRequest != null && (!(fwRequest instanceof MprRequest)
                || fwRequest.getWrappedSession(false) == null)) {
            return;
        }
        assert com.vaadin.flow.server.VaadinRequest.getCurrent() != null : "There needs to be an active flow request";
        if (!scheduled) {
            scheduled = true;
            flowUi.beforeClientResponse(this.flowUi, context -> writeResponse());
            // Marking the UI's root node dirty makes Flow send a response even when nothing else
            // changed, so the registered callback is run.
            flowUi.getInternals().getStateTree()
                    .markAsDirty(flowUi.getElement().getNode());
        }
    }

    private void writeResponse() {
        // Cleared before the checks, so a skipped write does not stop later changes from
        // scheduling again.
        scheduled = false;
        if (!canWriteResponse()) {
            return;
        }

        StringWriter writer = new StringWriter();
        // Writes the pending legacy changes while holding the legacy UI lock; the IOException is
        // wrapped because the Runnable cannot throw it.
        mprUIContent.getUI().accessSynchronously(() -> {
            try {
                new UidlWriter().write(mprUIContent.getUI(), writer,
                        asyncResponse);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });

        asyncResponse = true;

        String response = writer.toString();
        String appId = flowUi.getInternals().getAppId();
        // If the first child element exposes setResponse, the response goes to it directly;
        // otherwise it is queued in window.Vaadin.Flow.pendingResponses under the app id ($0 is
        // this element, $1 the response, $2 the app id).
        flowUi.getPage().executeJs("if ("
                + "$0.firstElementChild.setResponse) {"
                + "    $0.firstElementChild.setResponse($1);" + "} "
                + "else {" + "    window.Vaadin.Flow.pendingResponses = "
                + "window.Vaadin.Flow.pendingResponses || {};" + "    "
                + "window.Vaadin.Flow.pendingResponses[$2] = "
                + "window.Vaadin.Flow.pendingResponses[$2] || [];" + "    "
                + "window.Vaadin.Flow.pendingResponses[$2].push($1);" + "}",
                this, response, appId);
    }

    /**
     * Allows a write only with a session on any current request, an open legacy session and an
     * attached element; any failed check returns false.
     */
    private boolean canWriteResponse() {
        VaadinRequest fwRequest = VaadinService.getCurrentRequest();
        if (fwRequest != null
                && fwRequest.getWrappedSession(false) == null) {
            return false;
        }
        if (mprUIContent.getUI().getSession() == null) {
            return false;
        }
        if (mprUIContent.getUI().getSession().getState() != VaadinSession.State.OPEN) {
            return false;
        }
        if (getElement() == null || !getElement().getNode().isAttached()) {
            return false;
        }
        return true;
    }

    /**
     * AllowInert lets the client reach this method even while the node is inert, which is why the
     * RPC list is emptied below.
     */
    @ClientCallable
    @AllowInert
    private void setRequest(ObjectNode json) {
        asyncResponse = false;
        if (getElement().getNode().isInert()) {
            // When inert, the rpc array is replaced with an empty one, so no invocations run but
            // the rest of the message is still handled.
            json.putArray("rpc");
        }
        Reader reader = new StringReader(json.toString());
        try {
            // The current request is the one the legacy handler runs against; service and
            // deployment configuration are checked first so that a missing piece fails with a
            // clear message.
            VaadinRequest legacyRequest = VaadinService.getCurrentRequest();
            Objects.requireNonNull(legacyRequest,
                    "No VaadinRequest for LegacyCommunication request");
            Objects.requireNonNull(legacyRequest.getService(),
                    "VaadinService in the VaadinRequest is missing");
            Objects.requireNonNull(
                    legacyRequest.getService().getDeploymentConfiguration(),
                    "No deployment configuration available for request handling.");

            com.vaadin.ui.UI ui = mprUIContent.getUI();
            if (ui == null) {
                throw new IllegalStateException(
                        "MPR content has no UI reference. Did you forget to call 'super.init(request)' in your MprUI subclass 'init' method implementation?");
            }

            // Handle Rpc
            rpcHandler.handleRpc(ui, reader, legacyRequest);
            // Replies to the client with whatever state the handled RPCs changed.
            scheduleResponse();
        } catch (LegacyCommunicationManager.InvalidUIDLSecurityKeyException | IOException e) {
            throw new RuntimeException(e);
        }
    }
}
