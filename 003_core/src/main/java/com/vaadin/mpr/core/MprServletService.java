package com.vaadin.mpr.core;

import com.vaadin.server.DeploymentConfiguration;
import com.vaadin.server.ServiceException;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.Version;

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

    @Override
    protected VaadinSession createVaadinSession(VaadinRequest request) {
        return new MprSession(this);
    }

}
