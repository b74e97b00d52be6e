/*
 * A legacy UI shown inside a Flow UI that passes most UI-level behavior on to that Flow UI. init
 * reads the content object from the session attribute named by the "v-mui" request parameter and
 * takes the Flow UI from the content's data. From then on, polling, closing, push, focus,
 * heartbeat and access go to that Flow UI. Before init links a Flow UI, these overrides do nothing
 * or return defaults: a poll interval of -1, a closing flag of false and a heartbeat of 0. Content
 * must be an AbstractMprUIContent, and push connections must be MprPushConnection instances.
 */
package com.vaadin.mpr.core;

import com.vaadin.event.UIEvents;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.PollEvent;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.WrappedSession;
import com.vaadin.server.communication.PushConnection;
import com.vaadin.ui.Component;
import com.vaadin.ui.PushConfiguration;
import com.vaadin.ui.UI;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

/**
 * An abstract <code>UI</code> class to extend and convert to boot legacy
 * UI's. The subclass to use is selected with {@link LegacyUI} on the
 * application's <code>AppShellConfigurator</code>.
 */
@SuppressWarnings("serial")
public abstract class AbstractMprUI extends UI {

    /**
     * Copies Flow's push configuration during init and is what getPushConfiguration returns.
     */
    private final MprPushConfiguration pushConfiguration = new MprPushConfiguration();
    /**
     * When non-null, it is registered on the Flow UI during init, but only while hasInitialized is
     * false.
     */
    protected MprPollListener mprPollListener;
    protected boolean searchedForNavigator = false;
    protected boolean hasInitialized = false;

    /**
     * Stays null until init runs, which is why the accessors go through getFlowUI().
     */
    private com.vaadin.flow.component.UI flowUI;

    @Override
    protected void init(VaadinRequest request) {
        // The parameter value is used directly as the session attribute name under which the
        // content object was stored.
        String mprUiContentId = request.getParameter("v-mui");
        WrappedSession httpSession = getSession().getSession();

        AbstractMprUIContent content = (AbstractMprUIContent) httpSession
                .getAttribute(mprUiContentId);
        flowUI = (com.vaadin.flow.component.UI) content.getData();

        // When the Flow UI detaches, this legacy UI closes. close() in turn skips a Flow UI that
        // is already closing, which stops the two from calling each other endlessly.
        flowUI.addDetachListener(event -> close());
        pushConfiguration.setPushConfiguration(flowUI.getPushConfiguration());
        // A push connection is installed only when Flow's push mode is enabled.
        if (pushConfiguration.getPushMode().isEnabled()) {
            setPushConnection(new MprPushConnection(flowUI));
        }
        if (mprPollListener != null && !hasInitialized) {
            flowUI.addPollListener(mprPollListener);
        }

        setContent(content);
    }

    @Override
    public PushConfiguration getPushConfiguration() {
        return pushConfiguration;
    }

    @Override
    public void setPushConnection(PushConnection pushConnection) {
        // null is let through so the connection can be cleared.
        if (pushConnection != null
                && !(pushConnection instanceof MprPushConnection)) {
            throw new IllegalArgumentException(
                    "The pushConnection must be an instance of MprPushConnection");
        }
        super.setPushConnection(pushConnection);
    }

    protected Optional<com.vaadin.flow.component.UI> getFlowUI() {
        return Optional.ofNullable(flowUI);
    }

    @Override
    public void close() {
        super.close();
        getFlowUI().filter(ui -> !ui.isClosing()).ifPresent(ui -> ui.close());

    }

    /**
     * The interval is stored only on the Flow UI, so calls made before init are dropped.
     */
    @Override
    public void setPollInterval(int intervalInMillis) {
        getFlowUI().ifPresent(ui -> ui.setPollInterval(intervalInMillis));
    }

    @Override
    public int getPollInterval() {
        return getFlowUI().map(ui -> ui.getPollInterval()).orElse(-1);
    }

    @Override
    public boolean isClosing() {
        return getFlowUI().map(ui -> ui.isClosing()).orElse(false);
    }

    /**
     * Legacy changes made outside a request reach the page through the Flow
     * UI: its session lock is taken before the legacy one, as in Flow
     * requests, and Flow push or polling sends the changes.
     */
    @Override
    public Future<Void> access(Runnable runnable) {
        // Runs the legacy access inside the Flow UI's access, so the Flow lock is taken first; the
        // Future returned is Flow's. With no linked Flow UI, only the legacy access runs.
        return getFlowUI().map(ui -> ui.access(() -> super.access(runnable)))
                .orElseGet(() -> super.access(runnable));
    }

    @Override
    public void push() {
        getFlowUI().ifPresent(ui -> ui.push());
    }

    @Override
    public void focus() {
        // Calls the JavaScript focus() function on the Flow UI's root element.
        getFlowUI().ifPresent(
                ui -> ui.getElement().callJsFunction("focus"));
    }

    @Override
    public long getLastHeartbeatTimestamp() {
        return getFlowUI().map(ui -> ui.getInternals()
                .getLastHeartbeatTimestamp()).orElse(0L);
    }

    @Override
    public void setLastHeartbeatTimestamp(long lastHeartbeat) {
        // A no-op. The last heartbeat timestamp is set upon receiving a
        // heartbeat in Flow
    }

    @Override
    public void setContent(Component content) {
        // null is allowed and clears the content.
        if (!AbstractMprUIContent.class.isInstance(content)
                && content != null) {
            throw new UnsupportedOperationException(
                    "Setting content to a MprUI is not supported as it wouldn't be rendered on the client.");
        }
        super.setContent(content);
    }

    protected boolean hasNavigator() {
        // Uses the parent's getNavigator(), so any override of it in a subclass is not consulted.
        return super.getNavigator() != null;
    }

    /**
     * Forwards each Flow poll event to the registered legacy poll listeners. The copy-on-write
     * list lets listeners be added or removed while an event is being dispatched.
     */
    protected class MprPollListener implements ComponentEventListener<PollEvent> {

        private List<UIEvents.PollListener> legacyListeners = new CopyOnWriteArrayList<>();

        public MprPollListener() {
        }

        @Override
        public void onComponentEvent(PollEvent event) {
            // The legacy event is built only when at least one listener is registered.
            if (!legacyListeners.isEmpty()) {
                UIEvents.PollEvent legacyEvent = new UIEvents.PollEvent(AbstractMprUI.this);
                legacyListeners
                        .forEach(legacyListener -> legacyListener.poll(legacyEvent));
            }
        }

        public void addListener(UIEvents.PollListener listener) {
            legacyListeners.add(listener);
        }

        public void removeListener(UIEvents.PollListener listener) {
            legacyListeners.remove(listener);
        }

    }

}
