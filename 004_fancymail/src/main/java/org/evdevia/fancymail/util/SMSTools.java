/*
 * Validates and normalizes telephone numbers and SMS sender ids, throwing SMSException on bad
 * input. normalizeTelephoneNumber drops separators, keeps a leading plus and rewrites a 00 or 0
 * prefix into international form. isValidNumber reuses it with no country code and turns an
 * exception into false. isValidSender accepts either such a number or a short alphanumeric name.
 * The static logger is used only for debug tracing.
 */
package org.evdevia.fancymail.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.evdevia.fancymail.sms.SMSException;

public class SMSTools {
	protected static Log logger = LogFactory.getLog(SMSTools.class);

	/**
	 * Positions 0 to 9 are the digits, and the loops below rely on that order; the remaining
	 * characters are separators that are skipped.
	 */
	public static final String validTelephoneNumberChars = "0123456789-()/ ";
	public static final String validSenderChars = "0123456789.-_ " + "abcdefghijklmnopqrstuvwxyz"
			+ "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	public static String normalizeTelephoneNumber(String telnr, String defaultCountryCode) throws SMSException {
		if (logger.isDebugEnabled())
			logger.debug("normalizeTelephoneNumber(" + telnr + "," + defaultCountryCode + ") called");
		if (telnr == null) {
			if (logger.isDebugEnabled())
				logger.debug("normalizeTelephoneNumber(" + telnr + "," + defaultCountryCode
						+ "): telnr==null, throwing Exception");
			throw new SMSException("telnr==null not allowed");
		}
		if (telnr.length() == 0) {
			if (logger.isDebugEnabled())
				logger.debug("normalizeTelephoneNumber(" + telnr + "," + defaultCountryCode
						+ "): empty telnr, throwing Exception");
			throw new SMSException("empty telnr not allowed");
		}

		if (defaultCountryCode == null) {
			if (logger.isDebugEnabled())
				logger.debug("normalizeTelephoneNumber(" + telnr + "," + defaultCountryCode
						+ "): defaultCountryCode==null, replacing by empty string");
			defaultCountryCode = "";
		}
		{
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < defaultCountryCode.length(); ++i) {
				char c = defaultCountryCode.charAt(i);
				int index = validTelephoneNumberChars.indexOf(c);
				// Only digits pass here, so unlike telnr the country code may not contain
				// separators.
				if (index < 0 || index > 9)
					throw new SMSException("Invalid char " + c + " at position " + (i + 1) + " of defaultCountryCode "
							+ defaultCountryCode);
				sb.append(c);
			}
			defaultCountryCode = sb.toString();
			if (logger.isDebugEnabled())
				logger.debug("normalizeTelephoneNumber(" + telnr + "," + defaultCountryCode
						+ "): defaultCountryCode telnr to " + defaultCountryCode);
		}

		StringBuffer sb = new StringBuffer();

		// keep a leading '+' and the digits, skip separators, reject anything else
		for (int i = 0; i < telnr.length(); ++i) {
			char c = telnr.charAt(i);
			int index = validTelephoneNumberChars.indexOf(c);

			// A plus is kept only before any digit, so " +49" works. A later plus is not in the
			// valid set, and it throws.
			if (sb.length() == 0 && c == '+') {
				sb.append(c);
			} else if (index < 0) {
				throw new SMSException("Invalid char " + c + " at position " + (i + 1) + " of telnr " + telnr);
			} else if (index < 10) {
				sb.append(c);
			}
		}

		/*
		 * Next: replace leading 00 by +, If it doesn't start with 00, assume
		 * it's a national number (replace leading 0 by +DC, where DC is
		 * defaultCountryCode)
		 */
		String normalizedNr = sb.toString().replaceFirst("^00", "+").replaceFirst("^0", "+" + defaultCountryCode);
		// The prefix rewrites have already run in order: "0049 (30) 123" becomes "004930123" and
		// then "+4930123". With country code "49", "030-123" becomes "+4930123". After a 00 is
		// rewritten, the ^0 rule no longer matches. Input made only of separators, such as "( )",
		// arrives here empty.
		if (normalizedNr.length() == 0) {
			if (logger.isDebugEnabled())
				logger.debug("normalizeTelephoneNumber(" + telnr + "," + defaultCountryCode
						+ "): normalizedNr is empty, throwing Exception");
			throw new SMSException("normalized number is empty, this is not allowed");
		}
		if (logger.isDebugEnabled())
			logger.debug("normalizeTelephoneNumber(" + telnr + "," + defaultCountryCode + "): normalized telnr to "
					+ normalizedNr);
		return normalizedNr;
	}

	/**
	 * The empty country code turns a leading 0 into a bare plus, but only the absence of an
	 * exception matters.
	 */
	public static boolean isValidNumber(String telnr) {
		if (logger.isDebugEnabled())
			logger.debug("isValidNumber(" + telnr + ") called, delegating to normalizeTelephoneNumber");
		try {
			normalizeTelephoneNumber(telnr, "");
			return true;
		} catch (SMSException e) {
			return false;
		}
	}

	/**
	 * A sender that passes as a telephone number is accepted at any length.
	 */
	public static boolean isValidSender(String sender) {
		if (logger.isDebugEnabled())
			logger.debug("isValidSender(" + sender + ") called");

		if (sender == null) {
			if (logger.isDebugEnabled())
				logger.debug("isValidSender(" + sender + "): sender==null, returning false");
			return false;
		}

		if (sender.length() == 0) {
			if (logger.isDebugEnabled())
				logger.debug("isValidSender(" + sender + "): sender is empty, returning false");
			return false;
		}

		if (logger.isDebugEnabled())
			logger.debug("isValidSender(" + sender + "): letting isValidNumber check for a valid number");
		if (isValidNumber(sender)) {
			if (logger.isDebugEnabled())
				logger.debug("isValidSender(" + sender + "): sender satisfied normalizer, returning true");
			return true;
		}

		// Non-numeric senders are limited to 11 characters drawn from validSenderChars.
		if (sender.length() > 11) {
			if (logger.isDebugEnabled())
				logger.debug("isValidSender(" + sender + "): sender is too long, returning false");
			return false;
		}

		for (int i = 0; i < sender.length(); ++i) {
			char c = sender.charAt(i);
			int index = validSenderChars.indexOf(c);
			if (index < 0) {
				if (logger.isDebugEnabled())
					logger.debug("isValidSender(" + sender + "): sender has invalid char " + c + " at position "
							+ (i + 1) + ", returning false");
				return false;
			}
		}

		if (logger.isDebugEnabled())
			logger.debug("isValidSender(" + sender + "): sender seems ok, returning true");
		return true;
	}
}
