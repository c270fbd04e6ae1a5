package org.evdevia.fancymail.mail;

import java.util.Vector;

import javax.mail.internet.InternetAddress;

/**
 * Plain-text mail with To, Cc and Bcc lists. The constructor creates all three lists empty. The
 * setters accept null, and the add methods recreate a list that was set to null. The resolvers
 * iterate all three lists, so none may be null when the mail is converted.
 */
public class SimpleEMail implements IEMail
{

	/**
	 * This is the subject of the email.
	 */
	protected String subject = "";

	/**
	 * This is the sender's address
	 */
	protected InternetAddress sender = null;

	/**
	 * These are the "To:" recipients addresses
	 */
	protected Vector<InternetAddress> recipientsTo = null;

	/**
	 * These are the "Cc:" recipients addresses
	 */
	protected Vector<InternetAddress> recipientsCc = null;

	/**
	 * These are the (hidden) "Bcc:" recipients addresses
	 */
	protected Vector<InternetAddress> recipientsBcc = null;

	/**
	 * Has this mail already been sent?
	 */
	protected boolean sent = false;

	/**
	 * This is the transmission's report - be it success or a description of any
	 * trouble during Transmission.
	 * <p>
	 * This is initialized with a dummy text ("- (no transsmission tried yet)")
	 */
	protected String transmissionReport = "- (no transsmission tried yet)";

	/**
	 * This is the plain text body of this mail
	 */
	protected String body = null;

	/**
	 * Create an empty E-Mail.
	 */
	public SimpleEMail(String subj, InternetAddress sender_address)
	{
		super();
		// The "" default is overwritten here, so subject may be null; the resolvers send a null
		// subject as "".
		this.subject = subj;
		this.sender = sender_address;
		this.recipientsTo = new Vector<InternetAddress>();
		this.recipientsCc = new Vector<InternetAddress>();
		this.recipientsBcc = new Vector<InternetAddress>();
	}

	/**
	 * Set the sent/success status.
	 * 
	 * @param successDesc
	 *          description of success, sth like "OK"
	 */
	@Override
	public void setSent(String successDesc)
	{
		// Unlike setSent(boolean), setSent(String) and setUnsent(String) also overwrite the
		// transmission report.
		sent = true;
		transmissionReport = successDesc;
	}

	/**
	 * Set the unsent/failure status.
	 * 
	 * @param errorDesc
	 *          description of failure/error, sth like "Connect to smtp server
	 *          timed out"
	 */
	@Override
	public void setUnsent(String errorDesc)
	{
		sent = false;
		transmissionReport = errorDesc;
	}

	
	@Override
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

	public void setRecipientsBcc(Vector<InternetAddress> recipients_bcc)
	{
		this.recipientsBcc = recipients_bcc;
	}

	public void addRecipientBcc(InternetAddress recipient_bcc)
	{
		if (this.recipientsBcc == null)
			this.recipientsBcc = new Vector<InternetAddress>();
		this.recipientsBcc.add(recipient_bcc);
	}

	public Vector<InternetAddress> getRecipientsCc()
	{
		return recipientsCc;
	}

	public void setRecipientsCc(Vector<InternetAddress> recipients_cc)
	{
		this.recipientsCc = recipients_cc;
	}

	public void addRecipientCc(InternetAddress recipient_cc)
	{
		if (this.recipientsCc == null)
			this.recipientsCc = new Vector<InternetAddress>();
		this.recipientsCc.add(recipient_cc);
	}

	public Vector<InternetAddress> getRecipientsTo()
	{
		return recipientsTo;
	}

	public void setRecipientsTo(Vector<InternetAddress> recipients_to)
	{
		this.recipientsTo = recipients_to;
	}

	public void addRecipientTo(InternetAddress recipient_to)
	{
		if (this.recipientsTo == null)
			this.recipientsTo = new Vector<InternetAddress>();
		this.recipientsTo.add(recipient_to);
	}

	public InternetAddress getSender()
	{
		return sender;
	}

	public void setSender(InternetAddress sender)
	{
		this.sender = sender;
	}

	
	@Override
	public boolean isSent()
	{
		return sent;
	}

	/**
	 * Changes only the flag; the transmission report keeps its old text.
	 */
	protected void setSent(boolean sent)
	{
		this.sent = sent;
	}

	
	@Override
	public String getTransmissionReport()
	{
		return transmissionReport;
	}

	public void setTransmissionReport(String transmission_report)
	{
		this.transmissionReport = transmission_report;
	}

	/**
	 * @return the body
	 */
	public String getBody()
	{
		return body;
	}

	/**
	 * @param body
	 *          the body to set
	 */
	public void setBody(String body)
	{
		// The resolvers treat null and "" alike, as no body.
		this.body = body;
	}

}
