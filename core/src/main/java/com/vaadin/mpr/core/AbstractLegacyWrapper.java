/*
 * Binds one legacy component to a Flow div and registers it with the MPR content shared by a Flow
 * UI. On attach it resolves the legacy theme, which is cached on the UI, and sets an id made from
 * the app id and the node id. It then gets the UI's MPR content, creating it on first use, and
 * adds the legacy component under the legacy UI's lock. Creating the content also installs a
 * single embed, stores the content in the HTTP session, loads the bootstrap scripts and starts the
 * legacy application with a configuration JSON. On detach the component is removed again, and the
 * session attribute is dropped once the content is empty.
 */
package com.vaadin.mpr.core;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasStyle;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.page.AppShellConfigurator;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.internal.AnnotationReader;
import com.vaadin.flow.internal.JacksonUtils;
import com.vaadin.flow.server.AppShellRegistry;
import com.vaadin.flow.server.WrappedHttpSession;
import com.vaadin.flow.server.WrappedSession;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.UIDetachedException;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import org.slf4j.LoggerFactory;

import tools.jackson.databind.node.ObjectNode;

/**
 * An MPR LegacyComponentWrapper is a Flow Component that wraps and binds to a
 * {@link com.vaadin.ui.Component} to provide equivalent client-side behavior.
 * Mpr wrapper also ensures server-server communication with
 * {@link AbstractMprUIContent}.
 *
 */
@Tag(Tag.DIV)
public abstract class AbstractLegacyWrapper extends Component implements HasSize, HasStyle {

    /**
     * Keys for values cached as Flow UI data, so that every wrapper in one UI shares the same
     * theme, widgetset and context path.
     */
    public final static String THEME_KEY = "legacyTheme";

    public final static String WIDGETSET_KEY = "widgetset";

    public final static String CONTEXT_RELATIVE_PATH = "contextRelativePath";

    /**
     * The legacy component this wrapper always shows; it is set once and is never null.
     */
    private final com.vaadin.ui.Component legacyComponent;

    /**
     * Created only when the legacy component is invisible at attach time, and removed and cleared
     * on detach.
     */
    private CssLayout communicationComponent;

    private String legacyTheme;

    private String widgetset;

    /**
     * Shared by all wrappers. Weak keys let an entry disappear once its legacy component is
     * unreachable, the weak values do not keep wrappers alive, and the synchronized map guards
     * concurrent access.
     */
    protected static Map<com.vaadin.ui.Component, WeakReference<AbstractLegacyWrapper>> legacyMap = Collections
            .synchronizedMap(new WeakHashMap<>());

    public AbstractLegacyWrapper(com.vaadin.ui.Component legacyComponent) {
        Objects.requireNonNull(legacyComponent);
        this.legacyComponent = legacyComponent;
        legacyMap.put(legacyComponent, new WeakReference<>(this));
        initComponent();
    }

    private void initComponent() {
        // Sizes inherited from the parent only apply to the div because it is shown as
        // inline-block.
        getStyle().set("display", "inline-block");
        // Take size from parent component.
        getStyle().set("width", "inherit").set("height", "inherit");
        addAttachListener(event -> handleAttach(event));
        addDetachListener(event -> handleDetach(event));
    }

    public com.vaadin.ui.Component getLegacyComponent() {
        return this.legacyComponent;
    }

    @Override
    public void onEnabledStateChanged(boolean enabled) {
        super.onEnabledStateChanged(enabled);
        // Keeps the legacy component's enabled state in step with the Flow side.
        legacyComponent.setEnabled(enabled);
    }

    @Override
    public void setSizeFull() {
        // Minus 1 pixel to avoid flowing scroll bar that takes height.
        setWidth("100%");
        setHeight("calc(100% - 1px)");
    }

    @Override
    public void setHeightFull() {
        // Minus 1 pixel to avoid flowing scroll bar that takes height.
        setHeight("calc(100% - 1px)");
    }

