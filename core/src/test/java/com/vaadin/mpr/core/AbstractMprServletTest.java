/*
 * Checks which requests the servlet answers as static files and which file name it serves. The
 * anonymous subclass records the name handed to serveStaticResourcesInVAADIN instead of writing a
 * response, and serve mocks a request with the given context path, URI and path info.
 */
package com.vaadin.mpr.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class AbstractMprServletTest {

    /**
     * Reset to null before each request, so a request that is not served can be shown to have
     * served nothing.
     */
    private String served;

    private final AbstractMprServlet servlet = new AbstractMprServlet() {
        @Override
        protected LegacyCurrentInstance getLegacyCurrentInstance() {
            return null;
        }

        @Override
        protected void serveStaticResourcesInVAADIN(String filename,
                HttpServletRequest request, HttpServletResponse response) {
            served = filename;
        }
    };

    /**
     * Returns whether the servlet took the request as a static resource.
     */
    private boolean serve(String contextPath, String uri, String pathInfo)
            throws Exception {
        served = null;
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getContextPath()).thenReturn(contextPath);
        when(request.getRequestURI()).thenReturn(uri);
        when(request.getPathInfo()).thenReturn(pathInfo);
        return servlet.serveStaticResources(request,
                mock(HttpServletResponse.class));
    }

    @Test
    void staticFilesLoseContextPathAndServletMapping() throws Exception {
        // The served name is the URI less the context path and the "/framework" servlet mapping:
        // "/app/framework/VAADIN/vaadinBootstrap.js" less "/app" and "/framework" leaves
        // "/VAADIN/vaadinBootstrap.js".
        assertTrue(serve("/app", "/app/framework/VAADIN/vaadinBootstrap.js",
                "/VAADIN/vaadinBootstrap.js"));
        assertEquals("/VAADIN/vaadinBootstrap.js", served);

        assertTrue(serve("", "/framework/VAADIN/themes/valo/styles.css",
                "/VAADIN/themes/valo/styles.css"));
        assertEquals("/VAADIN/themes/valo/styles.css", served);

        // The URI keeps its percent-encoding while the served name matches the decoded path info,
        // so "a%20b.js" is served as "a b.js".
        assertTrue(serve("/my%20app", "/my%20app/framework/VAADIN/a%20b.js",
                "/VAADIN/a b.js"));
        assertEquals("/VAADIN/a b.js", served);
    }

    @Test
    void otherRequestsAreNotServedAsStaticFiles() throws Exception {
        // UIDL requests and a bare servlet path with null path info are not static files.
        assertFalse(serve("/app", "/app/framework/UIDL/", "/UIDL/"));
        assertFalse(serve("", "/framework", null));
        assertNull(served);
    }
}
