/*
 * A plain e-mail with an ordered list of attachments. SimpleAttachmentEMail2MimeMessageResolver
 * turns each attachment into one MIME part, in list order.
 */
package org.evdevia.fancymail.mail;

import java.util.Vector;

import javax.mail.internet.InternetAddress;

public class SimpleAttachmentEMail extends SimpleEMail
{
	protected Vector<IEMailAttachment> attachments = new Vector<IEMailAttachment>();

	public SimpleAttachmentEMail(String subj, InternetAddress sender_address)
	{
		super(subj, sender_address);
	}

	public Vector<IEMailAttachment> getAttachments()
	{
		return attachments;
	}

	/**
	 * Replaces the list reference; if null is passed, addAttachment then throws
	 * NullPointerException.
	 */
	public void setAttachments(Vector<IEMailAttachment> attachments)
	{
		this.attachments = attachments;
	}
	
	public void addAttachment(IEMailAttachment attachment)
	{
		attachments.add(attachment);
	}
}
