/*
 * Lets a servlet for legacy components run inside a Flow application by mapping legacy per-request
 * objects onto the current Flow ones. When the first servlet instance initializes, it registers
 * fallback resolvers so that CurrentInstance lookups for the legacy service, UI, session, request
 * and response are derived on demand from Flow's current UI, session, request and response.
 * Deployment configuration serves legacy resources under "/framework" and takes its production
 * mode from the Flow servlet found in the servlet context. A request that carries a "ui" parameter
 * naming an existing Flow UI is handled while that UI's session lock is held. Requests under
 * "/framework/VAADIN/" are answered as static files after the prefix is stripped.
 */
package com.vaadin.mpr.core;

import com.vaadin.flow.server.VaadinServletRequest;
import com.vaadin.flow.server.VaadinServletResponse;
import com.vaadin.flow.server.WrappedSession;
import com.vaadin.server.DeploymentConfiguration;
import com.vaadin.server.ServiceException;
import com.vaadin.server.SessionExpiredException;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.server.VaadinService;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.UI;
import com.vaadin.util.CurrentInstance;
import com.vaadin.util.CurrentInstanceFallbackResolver;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public abstract class AbstractMprServlet extends VaadinServlet {

    /**
     * URI prefix, after the context path, for legacy static files; it matches the "/framework"
     * Resources value set in createDeploymentConfiguration and the part removed in
     * serveStaticResources.
     */
    public static final String STATIC_PATH = "/framework/VAADIN/";
    /**
     * Static, so it is shared by every servlet instance loaded by this class; the resolvers are
     * registered once and capture the service and wrapper of whichever instance initializes first.
     */
    private static final AtomicBoolean IS_FALLBACK_RESOLVER_SET = new AtomicBoolean(
            false);

    @Override
    protected void servletInitialized() throws ServletException {
        // The parent initialization runs first because getService() must already return the
        // created service when it is captured below.
        super.servletInitialized();
        // compareAndSet lets only one caller see false and switch it to true, so concurrent
        // initializations register the resolvers just once.
        if (IS_FALLBACK_RESOLVER_SET.compareAndSet(false, true)) {
            VaadinServletService service = Objects.requireNonNull(getService(),
                    "Servlet service has not been initialized.");
            // The wrapper is fetched once here and captured by the session resolver, which uses it
            // on every later lookup.
            LegacyCurrentInstance wrapper = getLegacyCurrentInstance();

            // Each lambda builds its legacy object at lookup time, so the values follow whichever
            // Flow request and UI are current on the calling thread.
            defineFallbackResolver(VaadinService.class, () -> service);
            defineFallbackResolver(UI.class, AbstractMprServlet::getCurrentUI);
            defineFallbackResolver(VaadinSession.class,
                    () -> getCurrentSession(wrapper));
            defineFallbackResolver(VaadinRequest.class,
                    () -> getCurrentRequest(service));
            defineFallbackResolver(VaadinResponse.class,
                    () -> getCurrentResponse(service));
        }
    }

    private <T> void defineFallbackResolver(Class<T> type,
            CurrentInstanceFallbackResolver<T> fallbackResolver) {
        CurrentInstance.defineFallbackResolver(type, fallbackResolver);
    }

    /**
     * Returns the legacy UI linked to the current Flow UI, cached in the Flow wrapped session
     * under "ui." plus the Flow UI id; for example, a UI with id 3 uses the key "ui.3", the same
     * key AbstractMprUIProvider.createInstance uses. On a miss it creates the UI through
     * getLegacyUI and stores it.
     */
    private static UI getCurrentUI() {
        com.vaadin.flow.component.UI flowUi = com.vaadin.flow.component.UI
                .getCurrent();

        // Without a current Flow UI the resolver yields null.
        if (flowUi == null) {
            return null;
        }

        int uiId = flowUi.getUIId();
        WrappedSession session = flowUi.getSession().getSession();

        AbstractMprUI ui = (AbstractMprUI) session
                .getAttribute("ui." + uiId);
        if (ui == null) {
            ui = AbstractMprUIProvider.getLegacyUI(flowUi);
            session.setAttribute("ui." + uiId, ui);
        }
        // The Flow locale is copied only when none is set, so a locale already set on the legacy
        // UI is kept.
        if (ui.getLocale() == null) {
            ui.setLocale(flowUi.getLocale());
        }
        return ui;
    }

    /**
     * With a Flow request, a service and an existing HTTP session, asks the legacy service to find
     * the session for a legacy request that wraps the same servlet request. Otherwise it returns
     * the legacy session stored as an attribute of the current Flow session, or null.
     */
    private static VaadinSession getCurrentSession(
            LegacyCurrentInstance currentInstanceWrapper) {

        VaadinServletRequest flowRequest = VaadinServletRequest.getCurrent();
        VaadinServletService fwService = (VaadinServletService) VaadinServletService
                .getCurrent();
        // getWrappedSession(false) only checks for an HTTP session and does not create one.
        if (flowRequest == null || fwService == null
                || flowRequest.getWrappedSession(false) == null) {
            com.vaadin.flow.server.VaadinSession flowSession = com.vaadin.flow.server.VaadinSession
                    .getCurrent();
            if (flowSession != null) {
                // The attribute is keyed by the legacy VaadinSession class.
                return flowSession.getAttribute(VaadinSession.class);
            }
            return null;
        }

        HttpServletRequest httpRequest = flowRequest.getHttpServletRequest();

        com.vaadin.server.VaadinServletRequest fwRequest = new com.vaadin.server.VaadinServletRequest(
                httpRequest, fwService);

        // Prevent the current instance maps from being cleared when
        // findVaadinSession is called
        Map<Class<?>, CurrentInstance> previousInstances = currentInstanceWrapper
                .getCurrentInstances();

        try {
            // Service and expiry errors are logged as warnings and turn into a null session
            // instead of propagating.
            return fwService.findVaadinSession(fwRequest);
        } catch (ServiceException | SessionExpiredException e) {
            LoggerFactory.getLogger(AbstractMprServlet.class)
                    .warn("Exception getting current vaadin session.", e);
            return null;
        } finally {
            // Prevent fwService.findVaadinSession from interfering with
            // the CurrentInstance state of the Servlet
            currentInstanceWrapper.clearAll();
            // Restore the instances so you don't need to set up
            // everything again
            currentInstanceWrapper.restoreInstances(previousInstances);
        }

    }

    protected abstract LegacyCurrentInstance getLegacyCurrentInstance();

    /**
     * Builds a new MprRequest around the current Flow request's servlet request on every call;
     * returns null when there is no current Flow request.
     */
    private static VaadinRequest getCurrentRequest(
            VaadinServletService service) {
        VaadinServletRequest flowRequest = VaadinServletRequest.getCurrent();
        if (flowRequest == null) {
            return null;
        }
        // The service is checked only after a Flow request is found, so a call outside any request
        // returns null.
        Objects.requireNonNull(service,
                "Servlet service has not been initialized.");

        HttpServletRequest currentServletRequest = flowRequest
                .getHttpServletRequest();

        Objects.requireNonNull(currentServletRequest,
                "HttpServletRequest was not available in Flow Request");

        return new MprRequest(currentServletRequest, service);
    }

    /**
     * Same as getCurrentRequest but for responses, wrapping the servlet response in a plain legacy
     * VaadinServletResponse.
     */
    private static VaadinResponse getCurrentResponse(
            VaadinServletService service) {
        VaadinServletResponse flowResponse = VaadinServletResponse
                .getCurrent();
        if (flowResponse == null) {
            return null;
        }
        Objects.requireNonNull(service,
                "Servlet service has not been initialized.");
        HttpServletResponse currentServletResponse = flowResponse
                .getHttpServletResponse();

        return new com.vaadin.server.VaadinServletResponse(
                currentServletResponse, service);
    }

    @Override
    protected VaadinServletService createServletService(
            DeploymentConfiguration deploymentConfiguration)
            throws ServiceException {
        // init() is called before the service is returned, so callers get a ready service.
        MprServletService service = new MprServletService(
                this, deploymentConfiguration);
        service.init();
        return service;
    }

    @Override
    protected DeploymentConfiguration createDeploymentConfiguration(
            Properties initParameters) {
        // Overwrites any "Resources" init parameter.
        initParameters.setProperty("Resources", "/framework");
        // The Flow servlet is looked up in the servlet context under its class name; when it is
        // found, its production mode is copied, so a Flow servlet in production mode yields "true"
        // here. When it is absent, the init parameters keep their own value.
        com.vaadin.flow.server.VaadinServlet flowServlet = (com.vaadin.flow.server.VaadinServlet) getServletContext()
                .getAttribute(
                        com.vaadin.flow.server.VaadinServlet.class.getName());
        if (flowServlet != null) {
            initParameters.setProperty("productionMode",
                    Boolean.toString(flowServlet.getService()
                            .getDeploymentConfiguration().isProductionMode()));
        }
        return super.createDeploymentConfiguration(initParameters);
    }

    /**
     * A legacy init request runs with the Flow UI named by its <code>ui</code>
     * parameter current, holding the Flow session lock before the legacy one,
     * as Flow requests that touch a legacy UI do.
     */
    @Override
    protected void service(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        com.vaadin.flow.component.UI flowUi = findFlowUI(request);
        if (flowUi == null) {
            super.service(request, response);
            return;
        }
        // accessSynchronously runs the body with the Flow session lock held and this UI current.
        // Checked exceptions are wrapped in RuntimeException, so they leave this method unchecked
        // and not as ServletException or IOException.
        flowUi.accessSynchronously(() -> {
            try {
                super.service(request, response);
            } catch (ServletException | IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * getSession(false) avoids creating an HTTP session. Each Flow session in the HTTP session is
     * locked only while getUIById runs and is unlocked in finally, even on the early return. The
     * first match is returned, or null when there is no session, no "ui" parameter or no match.
     * The session lock is taken again by accessSynchronously in service.
     */
    private static com.vaadin.flow.component.UI findFlowUI(
            HttpServletRequest request) {
        HttpSession httpSession = request.getSession(false);
        String uiId = request.getParameter("ui");
        if (httpSession == null || uiId == null) {
            return null;
        }
        for (com.vaadin.flow.server.VaadinSession session : com.vaadin.flow.server.VaadinSession
                .getAllSessions(httpSession)) {
            session.lock();
            try {
                com.vaadin.flow.component.UI ui = session
                        .getUIById(Integer.parseInt(uiId));
                if (ui != null) {
                    return ui;
                }
            } finally {
                session.unlock();
            }
        }
        return null;
    }

    protected boolean isStaticResourceRequest(HttpServletRequest request) {
        // Compares the raw URI, not the decoded one; with context path "/app" the prefix is
        // "/app/framework/VAADIN/".
        return request.getRequestURI().startsWith(
                request.getContextPath() + AbstractMprServlet.STATIC_PATH);
    }

    /**
     * Returns true once the request has been answered as a static file and false when there is no
     * path info or the decoded URI lies outside the static prefix.
     */
    protected boolean serveStaticResources(HttpServletRequest request,
            HttpServletResponse response)
            throws IOException, ServletException {

        String pathInfo = request.getPathInfo();
        if (pathInfo == null) {
            return false;
        }

        // Dispatch according to the decoded path
        String decodedContextPath = URLDecoder
                .decode(request.getContextPath(), "UTF-8");
        String decodedRequestURI = URLDecoder
                .decode(request.getRequestURI(), "UTF-8");
        if (decodedRequestURI.startsWith(
                decodedContextPath + AbstractMprServlet.STATIC_PATH)) {
            // remove servlet mapping from the beginning
            if (request.getContextPath() != null) {
                // Strips the context path and "/framework", so "/app/framework/VAADIN/x.js"
                // becomes "/VAADIN/x.js" before it is served.
                decodedRequestURI = decodedRequestURI.substring(
                        decodedContextPath.length() + "/framework".length(),
                        decodedRequestURI.length());
            } else {
                // context path part is already removed or not set
                decodedRequestURI = decodedRequestURI
                        .substring(decodedContextPath.length());
            }

            // serve static resources
            serveStaticResourcesInVAADIN(decodedRequestURI, request, response);
            return true;
        }

        return false;
    }

}
