/*
 * Tracks the authentication domain, which OSGi Configuration Admin supplies through the
 * ManagedService callback. updated takes the "authenticationDomain" property, or falls back to
 * "karaf" when that property or the whole dictionary is absent. setAuthenticationDomain overrides
 * it until the next update, and every access synchronizes on the instance.
 */
package org.evdevia.fancymail.server.gwt.server;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationService implements ManagedService {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationService.class);

    private static final String DEFAULT_AUTHENTICATION_DOMAIN = "karaf";

    private String authenticationDomain = DEFAULT_AUTHENTICATION_DOMAIN;

    @Override
    public synchronized void updated(final Dictionary properties) throws ConfigurationException {
        // A null dictionary means no configuration exists yet, so it is handled like a missing
        // key.
        final Object value = properties == null ? null : properties.get("authenticationDomain");
        if (value != null) {
            // toString also accepts property values that are not Strings.
            this.authenticationDomain = value.toString();
            if (log.isDebugEnabled())
                log.debug("Setting authentication domain to [{}].", this.authenticationDomain);
        } else {
            this.authenticationDomain = DEFAULT_AUTHENTICATION_DOMAIN;
            if (log.isDebugEnabled())
                log.debug("Setting authentication domain to default [{}].", this.authenticationDomain);
        }
    }

    public synchronized String getAuthenticationDomain() {
        return this.authenticationDomain;
    }

    /**
     * No null check is made, so the getter returns null until updated runs again.
     */
    public synchronized void setAuthenticationDomain(final String authenticationDomain) {
        this.authenticationDomain = authenticationDomain;
    }

}
