package org.evdevia.fancymail.sending;

import java.util.Collection;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.evdevia.fancymail.mail.EMailException;
import org.evdevia.fancymail.mail.IEMail;
import org.evdevia.fancymail.mail.IEMail2MimeMessageResolver;

/**
 * Queues mails in memory and hands them to one SMTPThread, which fetches them through
 * getMailToSend. Interval and log settings must be set before init, because SMTPThread and
 * SMTPClient copy them when they are built.
 */
public class EMailEngine implements IEMailEngine {
	private boolean initialized = false;
	private static Log log = LogFactory.getLog(EMailEngine.class);

	private SMTPThread smtpThread = null;
	private SMTPClient smtpClient = null;
	private IEMailFactory eMailFactory = null;
	private IEMailReportConsumer eMailReportConsumer = null;
	private IEMail2MimeMessageResolver eMail2MimeMessageResolver = null;

	/** Queue for eMails to send */
	private Vector<IEMail> mailQueue = new Vector<IEMail>();
	
	private String smtpHost = "localhost";
	private String smtpHost2;
	private long pollIntervalMillis;
	private long sleepPerMailMillis;
	private boolean disableSending;

	public EMailEngine() throws EMailException {
	}

	public synchronized void init() throws EMailException {
		log.info("EMailEngine.init() called");
		// With sending disabled, no client or thread is created, queued mails are held, and uninit
		// also returns early.
		if (disableSending) {
			log.info("EMailEngine.init() sending is disabled, stop init()");
			return;
		}
		if (initialized) {
			log.error("EMailEngine.init(): Double init.");
			throw new EMailException("EMailEngine.init(): Double init.");
		}
		
		if (eMailFactory == null)
			eMailFactory = new DummyEMailFactory();
		if (eMailReportConsumer == null)
			eMailReportConsumer = new DummyEMailReportConsumer();
		// The queue must exist before the thread starts, because run() calls getMailToSend at
		// once.
		mailQueue = new Vector<IEMail>();
		smtpClient = new SMTPClient(this, eMail2MimeMessageResolver);
		smtpThread = new SMTPThread(this);
		smtpThread.start();
		initialized = true;
		log.info("EMailEngine.init() finished");
	}
	
	public synchronized void uninit() throws EMailException {
		log.info("EMailEngine.uninit() called");
		if (disableSending) {
			log.info("EMailEngine.uninit() sending was disabled, not Thread to stop");
			return;
		}
		// This only asks the thread to stop; it exits after its current send or wait. Mails still
		// queued are not sent, and a later init builds a new queue and thread.
		smtpThread.requestStop();
		initialized = false;
		log.info("EMailEngine.uninit() finished, throwing away " + mailQueue.size() + " mails from queue");
	}
	
	/**
	 * Appends the given mail to the in-memory send queue and wakes up the
	 * SMTP thread if the queue was empty.
	 * 
	 * @param eMail
	 *            The E-Mail
	 * @throws EMailException
	 *             In case anything went wrong.
	 * 
	 * @see SMTPThread
	 */
	public synchronized void queueMail(IEMail eMail) throws EMailException {
		log.debug("EMailEngine.queueMail() called");
		if (eMail == null) {
			log.error("EMailEngine.queueMail(): mail==null.");
			throw new EMailException("EMailEngine.queueMail(): mail==null");
		}
		int oldQueueSize = mailQueue.size();
		mailQueue.add(eMail);
		// The thread is interrupted only when the queue was empty, because then it may be in its
		// poll wait. The interrupt makes it fetch at once instead of waiting out the poll
		// interval. With a non-empty queue, the thread reaches the new mail without a wake-up.
		if (oldQueueSize == 0 && smtpThread != null) {
			log.debug("EMailEngine.queueMail(): waking up smtp thread");
			smtpThread.interrupt();
		}
	}

