package org.evdevia.fancymail.sending;

import java.util.Collection;
import java.util.Vector;

import org.evdevia.fancymail.mail.EMailException;
import org.evdevia.fancymail.mail.IEMail;
import org.evdevia.fancymail.mail.IEMail2MimeMessageResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mails wait in mailQueue and are handed out by getMailToSend. When the queue is empty, the
 * factory is asked for more. Set configuration before init().
 */
public class EMailEngine implements IEMailEngine
{

	private boolean initialized = false;

	private static final Logger log = LoggerFactory
	    .getLogger(EMailEngine.class);

	/**
	 * This is the thead executing periodically
	 */
	private SMTPThread smtpThread = null;

	private SMTPClient smtpClient = null;

	/**
	 * This is a reference for getting new mails every now and then.
	 */
	private IEMailFactory eMailFactory = null;

	/**
	 * This is a reference for reporting the sending-results every now and then
	 */
	private IEMailReportConsumer eMailReportConsumer = null;

	/**
	 * This is a reference for creating MimeMessage instances of a given E-Mail
	 * instance
	 */
	private IEMail2MimeMessageResolver eMail2MimeMessageResolver = null;

	/**
	 * This is the queue of mails to send
	 */
	private Vector<IEMail> mailQueue = new Vector<IEMail>();

	/**
	 * Defaults are localhost:25. These are read once, when SMTPClient first builds its session;
	 * later changes do not take effect.
	 */
	private String smtpHost = "localhost";
	
	private String smtpHost2;

	/**
	 * This is the interval for polling for new mails.
	 */
	private long pollIntervalMillis;

	/**
	 * This is the sleep time per sent mail.
	 */
	private long sleepPerMailMillis;

	private boolean disableSending;

	private String smtpUser = null;

	private String smtpPassword = null;

	private boolean smtpSSL = false;
	
	private int smtpPort = 25;

	public EMailEngine() throws EMailException
	{

	}

	
	@Override
	public synchronized void init() throws EMailException
	{

		log.info("EMailEngine.init() called");
		// Checked before the double-init test, so with sending disabled init() always returns and
		// creates no thread; queued mails are held.
		if (disableSending)
		{
			log.info("EMailEngine.init() sending is disabled, stop init()");
			return;
		}

		if (initialized)
		{
			log.error("EMailEngine.init(): Double init.");
			throw new EMailException("EMailEngine.init(): Double init.");
		}
		//
		// Check Non-Core fields
		//
		if (eMailFactory == null)
			eMailFactory = new DummyEMailFactory();
		// A missing factory or consumer gets a no-op default. The resolver gets no default and
		// must be set before init().
		if (eMailReportConsumer == null)
			eMailReportConsumer = new DummyEMailReportConsumer();
		//
		// Init queue
		//
		mailQueue = new Vector<IEMail>();
		//
		// Create client and thread
		//
		smtpClient = new SMTPClient(this, eMail2MimeMessageResolver);
		// The client keeps the resolver passed above. Calling setEMail2MimeMessageResolver after
		// init() does not reach it.
		smtpThread = new SMTPThread(this);
		//
		// Start thread
		//
		smtpThread.start();
		// Set only after the thread is running, so an exception above leaves the engine
		// uninitialized.
		initialized = true;

		log.info("EMailEngine.init() finished");
	}

	
	/**
	 * The join runs outside the engine lock, so the sending thread is not kept out of the
	 * synchronized methods while it finishes. Queued mails are not sent; only their count is
	 * logged.
	 */
	@Override
	public void uninit() throws EMailException, InterruptedException
	{
		log.info("EMailEngine.uninit() called");
		if (disableSending)
		{
			log.info("EMailEngine.uninit() sending was disabled, not Thread to stop");
			return;
		}

		//
		// Shutdown Thread
		//
		smtpThread.stopAndJoin();
		synchronized (this)
		{
			initialized = false;
			log.info("EMailEngine.uninit() finished, throwing away "
			    + mailQueue.size() + " mails from queue");
		}
	}

	
	@Override
	public synchronized void queueMail(IEMail m) throws EMailException
	{
		log.debug("EMailEngine.queueMail() called");
		if (m == null)
		{
			log.error("EMailEngine.queueMail(): mail==null.");
			throw new EMailException("EMailEngine.queueMail(): mail==null");
		}

		int oldQueueSize = mailQueue.size();
		mailQueue.add(m);
		// Wakes the thread only when the queue goes from empty to one mail; otherwise mails are
		// already waiting to be taken.
		if (oldQueueSize == 0 && smtpThread != null)
		{
			log.debug("EMailEngine.queueMail(): waking up smtp thread");
			smtpThread.wake();
		}
	}

	
	/**
	 * An empty collection is accepted and null is rejected. Like queueMail, the thread is woken
	 * when the queue was empty.
	 */
	@Override
	public synchronized void queueMails(Collection<? extends IEMail> mails) throws EMailException
	{
		log.debug("EMailEngine.queueMails() called");
		if (mails == null)
		{
			log.error("EMailEngine.queueMails(): mails==null.");
			throw new EMailException("EMailEngine.queueMails(): mails==null");
		}

		int oldQueueSize = mailQueue.size();
		mailQueue.addAll(mails);
		if (oldQueueSize == 0 && smtpThread != null)
			smtpThread.wake();
	}

