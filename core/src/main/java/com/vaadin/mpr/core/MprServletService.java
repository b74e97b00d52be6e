package com.vaadin.mpr.core;

import com.vaadin.server.DeploymentConfiguration;
import com.vaadin.server.RequestHandler;
import com.vaadin.server.ServiceException;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.communication.ServletUIInitHandler;
import com.vaadin.shared.Version;

import java.io.IOException;
import java.util.List;

/**
 * The legacy service of {@link AbstractMprServlet}. Its sessions are
 * {@link MprSession}s.
 */
@SuppressWarnings("serial")
public class MprServletService extends VaadinServletService {

    public MprServletService(VaadinServlet servlet,
            DeploymentConfiguration deploymentConfiguration)
            throws ServiceException {
        super(servlet, deploymentConfiguration);
    }

    /**
     * The legacy framework version, which the client side was built with.
     */
    public static String getFrameworkVersion() {
        return Version.getFullVersion();
    }

    /**
     * The Flow session of the request keeps the new session, for legacy code
     * that runs outside a request.
     */
    @Override
    protected VaadinSession createVaadinSession(VaadinRequest request) {
        MprSession session = new MprSession(this);
        com.vaadin.flow.server.VaadinSession flowSession = com.vaadin.flow.server.VaadinSession
                .getCurrent();
        if (flowSession != null) {
            flowSession.setAttribute(VaadinSession.class, session);
        }
        return session;
    }

    /**
     * An init request for a legacy UI that already exists is answered by
     * {@link RepeatedInitRequestHandler}.
     */
    @Override
    protected List<RequestHandler> createRequestHandlers()
            throws ServiceException {
        List<RequestHandler> handlers = super.createRequestHandlers();
        handlers.replaceAll(handler -> handler instanceof ServletUIInitHandler
                ? new ServletUIInitHandler() {
                    @Override
                    public boolean synchronizedHandleRequest(
                            VaadinSession session, VaadinRequest request,
                            VaadinResponse response) throws IOException {
                        AbstractMprUIContent content = (AbstractMprUIContent) session
                                .getSession()
                                .getAttribute(request.getParameter("v-mui"));
                        return content != null && RepeatedInitRequestHandler
                                .handle(session, request, response, content,
                                        this::getInitialUidl)
                                || super.synchronizedHandleRequest(session,
                                        request, response);
                    }
                }
                : handler);
        return handlers;
    }

}