    private void handleAttach(AttachEvent attachEvent) {
        // Legacy component registration.
        UI ui = attachEvent.getUI();
        // Resolved once per UI; later wrappers read it back from UI data instead of scanning the
        // app shell again.
        legacyTheme = (String) ComponentUtil.getData(ui, THEME_KEY);
        if (legacyTheme == null) {
            legacyTheme = getMprTheme(ui);
            ComponentUtil.setData(ui, THEME_KEY, legacyTheme);
        }

        // Theme must be added to a parent div of ui applied style.
        getElement().getClassList().addAll(Arrays.asList("v-app", legacyTheme));
        // The client places the legacy component into the element with this id.
        setId(ui.getInternals().getAppId() + "-" + getElement().getNode().getId());

        // May create the content, which requires the session lock and uses the theme resolved
        // above.
        AbstractMprUIContent mprUIContent = getContent(ui);
        Runnable addTask = () -> {
            if (!legacyComponent.isVisible()) {
                // An invisible legacy component gets an extra communication
                // component added alongside it.
                communicationComponent = new CssLayout();
                mprUIContent.addComponent(communicationComponent,
                        ui.getInternals().getAppId(), getElement().getNode().getId());
            }
            mprUIContent.addComponent(legacyComponent,
                    ui.getInternals().getAppId(), getElement().getNode().getId());

            // Put UI content in the session if it is not there yet.
            WrappedSession httpSession = ui.getSession().getSession();
            // The content is stored only when it has an id and is not yet in the session, so
            // repeated attaches do not overwrite it.
            if (mprUIContent.getMprUiContentId() != null && httpSession
                    .getAttribute(mprUIContent.getMprUiContentId()) == null) {
                httpSession.setAttribute(mprUIContent.getMprUiContentId(),
                        mprUIContent);
            }
        };

        com.vaadin.ui.UI legacyUI = mprUIContent.getUI();
        // With a legacy UI, the add runs under its lock; a detached legacy UI or no legacy UI at
        // all runs the task directly.
        if (legacyUI != null) {
            try {
                legacyUI.accessSynchronously(addTask);
            } catch (UIDetachedException e) {
                LoggerFactory.getLogger("LegacyWrapper").debug("Legacy UI "
                        + "exists but is detached, adding legacy component"
                        + " without using access.");
                addTask.run();
            }
        } else {
            addTask.run();
        }
    }

    // Get MPR theme from the configured AppShell.
    private String getMprTheme(UI ui) {
        Class<? extends AppShellConfigurator> appShell = getAppShell(ui);
        if (appShell == null) {
            // Falls back to "valo" when there is no app shell or it has no MprTheme annotation.
            return "valo";
        } else {
            return AnnotationReader.getAnnotationFor(appShell, MprTheme.class)
                    .map(MprTheme::value).orElse("valo");
        }
    }

    // Get MPR widgetset from the configured AppShell.
    private String getWidgetset(UI ui) {
        Class<? extends AppShellConfigurator> appShell = getAppShell(ui);
        if (appShell == null) {
            // Falls back to "AppWidgetset" when there is no app shell or it has no MprWidgetset
            // annotation.
            return "AppWidgetset";
        } else {
            return AnnotationReader
                    .getAnnotationFor(appShell, MprWidgetset.class)
                    .map(MprWidgetset::value).orElse("AppWidgetset");
        }
    }

    private Class<? extends AppShellConfigurator> getAppShell(UI ui) {
        return AppShellRegistry.getInstance(ui.getSession().getService().getContext()).getShell();
    }

    private void handleDetach(DetachEvent detachEvent) {
        if (legacyComponent.getParent() == null) {
            // Was already detached for some reason, avoid throwing an
            // exception for doing something inconsistent.
            return;
        }
        // Detach only reaches here while the legacy component still has a parent, so
        // removeComponent works on a component that is present.
        UI ui = detachEvent.getUI();
        AbstractMprUIContent content = getContent(ui);
        content.removeComponent(legacyComponent);
        if (this.communicationComponent != null) {
            content.removeComponent(this.communicationComponent);
            this.communicationComponent = null;
        }

        // Remove MPR UI content data if there is no more legacy application
        // component associated with it. If there is no UI anymore, the
        // containing HTTP session might be nullified at this point.
        if (content.getComponentCount() == 0 && ui.getSession() != null
                && ui.getSession().getSession() != null) {
            WrappedSession httpSession = ui.getSession().getSession();
            // Removing an attribute from an invalidated HTTP session throws IllegalStateException;
            // that case is only logged.
            try {
                httpSession.removeAttribute(content.getMprUiContentId());
                LoggerFactory.getLogger("LegacyWrapper").trace(
                        "Removed Mpr UI Content attribute '{}' from session",
                        content.getMprUiContentId());
            } catch (IllegalStateException e) {
                LoggerFactory.getLogger("LegacyWrapper")
                        .info("Session closed, attribute not removed.");
            }
        }
    }

    private AbstractMprUIContent getContent(UI ui) {
        // Locking on the UI object makes lookup and creation a single step, so the same UI gets at
        // most one content.
        synchronized (ui) {
            AbstractMprUIContent mprUIContent = ComponentUtil.getData(ui,
                    AbstractMprUIContent.class);
            // Case where communication manager is not established.
            if (mprUIContent == null) {
                mprUIContent = initContent(ui);
            }
            return mprUIContent;
        }
    }

    /**
     * Need to create the legacy component on demand.
     */
    protected abstract AbstractLegacyEmbed getLegacyEmbed(final UI flowUI);

    /**
     * Create the appropriate mpr legacy content when required.
     */
    protected abstract AbstractMprUIContent createMprUIContent();

