/*
 * Shows that updated replaces the domain on every call: a given authenticationDomain is used,
 * while an empty dictionary or null resets it to the default domain instead of keeping the
 * previous value.
 */
package org.evdevia.fancymail.server.gwt.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class ConfigurationServiceTest {

	@Test
	void missingKeyOrDictionaryFallsBackToTheDefaultDomain() throws Exception {
		final ConfigurationService configuration = new ConfigurationService();
		final Hashtable<String, Object> properties = new Hashtable<>();
		properties.put("authenticationDomain", "fancymail");
		configuration.updated(properties);
		assertEquals("fancymail", configuration.getAuthenticationDomain());

		configuration.updated(new Hashtable<String, Object>());
		assertEquals("karaf", configuration.getAuthenticationDomain());

		configuration.updated(properties);
		configuration.updated(null);
		assertEquals("karaf", configuration.getAuthenticationDomain());
	}
}
