package org.evdevia.fancymail.sending;

import java.util.Collection;

import org.evdevia.fancymail.mail.EMailException;
import org.evdevia.fancymail.mail.IEMail;

/**
 * Lifecycle: set configuration, call init() once, queue or send mails, then call uninit().
 */
public interface IEMailEngine
{
	/**
	 * This method must be called once before queueMail, queueMails,
	 * getMailToSend(), sendMailNow() are first called. This method must be called
	 * only once for any given EMailEngine instance!
	 * 
	 * @throws EMailException
	 *           if the engine could not be initialized.
	 */
	void init() throws EMailException;

	/**
	 * This method must be called before exiting the VM. It stops operation of the
	 * EMailEngine.
	 * 
	 * @throws EMailException
	 *           if the engine could not be stopped.
	 * @throws InterruptedException
	 *           if interrupted while waiting for the sending thread to stop
	 */
	void uninit() throws EMailException, InterruptedException;

	/**
	 * Enqueue the mail to be sent ASAP
	 * 
	 * @param m
	 *          the mail to send
	 */
	void queueMail(IEMail m) throws EMailException;

	/**
	 * Enqueue the mails to be sent ASAP
	 * 
	 * @param mails
	 *          the mails to send
	 */
	void queueMails(Collection<? extends IEMail> mails) throws EMailException;

	/**
	 * Returns the next mail to send, or null when none is available.
	 */
	IEMail getMailToSend() throws EMailException;

	/**
	 * Sends m at once, bypassing the queue. It may block during a retry wait, hence
	 * InterruptedException.
	 */
	void sendMailNow(IEMail m) throws EMailException, InterruptedException;

	/**
	 * Passes m on to the report consumer, if one is set.
	 */
	void reportMailTransmissionAttempt(IEMail m);

	long getPollIntervalMillis();

	void setPollIntervalMillis(long pollIntervalMillis);

	long getSleepPerMailMillis();

	void setSleepPerMailMillis(long sleepPerMailMillis);

	String getSmtpHost();

	void setSmtpHost(String smtpHost);

	String getSmtpHost2();

	void setSmtpHost2(String smtpHost2);

	IEMailFactory getEMailFactory();

	void setEMailFactory(IEMailFactory mailFactory);

	IEMailReportConsumer getEMailReportConsumer();

	void setEMailReportConsumer(IEMailReportConsumer mailReportConsumer);

	/**
	 * @return the smtpUser
	 */
	String getSmtpUser();

	/**
	 * @param smtpUser
	 *          the smtpUser to set
	 */
	void setSmtpUser(String smtpUser);

	/**
	 * @return the smtpPassword
	 */
	String getSmtpPassword();

	/**
	 * @param smtpPassword
	 *          the smtpPassword to set
	 */
	void setSmtpPassword(String smtpPassword);

	/**
	 * @return the smtpSSL
	 */
	boolean isSmtpSSL();

	/**
	 * @param useSSL
	 *          whether or not we use SSL to send out the mails
	 */
	void setSmtpSSL(boolean useSSL);

	/**
	 * @return true, if we use authorization, false otherwise
	 */
	boolean isUseAuth();
	
	/**
	 * @return the SMTP port 
	 */
	int getSmtpPort();
	
	/**
	 * Prompts the sending thread, as queueMail does when the queue was empty.
	 */
	void wake();
}
