/*
 * Copies a SimpleEMail into a MimeMessage as a single plain-text body. fillMimeMessage checks the
 * type, calls fillMimeMessageCore for the headers, then sets the text. The attachment subclass
 * calls the same core method and builds multipart content instead.
 */
package org.evdevia.fancymail.mail;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleEMail2MimeMessageResolver implements IEMail2MimeMessageResolver
{
	private static Log log = LogFactory.getLog(SimpleEMail2MimeMessageResolver.class);

	public void fillMimeMessage(MimeMessage mimeMessage, IEMail eMail) throws EMailException, MessagingException
	{
		log.debug("SimpleEMail2MimeMessageResolver.fillMimeMessage() called");
		// Subclasses pass this check too, so a SimpleAttachmentEMail given here is sent as text
		// only and its attachments are dropped.
		if (!SimpleEMail.class.isAssignableFrom(eMail.getClass()))
		{
			throw new EMailException(this.getClass().getName() + " cannot work with instance of " + eMail.getClass() + ", need instance of org.evdevia.fancymail.mail.SimpleEMail");
		}
		
		SimpleEMail simpleEMail = (SimpleEMail) eMail;
		
		fillMimeMessageCore(mimeMessage, simpleEMail);

		// A null or empty body becomes empty text, so the message always gets a content part.
		if (simpleEMail.getBody() != null && simpleEMail.getBody().length() > 0)
		{
			mimeMessage.setText(simpleEMail.getBody());
		}
		else
		{
			mimeMessage.setText("");
		}
		
		log.debug("SimpleEMail2MimeMessageResolver.fillMimeMessage() done");
	}

	/**
	 * Recipients are appended with addRecipient rather than replaced, so filling the same
	 * MimeMessage twice lists each address twice.
	 */
	protected void fillMimeMessageCore(MimeMessage mimeMessage, SimpleEMail simpleEMail)
			throws EMailException, MessagingException
	{
		// A non-empty subject is encoded as UTF-8; a null or empty subject becomes an empty
		// Subject header.
		if (simpleEMail.getSubject() != null && simpleEMail.getSubject().length() > 0)
		{
			mimeMessage.setSubject(simpleEMail.getSubject(), "UTF-8");
		}
		else
		{
			mimeMessage.setSubject("");
		}

		// Fills the From header.
		mimeMessage.setFrom(simpleEMail.getSender());

		for (InternetAddress recipientTo : simpleEMail.getRecipientsTo())
		{
			mimeMessage.addRecipient(Message.RecipientType.TO, recipientTo);
		}

		for (InternetAddress recipientCc : simpleEMail.getRecipientsCc())
		{
			mimeMessage.addRecipient(Message.RecipientType.CC, recipientCc);
		}

		for (InternetAddress recipientBcc : simpleEMail.getRecipientsBcc())
		{
			mimeMessage.addRecipient(Message.RecipientType.BCC, recipientBcc);
		}
	}
	
	

}
