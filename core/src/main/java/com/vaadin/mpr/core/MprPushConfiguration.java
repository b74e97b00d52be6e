/*
 * Adapts the legacy push configuration interface onto a Flow UI's push configuration. Each getter
 * and setter forwards to the Flow object given to setPushConfiguration, converting push modes and
 * transports between the two frameworks' enums by constant name. Only that reference is stored, so
 * a change made on either side is seen at once by the other. setPushConfiguration must be called
 * before any other method except setPushMode, which returns without effect while no Flow
 * configuration is set.
 */
package com.vaadin.mpr.core;

import com.vaadin.shared.communication.PushMode;
import com.vaadin.shared.ui.ui.Transport;
import com.vaadin.ui.PushConfiguration;

import java.util.Collection;

/**
 * The push configuration of a legacy UI: every setting reads and writes the
 * Flow UI's push configuration.
 */
@SuppressWarnings("serial")
public class MprPushConfiguration implements PushConfiguration {

    /**
     * The Flow configuration every call goes through; null until setPushConfiguration runs.
     */
    private com.vaadin.flow.component.PushConfiguration pushConfiguration;

    public void setPushConfiguration(
            com.vaadin.flow.component.PushConfiguration pushConfiguration) {
        this.pushConfiguration = pushConfiguration;
    }

    @Override
    public PushMode getPushMode() {
        // Converting by constant name needs both enums to share their names; Enum.valueOf throws
        // IllegalArgumentException for a name the target enum lacks.
        return PushMode.valueOf(pushConfiguration.getPushMode().name());
    }

    @Override
    public void setPushMode(PushMode pushMode) {
        // The legacy init handler sets the deployment's push mode before the
        // legacy UI knows its Flow UI: the Flow UI's own mode stands then.
        if (pushConfiguration == null) {
            return;
        }
        pushConfiguration.setPushMode(
                com.vaadin.flow.shared.communication.PushMode
                        .valueOf(pushMode.name()));
    }

    @Override
    public Transport getTransport() {
        return toLegacy(pushConfiguration.getTransport());
    }

    @Override
    public void setTransport(Transport transport) {
        pushConfiguration.setTransport(toFlow(transport));
    }

    @Override
    public Transport getFallbackTransport() {
        return toLegacy(pushConfiguration.getFallbackTransport());
    }

    @Override
    public void setFallbackTransport(Transport fallbackTransport) {
        pushConfiguration.setFallbackTransport(toFlow(fallbackTransport));
    }

    @Override
    public String getParameter(String parameter) {
        return pushConfiguration.getParameter(parameter);
    }

    @Override
    public Collection<String> getParameterNames() {
        return pushConfiguration.getParameterNames();
    }

    @Override
    public void setParameter(String parameter, String value) {
        pushConfiguration.setParameter(parameter, value);
    }

    @Override
    public void setPushUrl(String pushUrl) {
        // The legacy push URL is kept as Flow's push servlet mapping, so getPushUrl returns
        // whatever mapping Flow holds.
        pushConfiguration.setPushServletMapping(pushUrl);
    }

    @Override
    public String getPushUrl() {
        return pushConfiguration.getPushServletMapping();
    }

    /**
     * Maps a Flow transport to the legacy constant of the same name, so Flow WEBSOCKET_XHR becomes
     * legacy WEBSOCKET_XHR; null stays null, so an unset transport passes through.
     */
    private static Transport toLegacy(
            com.vaadin.flow.shared.ui.Transport transport) {
        return transport == null ? null : Transport.valueOf(transport.name());
    }

    /**
     * The reverse of toLegacy, used by both transport setters; null is passed on to Flow
     * unchanged.
     */
    private static com.vaadin.flow.shared.ui.Transport toFlow(
            Transport transport) {
        return transport == null ? null
                : com.vaadin.flow.shared.ui.Transport
                        .valueOf(transport.name());
    }
}