    private AbstractMprUIContent initContent(UI ui) {
        // Throws unless the caller holds the session lock, because the content, embed and session
        // attribute are all created here.
        ui.getSession().checkHasLock();
        widgetset = (String) ComponentUtil.getData(ui, WIDGETSET_KEY);
        if (widgetset == null) {
            widgetset = getWidgetset(ui);
            ComponentUtil.setData(ui, WIDGETSET_KEY, widgetset);
        }

        AbstractMprUIContent mprUIContent = createMprUIContent();
        String mprUiContentId = mprUIContent.getMprUiContentId();
        Page page = ui.getPage();
        // Exposes the content id to the page as window.mprUiId.
        page.executeJs("window.mprUiId = $0", mprUiContentId);

        // The content must be stored in UI data before getLegacyEmbed runs, since the embed's
        // constructor reads it from there.
        ComponentUtil.setData(ui, AbstractMprUIContent.class, mprUIContent);
        mprUIContent.setData(ui);

        AbstractLegacyEmbed legacyEmbed = getLegacyEmbed(ui);
        legacyEmbed.setId(mprUiContentId);
        // The theme comes from handleAttach, which sets it before getContent can reach this
        // method.
        legacyEmbed.addClassNames("v-app", legacyTheme);
        // Any earlier embed is removed first, so the UI holds just the newly created one.
        ui.getChildren()
                .filter(child -> child instanceof AbstractLegacyEmbed)
                .forEach(ui::remove);
        ui.add(legacyEmbed);

        // Keep session alive via mpr content.
        WrappedSession httpSession = ui.getSession().getSession();
        httpSession.setAttribute(mprUiContentId, mprUIContent);

        // Initialize javascript bootstrap, running the vaadin framework.
        String contextPath = (String) ComponentUtil.getData(ui, CONTEXT_RELATIVE_PATH);
        // A context path cached on the UI wins; otherwise it is read from the servlet context,
        // with null turned into an empty string.
        if (contextPath == null && httpSession instanceof WrappedHttpSession) {
            contextPath = ((WrappedHttpSession) httpSession).getHttpSession()
                    .getServletContext().getContextPath();
            if (contextPath == null) {
                contextPath = "";
            }
        }

        page.addJavaScript(
                contextPath + "/framework/VAADIN/vaadinBootstrap.js");
        page.addJavaScript(contextPath + "/framework/VAADIN/flowBridge.js");
        // Retries every 200 ms until the bootstrap script has defined vaadin.initApplication, then
        // starts the legacy app with the content id and the configuration.
        final String initScript = "const initFramework = function() {"
                + "  if(vaadin.initApplication) {"
                + "    vaadin.initApplication($0, $1);" + "  } else {"
                + "    setTimeout(initFramework, 200);" + "  }"
                + "};" + "initFramework();";
        page.executeJs(initScript, mprUiContentId,
                createConfigurationJson(ui, contextPath));
        return mprUIContent;
    }

    /**
     * Builds the configuration object that the legacy client bootstrap receives; every URL in it
     * starts with the context path followed by "/framework".
     */
    private ObjectNode createConfigurationJson(UI ui, String contextPath) {
        ObjectNode configuration = JacksonUtils.createObjectNode();
        configuration.put("theme", this.legacyTheme);
        ObjectNode versionInfo = configuration.putObject("versionInfo");
        versionInfo.put("vaadinVersion",
                MprServletService.getFrameworkVersion());
        versionInfo.put("atmosphereVersion", "3.0.0.slf4jvaadin2");
        configuration.put("widgetset", this.widgetset);
        configuration.put("widgetsetReady", true);

        final String captionKey = "caption";
        final String messageKey = "message";
        // One message text is shared by the communication, authentication and session-expired
        // notices, each with a null url.
        final String defaultMessage = "Take note of any unsaved data, and <u>click here</u> or press ESC to continue.";

        ObjectNode comErr = configuration.putObject("comErrMsg");
        comErr.put(captionKey, "Communication problem");
        comErr.put(messageKey, defaultMessage);
        comErr.putNull("url");

        ObjectNode authErr = configuration.putObject("authErrMsg");
        authErr.put(captionKey, "Authentication problem");
        authErr.put(messageKey, defaultMessage);
        authErr.putNull("url");

        ObjectNode sessErr = configuration.putObject("sessExpMsg");
        sessErr.put(captionKey, "Session Expired");
        sessErr.put(messageKey, defaultMessage);
        sessErr.putNull("url");

        String servletUrl = contextPath + "/framework";

        // Base url of the legacy VAADIN resources.
        configuration.put("vaadinDir", servletUrl + "/VAADIN/");
        // Debug output follows the Flow session's production-mode flag.
        configuration.put("debug",
                !ui.getSession().getConfiguration().isProductionMode());
        // Disable heartbeat.
        configuration.put("heartbeatInterval", -1);
        configuration.put("browserDetailsUrl", servletUrl);
        configuration.put("serviceUrl", servletUrl);
        // Pass the Flow UI id and the content id with the legacy requests.
        configuration.put("extraParams", "&ui=" + ui.getUIId() + "&v-mui="
                + ComponentUtil.getData(ui, AbstractMprUIContent.class).getMprUiContentId());
        return configuration;
    }
}
