/*
 * Client-side connector that shows legacy child widgets inside page elements built by Flow and
 * feeds server responses into the legacy message handler. On init it forwards document key-down
 * events to the legacy UI's action handler and hides tooltips on mouse move. On each hierarchy
 * change it removes old children that have no settings and attaches each unattached child. The
 * child is attached at once if its wrapper element exists, or later through a callback stored in
 * window.MockBindingStore. After each attach request the setResponse hook is installed on the UI
 * element, deferred when Flow still has queued responses, which are then handed to Flow per appId.
 */
package com.vaadin.mpr.core.client;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.vaadin.client.BrowserInfo;
import com.vaadin.client.ComponentConnector;
import com.vaadin.client.ConnectorHierarchyChangeEvent;
import com.vaadin.client.VTooltip;
import com.vaadin.client.ValueMap;
import com.vaadin.client.communication.MessageHandler;
import com.vaadin.client.ui.AbstractHasComponentsConnector;
import com.vaadin.client.ui.VUI;
import com.vaadin.shared.Connector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Places child legacy widgets into page elements whose id is appId + "-" + nodeId. Server
 * responses passed to the UI element's setResponse are fed into the legacy message handler.
 */
public abstract class AbstractMprUIContentConnector extends AbstractHasComponentsConnector {
    /**
     * Deferred command that installs the response hook and flushes Flow's pending responses; it is
     * non-null only while scheduled, so repeated attaches do not schedule it twice.
     */
    private Scheduler.ScheduledCommand pendingResponseQueueCommand;

    @Override
    protected void init() {
        super.init();
        redirectKeyDownEvents();
        handleTooltipHideEvents();
    }

    /**
     * Maps each child connector to the appId and nodeId of the page element that holds its widget;
     * read on every hierarchy change and when flushing pending responses.
     */
    protected abstract HashMap<Connector, ComponentSettings> getComponentSettings();
    
    /**
     * Exposes setResponse as a function on the given element so page scripts can push a response
     * string into this connector; $entry makes the call run as a GWT entry point.
     */
    private native void addResponseHandler(Element element) /*-{
        var connector = this;
        element.setResponse = $entry(function(response) {
            connector.@com.vaadin.mpr.core.client.AbstractMprUIContentConnector::setResponse(Ljava/lang/String;)(response);
        });
    }-*/;

    /**
     * Wraps the response as <code>for(;;);[{message json}]</code>
     * to make it look like how it is sent to the UIDL default request handler,
     * and passes it to the message handler.
     *
     * @param json response to be handled
     */
    protected void setResponse(String json) {
        // Example: a json of "a":1 becomes for(;;);[{"a":1}], the wrapped form that
        // parseWrappedJson reads.
        String jsonMessage = "for(;;);[{" + json + "}]";
        ValueMap map = MessageHandler.parseWrappedJson(jsonMessage);
        // A response that parses to nothing raises an exception instead of reaching handleMessage.
        if (map == null) {
            throw new RuntimeException("No Json was parsed from the response String.");
        }
        getConnection().getMessageHandler().handleMessage(map);
    }

    @Override
    public SimplePanel getWidget() {
        return (SimplePanel) super.getWidget();
    }

    /**
     * Left empty, so no captions are rendered for child components.
     */
    @Override
    public void updateCaption(ComponentConnector connector) {
    }

    @Override
    public void onConnectorHierarchyChange(ConnectorHierarchyChangeEvent event) {
        Map<Connector, ComponentSettings> componentSettings = getComponentSettings();
        // Old children that still have a settings entry keep their widget; only those without
        // settings that are still attached are removed.
        for (ComponentConnector c : event.getOldChildren()) {
            if (!componentSettings.containsKey(c) && c.getWidget().getParent() != null) {
                c.getWidget().removeFromParent();
            }
        }
        List<ComponentConnector> children = getChildComponents();
        for (final ComponentConnector child : children) {
            // Only widgets without a parent are attached, so children already placed are not moved
            // again; each such child must have settings.
            if (child.getWidget().getParent() == null) {
                ComponentSettings settings = componentSettings.get(child);
                assert settings != null;
                attachWidget(child.getWidget(), settings.getAppId(), settings.getNodeId());
            }
        }
    }

    private void redirectKeyDownEvents() {
        RootPanel.get().addDomHandler(new KeyDownHandler() {
            @Override
            public void onKeyDown(KeyDownEvent event) {
                // The handler sits on the root panel, so key presses anywhere in the document
                // reach the legacy UI's action handler when it has one.
                VUI vui = getConnection().getUIConnector().getWidget();
                if (vui.actionHandler != null)
                    vui.actionHandler.handleKeyboardEvent(Event.as(event.getNativeEvent()));
            }
        }, KeyDownEvent.getType());
        // Sinking ONKEYDOWN is what makes the root panel deliver key-down events to the handler
        // above.
        RootPanel.get().sinkEvents(Event.ONKEYDOWN);
    }

