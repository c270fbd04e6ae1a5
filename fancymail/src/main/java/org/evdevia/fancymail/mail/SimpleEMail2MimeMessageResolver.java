/*
 * Copies a SimpleEMail into a plain-text MimeMessage. fillMimeMessage checks the mail's type, then
 * fillMimeMessageCore sets the header fields, and last the body becomes the message text.
 * Subclasses reuse fillMimeMessageCore and set their own content afterwards.
 */
package org.evdevia.fancymail.mail;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleEMail2MimeMessageResolver implements
    IEMail2MimeMessageResolver
{
	private static final Logger log = LoggerFactory
	  .getLogger(SimpleEMail2MimeMessageResolver.class);

	
	@Override
	public void fillMimeMessage(MimeMessage mm, IEMail m)
	    throws EMailException, MessagingException
	{
		log.debug("SimpleEMail2MimeMessageResolver.fillMimeMessage() called");
		if (SimpleEMail.class.isAssignableFrom(m.getClass()) == false)
			throw new EMailException(
			    getClass().getName()
			    + " cannot work with instance of " + m.getClass()
			    + ", need instance of org.evdevia.fancymail.mail.SimpleEMail");

		SimpleEMail sem = (SimpleEMail) m;
		fillMimeMessageCore(mm, sem);

		// setText is called on both branches, so the message always ends up with a text content,
		// empty when the body is null or empty.
		if ((sem.getBody() != null) && (sem.getBody().length() > 0))
			mm.setText(sem.getBody());
		else
			mm.setText("");
		
		log.debug("SimpleEMail2MimeMessageResolver.fillMimeMessage() done");
	}

	/**
	 * Sets headers only; the content is left to the caller. Each recipient vector is iterated
	 * directly, so all three must be non-null.
	 */
	protected void fillMimeMessageCore(MimeMessage mm, SimpleEMail sem)
	    throws EMailException, MessagingException
	{
		// Only a non-empty subject is set with the UTF-8 charset; a null or empty one becomes an
		// empty string.
		if ((sem.getSubject() != null) && (sem.getSubject().length() > 0))
			mm.setSubject(sem.getSubject(), "UTF-8");
		else
			mm.setSubject("");

		// Sender
		mm.setFrom(sem.getSender());

		// Recipients (To)
		for (InternetAddress ia : sem.getRecipientsTo())
		{
			mm.addRecipient(Message.RecipientType.TO, ia);
		}

		// Recipients (Cc)
		for (InternetAddress ia : sem.getRecipientsCc())
			mm.addRecipient(Message.RecipientType.CC, ia);

		// Recipients (Bcc)
		for (InternetAddress ia : sem.getRecipientsBcc())
			mm.addRecipient(Message.RecipientType.BCC, ia);

	}

}
