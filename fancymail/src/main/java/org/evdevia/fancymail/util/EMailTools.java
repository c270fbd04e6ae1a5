package org.evdevia.fancymail.util;

import java.io.UnsupportedEncodingException;

import javax.mail.Address;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Utility classes to work with mail adresses. At the moment, this is only a
 * bundle of static functions.
 * 
 */
public class EMailTools {

	/**
	 * Describe an array of e-mail addreses by translating them to strings and
	 * joining them with ', '.
	 * 
	 * @param addresses
	 *            The mail addresses to describe
	 * @return The array of e-mail addresses translated to a string and joined
	 *         with ', '
	 */
	public static String describe(Address[] addresses) {
		String s = "";
		if (addresses == null)
			return s;
		int l = addresses.length;
		if (l == 0)
			return s;
		s += addresses[0].toString();
		for (int i = 1; i < l; i++)
			s += ", " + addresses[i].toString();
		return s;
	}

	/**
	 * Create a mail address for given email string and name. If the given email
	 * string is not valid, then null is returned. Else, if the name is not
	 * empty and not null, then it is set to the address' personal name.
	 * 
	 * @param emailAdr
	 *            The email address string to create an InternetAddress from
	 * @param name
	 *            The name to use as personal name
	 * @return The InternetAddress object created
	 */
	public static InternetAddress createMailAdr(String emailAdr, String name) {
		// Personal names are attached only after the address passes the stricter isEMailAdr check.
		if (!isEMailAdr(emailAdr))
			return null;
		try {
			InternetAddress ia = new InternetAddress(emailAdr);
			if (name != null && name.length() > 0)
				ia.setPersonal(name);
			return (ia);
		}
		catch (AddressException a) {
			// Invalid addresses and names that cannot be encoded both yield null, never an
			// exception.
			return null;
		}
		catch (UnsupportedEncodingException u) {
			return null;
		}
	}

	/**
	 * Test whether a given string represents an email address. We first do a
	 * few simple tests. This test is only pseudo standard-conform. To get valid
	 * emails we need a mail validator.
	 * 
	 * @param email
	 *            The string to test
	 * @return true if the given string is an email address, i.e. contains a @
	 */
	public static boolean isEMailAdr(CharSequence email) {
		if (email == null || email.length() == 0)
			return false;
		if (!email.toString().matches("^[a-zA-Z01-9._-]+@[a-zA-Z01-9._-]+$"))
			return false;
		try {
			new InternetAddress(email.toString());
		}
		catch (AddressException e) {
			return false;
		}
		catch (Exception e) {
			return false;
		}
		return (true);
	}

}
