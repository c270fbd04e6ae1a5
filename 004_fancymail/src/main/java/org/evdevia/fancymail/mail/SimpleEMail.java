/*
 * Holds one plain-text e-mail: subject, sender, To/Cc/Bcc lists, body, and a delivery state made
 * of a sent flag and a report text. The constructor starts all three recipient lists empty. The
 * add methods recreate a list if a setter replaced it with null. The resolvers read these values
 * through the getters to build a MimeMessage.
 */
package org.evdevia.fancymail.mail;

import java.util.Vector;

import javax.mail.internet.InternetAddress;

public class SimpleEMail implements IEMail
{
	
	protected String subject = "";
	protected InternetAddress sender = null;
	protected Vector<InternetAddress> recipientsTo = null;
	protected Vector<InternetAddress> recipientsCc = null;
	protected Vector<InternetAddress> recipientsBcc = null;
	protected boolean sent = false;
	/**
	 * Report text that stays in place until setSent, setUnsent or setTransmissionReport replaces
	 * it.
	 */
	protected String transmissionReport = "- (no transsmission tried yet)";
	/**
	 * The body stays null until it is set; the resolvers treat null the same as an empty string.
	 */
	protected String body = null;
	
	public SimpleEMail(String subj, InternetAddress sender_address)
	{
		subject = subj;
		sender = sender_address;
		recipientsTo = new Vector<InternetAddress>();
		recipientsCc = new Vector<InternetAddress>();
		recipientsBcc = new Vector<InternetAddress>();
	}

	/**
	 * Sets the flag and the report together, so isSent and getTransmissionReport always describe
	 * the same attempt.
	 */
	public void setSent(String successDesc)
	{
		sent = true;
		transmissionReport = successDesc;
	}

	public void setUnsent(String errorDesc)
	{
		sent = false;
		transmissionReport = errorDesc;
	}

	public String getSubject()
	{
		return subject;
	}
	public void setSubject(String subject)
	{
		this.subject = subject;
	}
	public Vector<InternetAddress> getRecipientsBcc()
	{
		return recipientsBcc;
	}
	/**
	 * Stores the caller's vector reference rather than a copy, so the caller's later changes to
	 * that vector show here. Null is accepted.
	 */
	public void setRecipientsBcc(Vector<InternetAddress> recipients_bcc)
	{
		recipientsBcc = recipients_bcc;
	}
	/**
	 * Creates the list on first use if a setter left it null, so adding never fails for that
	 * reason.
	 */
	public void addRecipientBcc(InternetAddress recipient_bcc)
	{
		if (recipientsBcc == null)
			recipientsBcc = new Vector<InternetAddress>();
		recipientsBcc.add(recipient_bcc);
	}
	public Vector<InternetAddress> getRecipientsCc()
	{
		return recipientsCc;
	}
	public void setRecipientsCc(Vector<InternetAddress> recipients_cc)
	{
		recipientsCc = recipients_cc;
	}
	public void addRecipientCc(InternetAddress recipient_cc)
	{
		if (recipientsCc == null)
			recipientsCc = new Vector<InternetAddress>();
		recipientsCc.add(recipient_cc);
	}
	public Vector<InternetAddress> getRecipientsTo()
	{
		return recipientsTo;
	}
	public void setRecipientsTo(Vector<InternetAddress> recipients_to)
	{
		recipientsTo = recipients_to;
	}
	public void addRecipientTo(InternetAddress recipient_to)
	{
		if (recipientsTo == null)
			recipientsTo = new Vector<InternetAddress>();
		recipientsTo.add(recipient_to);
	}
	public InternetAddress getSender()
	{
		return sender;
	}
	public void setSender(InternetAddress sender)
	{
		this.sender = sender;
	}

	public boolean isSent()
	{
		return sent;
	}

	/**
	 * Unlike the public setSent(String), this changes only the flag and leaves the previous report
	 * text unchanged.
	 */
	protected void setSent(boolean sent)
	{
		this.sent = sent;
	}

	public String getTransmissionReport()
	{
		return transmissionReport;
	}

	public void setTransmissionReport(String transmission_report)
	{
		this.transmissionReport  = transmission_report;
	}

	public String getBody()
	{
		return body;
	}

	public void setBody(String body)
	{
		this.body = body;
	}
}