    private void handleTooltipHideEvents() {
        getWidget().addDomHandler(new MouseMoveHandler() {
            @Override
            public void onMouseMove(MouseMoveEvent event) {
                // Any mouse move over this connector's widget hides the legacy tooltip.
                VTooltip tooltip = getConnection().getVTooltip();
                handleMouseMoveEvent(event, tooltip);
            }
        }, MouseMoveEvent.getType());
    }

    /**
     * The null check runs in JavaScript, so a missing tooltip is ignored.
     */
    private native void handleMouseMoveEvent(MouseMoveEvent event, VTooltip tooltip) /*-{
        if (!tooltip)
            return;
        tooltip.@com.vaadin.client.VTooltip::hideTooltip()();
    }-*/;

    private void attachWidget(final Widget widget, final String appId, final int nodeId) {
        // If the wrapper is not in the page yet, a listener is stored for this appId and nodeId
        // and the attach runs when that listener is called.
        Element wrapperElement = getWrapperElement(appId, nodeId);
        if (wrapperElement == null) {
            addDomBindingListener(appId, nodeId, new Runnable() {
                @Override
                public void run() {
                    doAttachWidget(widget, appId, nodeId);
                }
            });
        } else {
            doAttachWidget(widget, appId, nodeId);
        }
        // Runs on both branches, so the response hook is set up after every attach request, even
        // when the widget itself is attached later.
        handleResponseMessage();
    }

    private void doAttachWidget(Widget widget, String appId, int nodeId) {
        Element wrapperElement = getWrapperElement(appId, nodeId);
        // The initializer calls onAttach so the panel wrapping the existing page element counts as
        // attached and the added widget goes through its attach cycle.
        Panel wrapper = new AbsolutePanel(wrapperElement) {
            {
                onAttach();
            }
        };
        wrapper.add(widget);
        // Registers Flow resize callbacks for the wrapper, telling Flow whether the browser is IE,
        // then asks Flow for a delayed layout.
        addResizeListener(wrapperElement, BrowserInfo.get().isIE(), appId);
        layout();
    }

    private void handleResponseMessage() {
        // With responses pending and no command scheduled, hook install and flush wait for a
        // deferred command; otherwise the hook is installed at once, even if a command is already
        // waiting.
        if (pendingResponsesExist() && pendingResponseQueueCommand == null) {
            pendingResponseQueueCommand = new Scheduler.ScheduledCommand() {
                public void execute() {
                    addResponseHandler(getConnection().getUIConnector().getWidget().getElement());
                    // Cleared before processing so a later attach can schedule a new command.
                    pendingResponseQueueCommand = null;
                    processPendingServerResponses();
                }
            };
            Scheduler.get().scheduleDeferred(pendingResponseQueueCommand);
        } else {
            addResponseHandler(getConnection().getUIConnector().getWidget().getElement());
        }
    }
    
    private native void addResizeListener(Element element, boolean isIE, String appId) /*-{
        $wnd.window.Vaadin.Flow.registerResizeCallbacks(element, isIE, appId);
    }-*/;
    
    /**
     * Returns null when no element has the id, for example appId app-1 and nodeId 5 look up
     * app-1-5.
     */
    private native Element getWrapperElement(String appId, int nodeId) /*-{
        return $wnd.window.document.getElementById(appId + "-" + nodeId);
    }-*/;

    /**
     * Stores the callback in window.MockBindingStore[appId][nodeId], creating both levels as
     * needed; a second registration for the same pair replaces the first.
     */
    private native void addDomBindingListener(String appId, int nodeId, Runnable callback) /*-{
        var listener = $entry(function() {
            callback.@java.lang.Runnable::run()();
        });
        if (!$wnd["MockBindingStore"]) {
            $wnd["MockBindingStore"] = {};
        }
        if ($wnd["MockBindingStore"][appId]) {
            $wnd["MockBindingStore"][appId][nodeId] = listener;
        } else {
            $wnd["MockBindingStore"][appId] = {};
            $wnd["MockBindingStore"][appId][nodeId] = listener;
        }
    }-*/;
        
    private native void layout() /*-{
        $wnd.Vaadin.Flow.runDelayedLayout();
    }-*/;
        
    private void processPendingServerResponses() {
        if (pendingResponsesExist()) {
            Map<Connector, ComponentSettings> componentSettings = getComponentSettings();
            // Calls Flow once per settings entry, so an appId shared by several children is passed
            // more than once.
            for (ComponentSettings settings: componentSettings.values()) {
                String appId = settings.getAppId();
                processPendingResponsesForApplication(appId);
            }
        }
    }
    
    /**
     * False when no application has a response queued in Vaadin.Flow.pendingResponses.
     */
    private native boolean pendingResponsesExist() /*-{
        var queues = $wnd.Vaadin.Flow.pendingResponses || {};
        return Object.keys(queues).some(function(appId) { return queues[appId].length > 0; });
    }-*/;
    
    private native void processPendingResponsesForApplication(String appId) /*-{
        $wnd.Vaadin.Flow.registerPendingServerResponsesForApplication(appId);
    }-*/;

}
