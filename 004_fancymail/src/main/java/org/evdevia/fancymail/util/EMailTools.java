/*
 * Static helpers for mail addresses. describe joins an address array into one comma-separated
 * string, isEMailAdr checks text against a simple local@domain pattern, and createMailAdr builds
 * an InternetAddress only after that check passes, adding the display name when one is given.
 */
package org.evdevia.fancymail.util;

import java.io.UnsupportedEncodingException;

import javax.mail.Address;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class EMailTools {
	public static String describe(Address[] adrl) {
		String s = "";

		if (adrl == null)
			return s;

		int n = adrl.length;
		if (n == 0)
			return s;

		s += adrl[0].toString();
		for (int i = 1; i < n; i++) {
			s += ", " + adrl[i].toString();
		}

		return s;
	}

	public static InternetAddress createMailAdr(String emailAdr, String name) {
		if (!isEMailAdr(emailAdr))
			return null;

		try {
			InternetAddress ia = new InternetAddress(emailAdr);
			if (name != null && name.length() > 0)
				ia.setPersonal(name);
			return ia;
		} catch (AddressException e) {
			// Parse and encoding failures both give null, the same result as a failed pattern
			// check.
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public static boolean isEMailAdr(CharSequence email) {
		if (email == null || email.length() == 0)
			return false;
		// matches needs the whole string to fit, so a display-name form such as "Name <a@b>"
		// fails.
		return email.toString().matches("^[a-zA-Z01-9._-]+@[a-zA-Z01-9._-]+");
	}
}
