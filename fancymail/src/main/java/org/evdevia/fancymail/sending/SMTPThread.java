package org.evdevia.fancymail.sending;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.evdevia.fancymail.mail.EMailException;
import org.evdevia.fancymail.mail.IEMail;
import org.evdevia.fancymail.util.ThreadStopper;

/**
 * Worker loop that takes mails from the engine one at a time and sends them. Between rounds it
 * waits in the ThreadStopper, whose wait returns true once a stop has been requested.
 */
public class SMTPThread extends Thread {
	private EMailEngine eMailEngine = null;
	private long sleepPerMailMillis = 0;
	private long pollIntervalMillis = 42000;

	/** The log-component */
	private static Log log = LogFactory.getLog(SMTPThread.class);

	/**
	 * Constructor. Sets up the SMTPThread. It's not started, though, you need
	 * to call start() to do this.
	 * 
	 * @param mailEngine
	 *            The mail engine to fetch mails from and send them with.
	 *            
	 * @throws EMailException
	 *             In case something went wrong.
	 */
	public SMTPThread(EMailEngine mailEngine) throws EMailException {
		this.eMailEngine = mailEngine;
		// Copied once; later changes to the engine's intervals do not affect a running thread.
		sleepPerMailMillis = mailEngine.getSleepPerMailMillis();
		pollIntervalMillis = mailEngine.getPollIntervalMillis();
		setName("SMTPThread");
		stopper = new ThreadStopper();
	}

	private ThreadStopper stopper;
	/**
	 * Communicate a stopping request to the thread, this has to be done by the user.
	 */
	public void requestStop() {
		stopper.requestStop();
	}

	/**
	 * Ends a poll or per-mail wait early, so a newly queued mail is fetched at once.
	 */
	public void wake() {
		stopper.resume();
	}

	/**
	 * Requests the stop, then waits until the main loop has finished.
	 */
	public void stopAndJoin() throws InterruptedException {
		requestStop();
		join();
	}

	/**
	 * The main body of the thread, do not use by yourself !
	 */
	@Override
	public void run() {
		log.info("SMTPThread.run(): Starting main loop.");
		IEMail eMail = null;
		while (!stopper.isToBeFinished()) {
			try {
				eMail = null;
				log.debug("SMTPThread.run(): Searching for mail.");
				eMail = eMailEngine.getMailToSend();
				if (eMail != null) {
					log.debug("SMTPThread.run(): Sending mail.");
					eMailEngine.sendMailNow(eMail);
					// Reported whatever the outcome, because SMTP failures are recorded on the
					// mail rather than thrown.
					eMailEngine.reportMailTransmissionAttempt(eMail);
					// A value of zero or less sends the next mail without a pause.
					if (sleepPerMailMillis > 0) {
						if (stopper.waitToBeFinished(sleepPerMailMillis))
							break;
					}
				} else {
					log.debug("SMTPThread.run(): Sleeping " + pollIntervalMillis + "ms.");
					if (stopper.waitToBeFinished(pollIntervalMillis))
						break;
				}
			} catch (EMailException mue) {
				log.error("SMTPThread.run(): Messaging Exception:\n", mue);
				if (eMail != null)
					eMailEngine.reportMailTransmissionAttempt(eMail);
				// Waits one poll interval, like after a runtime exception, so that a failing
				// factory does not make the loop spin.
				try {
					if (stopper.waitToBeFinished(pollIntervalMillis))
						break;
				} catch (InterruptedException ii) {
					log.info("SMTPThread.run(): sleep after messaging exception has been interrupted.");
				}
			} catch (InterruptedException ie) {
				// queueMail ends a wait early through wake(), which notifies the ThreadStopper
				// without an interrupt; an interrupt from elsewhere lands here, and the loop looks again.
				log.info("SMTPThread.run(): sleep has been interrupted.");
			} catch (RuntimeException e) {
				log.error("SMTPThread.run(): Caught runtime Exception:\n", e);
				log.info("SMTPThread.run(): Sleeping " + pollIntervalMillis + "ms after runtime exception.");
				// Waits one poll interval so that a recurring failure does not make the loop spin.
				try {
					if (stopper.waitToBeFinished(pollIntervalMillis))
						break;
				} catch (InterruptedException ii) {
					log.info("SMTPThread.run(): sleep after runtime exception has been interrupted.");
				}
			}
		}
		log.info("SMTPThread.run(): Exiting main loop.");
	}
}
