/*
 * Fixes by example how SMSTools normalises telephone numbers and which sender values it accepts.
 */
package org.evdevia.fancymail.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.evdevia.fancymail.sms.SMSException;
import org.junit.jupiter.api.Test;

class SMSToolsTest {

	@Test
	void normalizationDropsSeparatorsAndExpandsPrefixes() throws Exception {
		// Spaces, parentheses, dashes and slashes are dropped and a leading 00 becomes +; with
		// country code 43 a leading 0 becomes +43, while a number already starting with + keeps
		// its own code.
		assertEquals("+43664123456", SMSTools.normalizeTelephoneNumber("0043 (664) 123-45/6", ""));
		assertEquals("+436641234", SMSTools.normalizeTelephoneNumber("0664 1234", "43"));
		assertEquals("+436641234", SMSTools.normalizeTelephoneNumber(" +43 664 1234", "49"));
		// With a null country code the leading 0 is simply replaced by +.
		assertEquals("+6641234", SMSTools.normalizeTelephoneNumber("0664 1234", null));
	}

	@Test
	void normalizationRejectsBadInput() {
		assertThrows(SMSException.class, () -> SMSTools.normalizeTelephoneNumber(null, ""));
		assertThrows(SMSException.class, () -> SMSTools.normalizeTelephoneNumber("", ""));
		// Letters, a plus after the first digit, input made only of separators, and a country code
		// with non-digits each throw SMSException.
		assertThrows(SMSException.class, () -> SMSTools.normalizeTelephoneNumber("0664x12", ""));
		assertThrows(SMSException.class, () -> SMSTools.normalizeTelephoneNumber("43+664", ""));
		assertThrows(SMSException.class, () -> SMSTools.normalizeTelephoneNumber("()", ""));
		assertThrows(SMSException.class, () -> SMSTools.normalizeTelephoneNumber("0664", "4$3"));
	}

	@Test
	void senderIsANumberOrAShortPlainName() {
		// A number with spaces passes, and so does the ten-character name, while the
		// twelve-character name and one with punctuation fail.
		assertTrue(SMSTools.isValidSender("+43 664 123456789"));
		assertTrue(SMSTools.isValidSender("Fancy Mail"));
		assertFalse(SMSTools.isValidSender("Fancy Mailer"));
		assertFalse(SMSTools.isValidSender("Fancy!"));
		assertFalse(SMSTools.isValidSender(""));
		assertFalse(SMSTools.isValidSender(null));
	}
}
