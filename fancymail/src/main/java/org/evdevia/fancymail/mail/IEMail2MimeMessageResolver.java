package org.evdevia.fancymail.mail;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * Same signature as the resolvers' fillMimeMessage: fill mime_msg from m, and reject mail types
 * that cannot be handled.
 */
public interface IEMail2MimeMessageResolver {
	/**
	 * This method modifies #mime_msg to include the E-Mail #m.
	 * 
	 * @param mime_msg
	 *          the MimeMessage we should construct
	 * @param m
	 *          the EMail we should copy data from into the MimeMessage
	 * @throws MessagingException
	 *           if urgent trouble comes up
	 * @throws EMailException
	 *           if m is of wrong EMail derivation type OR urgent trouble comes
	 *           up
	 */
	void fillMimeMessage(MimeMessage mime_msg, IEMail m) throws EMailException,
	    MessagingException;
}
