/*
 * Declares how an e-mail's subject, addresses and content are copied into a JavaMail MimeMessage.
 */
package org.evdevia.fancymail.mail;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public interface IEMail2MimeMessageResolver
{
	public void fillMimeMessage(MimeMessage mimeMessage, IEMail eMail) throws EMailException, MessagingException;
}