	/**
	 * @see org.evdevia.fancymail.sending.IEMailEngine#getMailToSend()
	 */
	
	@Override
	public synchronized IEMail getMailToSend() throws EMailException
	{
		log.debug("EMailEngine.getMailToSend() called");
		// The factory is asked only when the queue is empty, and a null result counts as no mails.
		// Mails leave in the order they were added.
		if (mailQueue.size() == 0)
		{
			// Queue has run emtpy, ask eMailFactory for more mails
			if (eMailFactory != null)
			{
				Collection<? extends IEMail> moreMails = eMailFactory.getMailsToSend();
				if (moreMails != null)
					mailQueue.addAll(moreMails);
			}
		}

		// return next mail in queue, if any
		if (mailQueue.size() > 0)
		{
			IEMail m = mailQueue.elementAt(0);
			mailQueue.removeElementAt(0);
			log.debug("EMailEngine.getMailToSend(): returning mail");
			return m;
		}
		else
		{
			log.debug("EMailEngine.getMailToSend(): returning null");
			return null;
		}
	}

	
	/**
	 * Holds the engine lock for the whole send, including the 10-second retry wait, so queueMail
	 * and getMailToSend block meanwhile. Requires init().
	 */
	@Override
	public synchronized void sendMailNow(IEMail m) throws EMailException, InterruptedException
	{
		smtpClient.sendMailNow(m);
	}

	
	/**
	 * Not synchronized. With no consumer set, the report is dropped.
	 */
	@Override
	public void reportMailTransmissionAttempt(IEMail m)
	{
		if (eMailReportConsumer != null)
			eMailReportConsumer.reportMailTransmissionAttempt(m);
	}

	/**
	 * @return the pollIntervalMillis
	 */
	
	@Override
	public long getPollIntervalMillis()
	{
		return pollIntervalMillis;
	}

	/**
	 * @param pollIntervalMillis
	 *          the pollIntervalMillis to set
	 */
	
	@Override
	public void setPollIntervalMillis(long pollIntervalMillis)
	{
		this.pollIntervalMillis = pollIntervalMillis;
	}

	/**
	 * @return the sleepPerMailMillis
	 */
	
	@Override
	public long getSleepPerMailMillis()
	{
		return sleepPerMailMillis;
	}

	/**
	 * @param sleepPerMailMillis
	 *          the sleepPerMailMillis to set
	 */
	
	@Override
	public void setSleepPerMailMillis(long sleepPerMailMillis)
	{
		this.sleepPerMailMillis = sleepPerMailMillis;
	}

	/**
	 * @return the smtpHost
	 */
	