	/**
	 * Appends all given mails to the in-memory send queue.
	 * 
	 * @param eMails
	 *            The mails to queue.
	 * @throws EMailException
	 *             In case anything went wrong.
	 */
	public synchronized void queueMails(Collection<? extends IEMail> eMails) throws EMailException {
		log.debug("EMailEngine.queueMails() called");
		if (eMails == null) {
			log.error("EMailEngine.queueMails(): mails==null.");
			throw new EMailException("EMailEngine.queueMails(): mails==null");
		}
		int oldQueueSize = mailQueue.size();
		mailQueue.addAll(eMails);
		if (oldQueueSize == 0 && smtpThread != null)
			smtpThread.interrupt();
	}

	/**
	 * Fetches the next mail to send from the queue, refilling the queue from
	 * the mail factory if it is empty.
	 * 
	 * @return The mail to send in case something should be sent. If
	 *         nothing is to be send, <code>null</code> is returned.
	 * 
	 * @throws EMailException
	 *             In case anything went wrong.
	 */
	public synchronized IEMail getMailToSend() throws EMailException {
		log.debug("EMailEngine.getMailToSend() called");
		// The factory is asked only when the queue is empty, so queued mails go out before newly
		// produced ones. A null result adds nothing.
		if (mailQueue.size() == 0) {
			if (eMailFactory != null) {
				Collection<? extends IEMail> moreMails = eMailFactory.getMailsToSend();
				if (moreMails != null)
					mailQueue.addAll(moreMails);
			}
		}
		if (mailQueue.size() > 0) {
			// Takes from the front, so mails go out in the order they were queued.
			IEMail eMail = mailQueue.elementAt(0);
			mailQueue.removeElementAt(0);
			log.debug("EMailEngine.getMailToSend(): returning mail");
			return eMail;
		}
		log.debug("EMailEngine.getMailToSend(): returning null");
		return null;
	}

	/**
	 * Holds the engine lock for the whole send, including SMTPClient's retry pause. Callers of
	 * queueMail and getMailToSend wait until it returns.
	 */
	public synchronized void sendMailNow(IEMail eMail) throws EMailException {
		smtpClient.sendMailNow(eMail);
	}

	/**
	 * Not synchronized. A null consumer, possible after setEMailReportConsumer(null), drops the
	 * report.
	 */
	public void reportMailTransmissionAttempt(IEMail eMail) {
		if (eMailReportConsumer != null) // It's ok if it is null
			eMailReportConsumer.reportMailTransmissionAttempt(eMail);
	}

	/** Getter/Setter at will */
	public long getPollIntervalMillis() {
		return pollIntervalMillis;
	}

	public void setPollIntervalMillis(long pollIntervalMillis) {
		this.pollIntervalMillis = pollIntervalMillis;
	}

	public long getSleepPerMailMillis() {
		return sleepPerMailMillis;
	}

	public void setSleepPerMailMillis(long sleepPerMailMillis) {
		this.sleepPerMailMillis = sleepPerMailMillis;
	}

	public String getSmtpHost() {
		return smtpHost;
	}

	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	public String getSmtpHost2() {
		return smtpHost2;
	}

	public void setSmtpHost2(String smtpHost2) {
		this.smtpHost2 = smtpHost2;
	}

	public void setDisableSending(boolean disableSending) {
		this.disableSending = disableSending;
	}

	public Log getLog() {
		return log;
	}

	/**
	 * Replaces the static log shared by all engines. SMTPClient and SMTPThread take the log from
	 * the engine when they are built.
	 */
	public void setLog(Log log) {
		EMailEngine.log = log;
	}

	public IEMail2MimeMessageResolver getEMail2MimeMessageResolver() {
		return eMail2MimeMessageResolver;
	}

	public void setEMail2MimeMessageResolver(
			IEMail2MimeMessageResolver mail2MimeMessageResolver) {
		eMail2MimeMessageResolver = mail2MimeMessageResolver;
	}

	public IEMailFactory getEMailFactory() {
		return eMailFactory;
	}

	public void setEMailFactory(IEMailFactory mailFactory) {
		eMailFactory = mailFactory;
	}

	public IEMailReportConsumer getEMailReportConsumer() {
		return eMailReportConsumer;
	}

	public void setEMailReportConsumer(IEMailReportConsumer mailReportConsumer) {
		eMailReportConsumer = mailReportConsumer;
	}
}
