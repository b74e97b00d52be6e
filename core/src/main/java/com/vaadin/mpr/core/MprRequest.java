package com.vaadin.mpr.core;

import com.vaadin.server.VaadinServletRequest;
import com.vaadin.server.VaadinServletService;

import jakarta.servlet.http.HttpServletRequest;

/**
 * A legacy request made from the HTTP request of a Flow request.
 */
@SuppressWarnings("serial")
public class MprRequest extends VaadinServletRequest {

    public MprRequest(HttpServletRequest request,
            VaadinServletService vaadinService) {
        super(request, vaadinService);
    }

}
