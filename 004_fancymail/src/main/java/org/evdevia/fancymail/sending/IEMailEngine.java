package org.evdevia.fancymail.sending;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.evdevia.fancymail.mail.EMailException;
import org.evdevia.fancymail.mail.IEMail;

/**
 * Queue-based mail sender. Mails are queued or pulled from an IEMailFactory, sent by a background
 * thread and reported to an IEMailReportConsumer.
 */
public interface IEMailEngine {
	public void init() throws EMailException;

	public void uninit() throws EMailException;

	
	/**
	 * Appends the given mail to the send queue.
	 * 
	 * @param eMail
	 *            The E-Mail
	 * @throws EMailException
	 *             In case anything went wrong.
	 * 
	 * @see SMTPThread
	 */
	public abstract void queueMail(IEMail eMail) throws EMailException;

	/**
	 * Appends all given mails to the send queue.
	 * 
	 * @param mails
	 *            The mails to queue.
	 * @throws EMailException
	 *             In case anything went wrong.
	 */
	public abstract void queueMails(Collection<? extends IEMail> mails) throws EMailException;

	/**
	 * Fetches the next mail to send from the queue.
	 * 
	 * @return The mail to send in case something should be sent. If
	 *         nothing is to be send, <code>null</code> is returned.
	 * 
	 * @throws EMailException
	 *             In case anything went wrong.
	 */
	public abstract IEMail getMailToSend() throws EMailException;

	/**
	 * In EMailEngine this sends on the calling thread and bypasses the queue.
	 */
	public void sendMailNow(IEMail eMail) throws EMailException;

	/**
	 * Called after each send attempt, whether it succeeded or not; the outcome is recorded on the
	 * mail.
	 */
	public void reportMailTransmissionAttempt(IEMail eMail);

	public long getPollIntervalMillis();

	public void setPollIntervalMillis(long pollIntervalMillis);

	public long getSleepPerMailMillis();

	public void setSleepPerMailMillis(long sleepPerMailMillis);

	public String getSmtpHost();

	public void setSmtpHost(String smtpHost);

	public String getSmtpHost2();

	public void setSmtpHost2(String smtpHost2);

	public Log getLog();

	public void setLog(Log log);

	public IEMailFactory getEMailFactory();

	public void setEMailFactory(IEMailFactory mailFactory);

	public IEMailReportConsumer getEMailReportConsumer();

	public void setEMailReportConsumer(IEMailReportConsumer mailReportConsumer);

}
