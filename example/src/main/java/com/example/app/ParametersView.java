package com.example.app;

import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewBeforeLeaveEvent;
import com.vaadin.navigator.ViewChangeListener.ViewChangeEvent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

/**
 * A legacy view that shows its URL parameters and lets the user be left only
 * through its "Leave" button.
 */
public class ParametersView extends VerticalLayout implements View {

    private final Label parameters = new Label();

    private ViewBeforeLeaveEvent leave;

    public ParametersView() {
        parameters.setId("parameters");
        addComponents(parameters, new Button("Leave", event -> {
            if (leave != null) {
                leave.navigate();
            }
        }));
    }

    @Override
    public void enter(ViewChangeEvent event) {
        parameters.setValue(event.getParameters());
    }

    @Override
    public void beforeLeave(ViewBeforeLeaveEvent event) {
        leave = event;
    }
}
