package org.evdevia.fancymail.util;

import org.evdevia.fancymail.sms.SMSException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility classes to work with telephone numbers and sms' at the moment, this
 * is only a bundle of static functions.
 * 
 */
public class SMSTools {

    protected final static Logger log = LoggerFactory.getLogger(SMSTools.class);
    /**
     * Indexes 0 to 9 are the digits that are kept; the remaining characters are separators that
     * normalization drops.
     */
    public static final String validTelephoneNumberChars = "0123456789-()/ ";
    public static final String validSenderChars = "0123456789.-_ abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Normalize telephone number to E.164
     * 
     * @param telnr
     *            The telephone number to be normalized
     * @param defaultCountryCode
     *            The default country code to use if the number starts with a
     *            single '0'
     * @throws SMSException
     */
    public static String normalizeTelephoneNumber(String telnr, String defaultCountryCode) throws SMSException {
        if (log.isDebugEnabled()) log.debug("normalizeTelephoneNumber(" + telnr + "," + defaultCountryCode + ") called");
        if (telnr == null) {
            if (log.isDebugEnabled()) log.debug("normalizeTelephoneNumber(" + telnr + "," + defaultCountryCode + "): telnr==null, throwing Exception");
            throw new SMSException("telnr==null not allowed");
        }
        if (telnr.length() == 0) {
            if (log.isDebugEnabled()) log.debug("normalizeTelephoneNumber(" + telnr + "," + defaultCountryCode + "): empty telnr, throwing Exception");
            throw new SMSException("empty telnr not allowed");
        }
        if (defaultCountryCode == null) {
            if (log.isDebugEnabled()) log.debug("normalizeTelephoneNumber(" + telnr + "," + defaultCountryCode + "): defaultCountryCode==null, replacing by empty string");
            defaultCountryCode = "";
        }

        // make defaultCC normalized too
        StringBuffer sb = new StringBuffer();
        int i;
        for (i = 0; i < defaultCountryCode.length(); i++) {
            char c = defaultCountryCode.charAt(i);
            // Only digits are accepted here (index 0 to 9), which also keeps '$' and '\' out of
            // the replaceFirst replacement below.
            int n = validTelephoneNumberChars.indexOf(c);
            if (n < 0 || n > 9) throw new SMSException("Invalid char " + c + " at position " + (i + 1) + " of defaultCountryCode " + defaultCountryCode);
            sb.append(c);
        }
        String defaultCC = sb.toString();
        if (log.isDebugEnabled()) log.debug("normalizeTelephoneNumber(" + telnr + "," + defaultCountryCode + "): defaultCountryCode telnr to " + defaultCC);

        // first normalize telnr to 012387663
        sb = new StringBuffer();
        i = 0;
        while (i < telnr.length()) {
            char c = telnr.charAt(i);
            int n = validTelephoneNumberChars.indexOf(c);
            // A '+' counts only before any digit; leading separators are not appended, so " +43"
            // is still accepted.
            if (sb.length() == 0 && c == '+') {
                sb.append(c);
                i++;
                continue;
            }
            // Characters outside the list reject the whole number; separators (index 10 and up)
            // are skipped.
            if (n < 0) throw new SMSException("Invalid char " + c + " at position " + (i + 1) + " of telnr " + telnr);
            if (n < 10) sb.append(c);
            i++;
        }
        String normalizedNr = sb.toString();

        // special handling for '00' and '0'
        normalizedNr = normalizedNr.replaceFirst("^00", "+").replaceFirst("^0", "+" + defaultCountryCode);

        // Input made only of separators, e.g. "()", leaves nothing and is rejected here.
        if (normalizedNr.length() == 0) {
            if (log.isDebugEnabled()) log.debug("normalizeTelephoneNumber(" + telnr + "," + defaultCountryCode + "): normalizedNr is empty, throwing Exception");
            throw new SMSException("normalized number is empty, this is not allowed");
        }
        if (log.isDebugEnabled()) log.debug("normalizeTelephoneNumber(" + telnr + "," + defaultCountryCode + "): normalized telnr to " + normalizedNr);

        return normalizedNr;
    }

    /**
     * Tries to normalize the telephone number with an empty default country
     * code. If no SMSException is thrown, return true.
     * 
     * @param telnr
     *            The telephone number to be checked
     * @return true if normalising works, false else
     */
    public static boolean isValidNumber(String telnr) {
        if (log.isDebugEnabled()) log.debug("isValidNumber(" + telnr + ") called" + ", delegating to normalizeTelephoneNumber");
        try {
            // An empty default country code leaves a national number as "+" followed by its
            // digits, which still counts as valid.
            normalizeTelephoneNumber(telnr, "");
        }
        catch (SMSException e) {
            return false;
        }
        return true;
    }

    /**
     * Checks if sender may be used as a number or character combination as
     * sender in SMS.
     * 
     * @param sender
     * @return true if sender may be used as sender
     */
    public static boolean isValidSender(String sender) {
        if (log.isDebugEnabled()) log.debug("isValidSender(" + sender + ") called");
        // not null
        if (sender == null) {
            if (log.isDebugEnabled()) log.debug("isValidSender(" + sender + "): sender==null, returning false");
            return false;
        }
        // not empty
        if (sender.length() == 0) {
            if (log.isDebugEnabled()) log.debug("isValidSender(" + sender + "): sender is empty, returning false");
            return false;
        }

        if (log.isDebugEnabled()) log.debug("isValidSender(" + sender + "): letting isValidNumber check for a valid number");
        // satisfies normalizeTelephoneNumber
        if (isValidNumber(sender)) {
            if (log.isDebugEnabled()) log.debug("isValidSender(" + sender + "): sender satisfied normalizer, returning true");
            return true;
        }

        // not too long
        if (sender.length() > 11) {
            if (log.isDebugEnabled()) log.debug("isValidSender(" + sender + "): sender is too long, returning false");
            return false;
        }

        // contains only valid characters
        for (int i = 0; i < sender.length(); i++) {
            char c = sender.charAt(i);
            // Text senders may contain only ASCII letters, digits, '.', '-', '_' and space.
            if (validSenderChars.indexOf(c) < 0) {
                if (log.isDebugEnabled()) log.debug("isValidSender(" + sender + "): sender has invalid char " + c + " at position " + (i + 1) + ", returning false");
                return false;
            }
        }

        if (log.isDebugEnabled()) log.debug("isValidSender(" + sender + "): sender seems ok, returning true");
        return true;
    }

}
