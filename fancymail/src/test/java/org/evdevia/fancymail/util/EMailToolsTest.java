/*
 * Pins the behaviour of EMailTools by example. isEMailAdr accepts only a bare ASCII address with
 * one @, and rejects display-name forms, other characters, a missing @, empty input and null.
 * createMailAdr returns null for an address it cannot parse, and describe joins addresses with a
 * comma and a space.
 */
package org.evdevia.fancymail.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;

import org.junit.jupiter.api.Test;

class EMailToolsTest {

	@Test
	void onlyPlainAddressesAreAccepted() {
		assertTrue(EMailTools.isEMailAdr("first.last-1@mail.example.org"));
		assertFalse(EMailTools.isEMailAdr("Ops <ops@example.org>"));
		assertFalse(EMailTools.isEMailAdr("j\u00f6rg@example.org"));
		assertFalse(EMailTools.isEMailAdr("example.org"));
		assertFalse(EMailTools.isEMailAdr("a@b@example.org"));
		assertFalse(EMailTools.isEMailAdr(""));
		assertFalse(EMailTools.isEMailAdr(null));
	}

	@Test
	void createdAddressCarriesItsNameAndIsDescribed() {
		final InternetAddress ops = EMailTools.createMailAdr("ops@example.org", "Ops Team");
		assertEquals("Ops Team", ops.getPersonal());
		assertNull(EMailTools.createMailAdr("ops at example.org", "Ops Team"));
		// An empty personal name leaves getPersonal null, not an empty string.
		assertNull(EMailTools.createMailAdr("bob@example.org", "").getPersonal());

		assertEquals("Ops Team <ops@example.org>, bob@example.org",
				EMailTools.describe(new Address[] {ops, EMailTools.createMailAdr("bob@example.org", null)}));
		assertEquals("", EMailTools.describe(null));
	}
}
