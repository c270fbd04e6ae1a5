/*
 * Turns a SimpleAttachmentEMail into a multipart MIME message. The parent resolver's core step
 * sets subject, sender and recipients. This class then builds one part for the body text when
 * there is any, adds one part per attachment after it, and sets the whole multipart as the message
 * content.
 */
package org.evdevia.fancymail.mail;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleAttachmentEMail2MimeMessageResolver extends
    SimpleEMail2MimeMessageResolver implements IEMail2MimeMessageResolver
{
	private static final Logger log = LoggerFactory
	  .getLogger(SimpleAttachmentEMail2MimeMessageResolver.class);

	@Override
	public void fillMimeMessage(MimeMessage mm, IEMail m)
	    throws EMailException, MessagingException
	{
		log.debug("SimpleAttachmentEMail2MimeMessageResolver.fillMimeMessage() called");
		// isAssignableFrom accepts SimpleAttachmentEMail and any subclass of it; any other IEMail
		// is rejected before the message is touched.
		if (SimpleAttachmentEMail.class.isAssignableFrom(m.getClass()) == false)
			throw new EMailException(
			    getClass().getName()
			        + " cannot work with instance of "
			        + m.getClass()
			        + ", need instance of org.evdevia.fancymail.mail.SimpleEMail");
		SimpleAttachmentEMail sem = (SimpleAttachmentEMail) m;

		fillMimeMessageCore(mm, sem);

		MimeMultipart mmp = new MimeMultipart();

		// 1st add body text
		if ((sem.getBody() != null) && (sem.getBody().length() > 0))
		{
			MimeBodyPart mbp = new MimeBodyPart();
			mbp.setText(sem.getBody());
			mmp.addBodyPart(mbp);
		}

		// Each attachment's data source is wrapped in a DataHandler, so the part takes its bytes
		// and content type from it. The pretty name is used for both the description and the file
		// name mail clients show.
		for (IEMailAttachment attachment : sem.getAttachments())
		{
			MimeBodyPart mbp = new MimeBodyPart();
			mbp.setDataHandler(new DataHandler(attachment.getDataSource()));
			mbp.setDescription("Attachement " + attachment.getPrettyName(), "UTF8");
			mbp.setFileName(attachment.getPrettyName());
			mmp.addBodyPart(mbp);
		}

		mm.setContent(mmp);

		log.debug("SimpleEMail2MimeMessageResolver.fillMimeMessage() done");
	}

}
