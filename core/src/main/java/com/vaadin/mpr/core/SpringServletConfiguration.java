/*
 * Spring configuration that registers servlet components found by scanning the com.vaadin.mpr
 * package.
 */
package com.vaadin.mpr.core;

import org.springframework.boot.web.server.servlet.context.ServletComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ServletComponentScan("com.vaadin.mpr")
public class SpringServletConfiguration {
}
