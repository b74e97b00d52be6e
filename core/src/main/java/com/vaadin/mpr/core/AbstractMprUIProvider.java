package com.vaadin.mpr.core;

import com.vaadin.flow.component.page.AppShellConfigurator;
import com.vaadin.flow.di.Instantiator;
import com.vaadin.flow.internal.AnnotationReader;
import com.vaadin.flow.server.AppShellRegistry;
import com.vaadin.server.UIClassSelectionEvent;
import com.vaadin.server.UICreateEvent;
import com.vaadin.server.UIProvider;
import com.vaadin.server.WrappedSession;
import com.vaadin.ui.UI;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.LoggerFactory;

/**
 * A class to provide the appropriate {@link UI} within a Flow UI.
 */
@SuppressWarnings("serial")
public abstract class AbstractMprUIProvider extends UIProvider {

    /**
     * Reuses the legacy UI stored under "ui." plus the Flow UI id, for example "ui.5". A missing
     * UI, or one whose Flow UI is closing, is replaced by a fresh one from getMprUI.
     */
    @Override
    public UI createInstance(UICreateEvent event) {
        String uiId = event.getRequest().getParameter("ui");

        if (uiId == null) {
            throw new IllegalStateException(
                    "No 'ui' parameter was sent by the request");
        }

        final String key = "ui." + uiId;
        AbstractMprUI ui = (AbstractMprUI) event.getRequest()
                .getWrappedSession()
                .getAttribute(key);
        WrappedSession session = event.getRequest().getWrappedSession();

        if (ui == null || isInactiveUI(ui)) {
            ui = getMprUI(com.vaadin.flow.component.UI.getCurrent());
            session.setAttribute(key, ui);
        }

        // Set up a detach listener to remove UI instance when UI has been
        // detached
        AbstractMprUI oldUi = ui;
        // oldUi exists because ui is reassigned and so cannot be captured by the lambda. A detach
        // listener is added on every call, even when the stored UI was reused.
        if (ui != null) {
            com.vaadin.flow.component.UI.getCurrent().addDetachListener(
                    detachEvent -> {
                        // The UI is detached, remove it from the session
                        try {
                            MprSession mprSession = (MprSession) oldUi
                                    .getSession();
                            if (mprSession != null) {
                                mprSession.removeUI(oldUi);
                            }
                            session.removeAttribute(key);
                        } catch (IllegalStateException e) {
                            // No VaadinSession
                        }
                    });
        }

        return ui;
    }

    @Override
    public Class<? extends UI> getUIClass(UIClassSelectionEvent event) {
        // Always the abstract type; the concrete instance comes from createInstance.
        return AbstractMprUI.class;
    }

    /**
     * Creates a new {@link AbstractMprUI} instance using
     * {@link #getLegacyUI(com.vaadin.flow.component.UI)}.
     *
     * Override this method to provide the correct {@link AbstractMprUI}
     * explicitly.<br>
     * Most prominently, this might be needed when your application is using
     * <em>Dependency Injection</em>.
     *
     * @param flowUi
     *            The Flow UI instance
     * @return The <code>AbstractMprUI</code> instance for boot up
     */
    protected AbstractMprUI getMprUI(com.vaadin.flow.component.UI flowUi) {
        return getLegacyUI(flowUi);
    }

    /**
     * Creates a new <code>AbstractMprUI</code> instance based on the UI class
     * of the application. Uses reflection to create a new instance of the
     * <code>com.vaadin.mpr.MprUI</code> class if the application's
     * <code>AppShellConfigurator</code> doesn't have the <code>LegacyUI</code>
     * annotation.
     *
     * @param flowUi
     *            The Flow UI component, used to retrieve instantiator if
     *            possible to respect dependency inject.
     * @return A legacy <code>AbstractMprUI</code> instance for boot up.
     */
    public static AbstractMprUI getLegacyUI(
            com.vaadin.flow.component.UI flowUi) {
        AbstractMprUI ui = null;
        if (flowUi != null) {
            Class<? extends AppShellConfigurator> appShell = AppShellRegistry
                    .getInstance(flowUi.getSession().getService().getContext())
                    .getShell();

            if (appShell != null) {
                Optional<LegacyUI> first = AnnotationReader
                        .getAnnotationFor(appShell, LegacyUI.class);
                if (first.isPresent()) {
                    ui = Instantiator.get(flowUi)
                            .getOrCreate(first.get().value());
                }
            }
        }
        // The reflection fallback also covers a null Flow UI and a shell without @LegacyUI.
        // Failures are logged and null is returned.
        if (ui == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends AbstractMprUI> uiClass = (Class<? extends AbstractMprUI>) Class
                        .forName("com.vaadin.mpr.MprUI");
                ui = uiClass.newInstance();
            } catch (ClassNotFoundException | IllegalAccessException
                    | InstantiationException e) {
                LoggerFactory.getLogger(AbstractMprUIProvider.class)
                        .error("Couldn't create an MprUI instance.", e);
            }
        }
        return ui;
    }

    /**
     * A stored UI is stale when its Flow UI is closing. A UI without a Flow UI yet counts as
     * active. The assertion expects a closing Flow UI never to be the current one.
     */
    private boolean isInactiveUI(AbstractMprUI ui) {

        if (ui.getFlowUI().isPresent()) {

            boolean isClosing = ui.getFlowUI().get().isClosing();

            assert !isClosing || !Objects.equals(ui.getFlowUI().get(),
                    com.vaadin.flow.component.UI.getCurrent());

            return isClosing;
        } else {
            return false;
        }

    }

}
