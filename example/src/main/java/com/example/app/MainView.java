/*
 * A Flow route at the root path that mixes legacy and Flow components. It exercises a legacy click
 * listener, a legacy component inside a wrapper, removing a legacy component from a Flow button,
 * legacy polling and a legacy update made from a background thread. The element ids set here are
 * the ones the browser tests wait for.
 */
package com.example.app;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.router.Route;
import com.vaadin.mpr.LegacyWrapper;
import com.vaadin.mpr.core.HasLegacyComponents;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A Flow view with legacy components.
 */
@Route("")
public class MainView extends Div implements HasLegacyComponents {

    public MainView() {
        TextField name = new TextField("Your name");
        Label greeting = new Label();
        greeting.setId("greeting");
        // The value is read at click time, so typing "Ada" before clicking gives "Hello, Ada".
        Button greet = new Button("Greet",
                event -> greeting.setValue("Hello, " + name.getValue()));
        add(name, greet, greeting);

        LegacyWrapper wrapper = LegacyWrapper
                .getWrapper(new Label("A legacy label in a LegacyWrapper"));
        wrapper.setSizeFull();
        add(wrapper);

        add(new com.vaadin.flow.component.button.Button("Remove the greeting",
                event -> remove(greeting)));

        Label polls = new Label();
        polls.setId("polls");
        // AtomicInteger lets the poll listener lambda update a count captured from the
        // constructor.
        AtomicInteger count = new AtomicInteger();
        add(new Button("Count polls", event -> {
            UI ui = UI.getCurrent();
            // With a 500 ms interval the client polls about twice a second, and each poll raises
            // the count shown in the label.
            ui.setPollInterval(500);
            ui.addPollListener(poll -> polls.setValue("Polls: " + count.incrementAndGet()));
        }), polls);

        Label fromThread = new Label();
        fromThread.setId("from-thread");
        add(new Button("Update from a thread", event -> {
            // UI.getCurrent is thread-local and unset in the new thread, so the UI is captured
            // here on the request thread.
            UI ui = UI.getCurrent();
            new Thread(() -> {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // access runs the change under the session lock; with push enabled on the shell,
                // the new text reaches the browser without a client request.
                ui.access(() -> fromThread.setValue("Updated from a thread"));
            }).start();
        }), fromThread);
    }
}