	@Override
	public String getSmtpHost()
	{
		return smtpHost;
	}

	/**
	 * @param smtpHost
	 *          the smtpHost to set
	 */
	
	@Override
	public void setSmtpHost(String smtpHost)
	{
		this.smtpHost = smtpHost;
	}

	/**
	 * @return the smtpHost2
	 */
	
	@Override
	public String getSmtpHost2()
	{
		return smtpHost2;
	}

	/**
	 * @param smtpHost2
	 *          the smtpHost2 to set
	 */
	
	@Override
	public void setSmtpHost2(String smtpHost2)
	{
		this.smtpHost2 = smtpHost2;
	}

	/**
	 * @param disableSending
	 *          the disableSending to set
	 */
	public void setDisableSending(boolean disableSending)
	{
		this.disableSending = disableSending;
	}

	/**
	 * @return the eMail2MimeMessageResolver
	 */
	public IEMail2MimeMessageResolver getEMail2MimeMessageResolver()
	{
		return eMail2MimeMessageResolver;
	}

	/**
	 * @param mail2MimeMessageResolver
	 *          the eMail2MimeMessageResolver to set
	 */
	public void setEMail2MimeMessageResolver(
	    IEMail2MimeMessageResolver mail2MimeMessageResolver)
	{
		this.eMail2MimeMessageResolver = mail2MimeMessageResolver;
	}

	/**
	 * @return the eMailFactory
	 */
	
	@Override
	public IEMailFactory getEMailFactory()
	{
		return eMailFactory;
	}

	/**
	 * @param mailFactory
	 *          the eMailFactory to set
	 */
	
	@Override
	public void setEMailFactory(IEMailFactory mailFactory)
	{
		this.eMailFactory = mailFactory;
	}

	/**
	 * @return the eMailReportConsumer
	 */
	
	@Override
	public IEMailReportConsumer getEMailReportConsumer()
	{
		return eMailReportConsumer;
	}

	/**
	 * @param mailReportConsumer
	 *          the eMailReportConsumer to set
	 */
	
	@Override
	public void setEMailReportConsumer(IEMailReportConsumer mailReportConsumer)
	{
		this.eMailReportConsumer = mailReportConsumer;
	}

	
	@Override
	public String getSmtpUser()
	{
		return smtpUser;
	}

	/**
	 * @param smtpUser the smtpUser to set
	 */
	
	@Override
	public void setSmtpUser(String smtpUser)
	{
		this.smtpUser = smtpUser;
	}

	/**
	 * @return the smtpPassword
	 */
	
	@Override
	public String getSmtpPassword()
	{
		return smtpPassword;
	}

	/**
	 * @param smtpPassword the smtpPassword to set
	 */
	
	@Override
	public void setSmtpPassword(String smtpPassword)
	{
		this.smtpPassword = smtpPassword;
	}

	/**
	 * @return the smtpSSL
	 */
	
	@Override
	public boolean isSmtpSSL()
	{
		return smtpSSL;
	}

	/**
	 * @param useSSL the smtpSSL to set
	 */
	
	@Override
	public void setSmtpSSL(boolean useSSL)
	{
		this.smtpSSL = useSSL;
	}
	
	
	/**
	 * Authentication is used only when both user and password are non-empty. A user with an empty
	 * password sends unauthenticated.
	 */
	@Override
	public boolean isUseAuth() {
		return this.getSmtpUser() != null && this.getSmtpUser().length() > 0 && this.getSmtpPassword() != null && this.getSmtpPassword().length() > 0;
	}

	/**
	 * @return the smtpPort
	 */
	
	@Override
	public int getSmtpPort()
	{
		return smtpPort;
	}

	/**
	 * @param smtpPort the smtpPort to set
	 */
	public void setSmtpPort(int smtpPort)
	{
		this.smtpPort = smtpPort;
	}
	
	
	/**
	 * Requires a prior init() with sending enabled, since the thread is created there.
	 */
	@Override
	public void wake() {
		this.smtpThread.wake();
	}
	
}
