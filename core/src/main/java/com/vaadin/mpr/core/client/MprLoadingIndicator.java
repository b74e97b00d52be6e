/*
 * Loading indicator that records show and hide calls itself and reuses the Flow connection
 * indicator's element when the page has one.
 */
package com.vaadin.mpr.core.client;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.vaadin.client.VLoadingIndicator;

public class MprLoadingIndicator extends VLoadingIndicator {
    /**
     * Set by show and cleared by hide, so isVisible reports the last call rather than the
     * element's real visibility.
     */
    private boolean shouldBeVisible;
    private Element indicator;

    @Override
    public void show() {
        shouldBeVisible = true;
        super.show();
    }

    @Override
    public void hide() {
        shouldBeVisible = false;
        super.hide();
    }

    public boolean isVisible() {
        return shouldBeVisible;
    }

    private final native Element findFlowLoadingIndicator() /*-{
        return $doc.querySelector("vaadin-connection-indicator .v-loading-indicator");
    }-*/;

    @Override
    public Element getElement() {
        // Looked up once and cached; when no matching element exists, a 0.1px high div appended to
        // the UI element is used instead.
        if (indicator == null) {
            indicator = findFlowLoadingIndicator();
            if (indicator == null) {
                // create div to avoid null pointers when accessing indicator element
                indicator = DOM.createDiv();
                getConnection().getUIConnector().getWidget().getElement().appendChild(indicator);
                indicator.getStyle().setHeight(0.1, Style.Unit.PX);
            }
        }
        return indicator;
    }
}
