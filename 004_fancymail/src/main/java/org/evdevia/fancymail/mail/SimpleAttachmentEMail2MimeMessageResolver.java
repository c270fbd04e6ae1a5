/*
 * Turns a SimpleAttachmentEMail into a multipart MimeMessage. It reuses the inherited
 * fillMimeMessageCore for the subject, sender and recipients, then builds its own content: an
 * optional text part followed by one part per attachment, in list order. This replaces the single
 * text body that the parent class would set.
 */
package org.evdevia.fancymail.mail;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleAttachmentEMail2MimeMessageResolver extends SimpleEMail2MimeMessageResolver implements IEMail2MimeMessageResolver
{
	private static Log log = LogFactory.getLog(SimpleAttachmentEMail2MimeMessageResolver.class);
	
	public SimpleAttachmentEMail2MimeMessageResolver()
	{
		
	}

	@Override
	public void fillMimeMessage(MimeMessage mimeMessage, IEMail eMail) throws EMailException, MessagingException
	{
		log.debug("SimpleAttachmentEMail2MimeMessageResolver.fillMimeMessage() called");
		// isAssignableFrom accepts SimpleAttachmentEMail and its subclasses; any other type is
		// rejected before any header is written.
		if (!SimpleAttachmentEMail.class.isAssignableFrom(eMail.getClass()))
		{
			throw new EMailException(this.getClass().getName() + " cannot work with instance of " + eMail.getClass() + ", need instance of org.evdevia.fancymail.mail.SimpleEMail");
		}
		
		SimpleAttachmentEMail simpleAttachmentEMail = (SimpleAttachmentEMail) eMail;
		
		fillMimeMessageCore(mimeMessage, simpleAttachmentEMail);

		MimeMultipart mimeMultipart = new MimeMultipart();
		
		// A null or empty body adds no text part, so an e-mail with no body and no attachments
		// ends up with an empty multipart.
		if (simpleAttachmentEMail.getBody() != null && simpleAttachmentEMail.getBody().length() > 0)
		{
			MimeBodyPart bodyPart = new MimeBodyPart();
			bodyPart.setText(simpleAttachmentEMail.getBody());
			mimeMultipart.addBodyPart(bodyPart);
		}

		for (IEMailAttachment eMailAttachment : simpleAttachmentEMail.getAttachments())
		{
			MimeBodyPart attachmentPart = new MimeBodyPart();
			// Each part's bytes come from the attachment's DataSource, so the content type is
			// whatever that source reports.
			attachmentPart.setDataHandler(new DataHandler(eMailAttachment.getDataSource()));
			// The description is encoded with the "UTF8" charset, and the pretty name becomes the
			// file name that mail clients show.
			attachmentPart.setDescription("Attachement " + eMailAttachment.getPrettyName(), "UTF8");
			attachmentPart.setFileName(eMailAttachment.getPrettyName());
			mimeMultipart.addBodyPart(attachmentPart);
		}
		
		mimeMessage.setContent(mimeMultipart);
		
		log.debug("SimpleEMail2MimeMessageResolver.fillMimeMessage() done");
	}
}
