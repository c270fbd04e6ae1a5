/*
 * Queues SMSes in memory and feeds them to one SMSThread, which takes the next SMS from
 * getSMSToSend(), sends it through sendSMSNow() and reports the attempt. Callers set the channel,
 * factory, report consumer and timings, then call init() to start the thread and uninit() to stop
 * it. Queue access and sending synchronize on the engine, and queueing into an empty queue wakes
 * the thread.
 */
package org.evdevia.fancymail.sms;

import java.util.Collection;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMSEngine implements ISMSEngine {
	
	private boolean initialized = false;
	private static final Logger log = LoggerFactory.getLogger(SMSEngine.class);
	private SMSThread smsThread = null;
	private ISMSFactory smsFactory = null;
	private ISMSReportConsumer smsReportConsumer = null;
	private Vector<ISMS> smsQueue = new Vector<ISMS>();
	
	/**
	 * SMSThread's constructor reads this once, so a change after init() applies only after the
	 * next init(). When left at 0, the thread waits through wait(0) until it is woken, so the
	 * factory is polled again only after a queueSMS or wake().
	 */
	private long pollIntervalMillis;
	/**
	 * 0 means the thread does not pause between SMSes.
	 */
	private long sleepPerSMSMillis;
	/**
	 * Must be set before init(); uninit() reads the same flag and skips stopping the thread when
	 * it is true.
	 */
	private boolean disableSending;
	private ISMSChannel smsChannel;
	
	public SMSEngine() throws SMSException {
	}

	/**
	 * Starts the sending thread, unless sending is disabled.
	 * Missing factory and report consumer are replaced by dummies.
	 */
	@Override
	public synchronized void init() throws SMSException {

		log.info("SMSEngine.init() called");

		// If sending is disabled, init() returns before the thread is created; queued SMSes are held.
		if (disableSending) {
			log.info("SMSEngine.init() sending is disabled, stop init()");
			return;
		}

		if (initialized) {
			log.error("SMSEngine.init(): Double init.");
			throw new SMSException("SMSEngine.init(): Double init.");
		}

		if (smsFactory == null) {
			smsFactory = new DummySMSFactory();
		}

		if (smsReportConsumer == null) {
			smsReportConsumer = new DummySMSReportConsumer();
		}

		// SMSes queued before init() are dropped by this fresh queue.
		smsQueue = new Vector<ISMS>();

		smsThread = new SMSThread(this);
		smsThread.start();
		initialized = true;

		log.info("SMSEngine.init() finished");
	}

	@Override
	public void uninit() throws SMSException, InterruptedException {

		log.info("SMSEngine.uninit() called");

		if (disableSending) {
			log.info("SMSEngine.uninit() sending was disabled, not Thread to stop");
			return;
		}

		// Called outside the engine lock: the thread may be blocked entering a synchronized engine
		// method, and holding the lock while joining would leave both waiting forever. Requires a
		// prior init(), since smsThread is null until then.
		smsThread.stopAndJoin();

		synchronized (this) {
			// Clearing the flag allows a later init(), which replaces the leftover queue.
			initialized = false;
			log.info("SMSEngine.uninit() finished, throwing away "
					+ smsQueue.size() + " smss from queue");
		}
	}

	@Override
	public synchronized void queueSMS(ISMS sms) throws SMSException {

		log.debug("SMSEngine.queusms() called");

		if (sms == null) {
			log.error("SMSEngine.queusms(): sms==null.");
			throw new SMSException("SMSEngine.queusms(): sms==null");
		}

		// OK, enqueue the SMS
		int oldQueueSize = smsQueue.size();
		smsQueue.add(sms);
		// The thread only waits after finding the queue empty, so only the first SMS needs a wake.
		// Before init() there is no thread to wake.
		if (oldQueueSize == 0 && smsThread != null) {
			// A short lived race condition here: We woke a thread, but it might
			// not know of the new sms yet...
			log.debug("SMSEngine.queusms(): waking up smtp thread");
			smsThread.wake();
		}
	}

	@Override
	public synchronized void queueSMSes(final Collection<? extends ISMS> smss) throws SMSException {

		log.debug("SMSEngine.queusmss() called");

		if (smss == null) {
			log.error("SMSEngine.queusmss(): smss==null.");
			throw new SMSException("SMSEngine.queusmss(): smss==null");
		}

		// OK, enqueue the SMSes, waking the thread like queueSMS does
		int oldQueueSize = smsQueue.size();
		smsQueue.addAll(smss);
		if (oldQueueSize == 0 && smsThread != null)
			smsThread.wake();
	}

	@Override
	public synchronized ISMS getSMSToSend() throws SMSException {
		log.debug("SMSEngine.getSMSToSend() called");
		ISMS sms;

		// The factory is asked only when the queue is empty. If it returns three SMSes, the first
		// is returned now, and the other two are served by the next calls without asking the
		// factory again. An SMSException from the factory propagates to the thread.
		if (smsQueue.size() == 0 && smsFactory != null) {
			Collection<? extends ISMS> moreSMSes = smsFactory.getSMSesToSend();
			if (moreSMSes != null) {
				smsQueue.addAll(moreSMSes);
			}
		}

		if (smsQueue.size() > 0) {
			sms = smsQueue.elementAt(0);
			smsQueue.removeElementAt(0);
			log.debug("SMSEngine.getSMSToSend(): returning sms");
		} else {
			sms = null;
			log.debug("SMSEngine.getSMSToSend(): returning null");
		}
		return sms;
	}
	
	@Override
	public synchronized void sendSMSNow(ISMS sms)
			throws SMSException, InterruptedException {
		// Holds the engine lock for the whole transmission, so queueSMS callers block until it
		// returns. init() supplies no default channel, so one must be set beforehand.
		smsChannel.sendSMSNow(sms);
	}

	@Override
	public void reportSMSTransmissionAttempt(ISMS sms) {
		if (smsReportConsumer != null) {
			smsReportConsumer.reportSMSTransmissionAttempt(sms);
		}
	}

	@Override
	public long getPollIntervalMillis() {
		return pollIntervalMillis;
	}

	@Override
	public void setPollIntervalMillis(long pollIntervalMillis) {
		this.pollIntervalMillis = pollIntervalMillis;
	}

	@Override
	public long getSleepPerSMSMillis() {
		return sleepPerSMSMillis;
	}

	@Override
	public void setSleepPerSMSMillis(long sleepPerSMSMillis) {
		this.sleepPerSMSMillis = sleepPerSMSMillis;
	}

	public void setDisableSending(boolean disableSending) {
		this.disableSending = disableSending;
	}

	@Override
	public ISMSFactory getSMSFactory() {
		return smsFactory;
	}

	@Override
	public void setSMSFactory(ISMSFactory smsFactory) {
		this.smsFactory = smsFactory;
	}

	@Override
	public ISMSReportConsumer getSMSReportConsumer() {
		return smsReportConsumer;
	}

	@Override
	public void setSMSReportConsumer(ISMSReportConsumer smsReportConsumer) {
		this.smsReportConsumer = smsReportConsumer;
	}

	@Override
	public ISMSChannel getSMSChannel() {
		return smsChannel;
	}

	@Override
	public void setSMSChannel(ISMSChannel smsChannel) {
		this.smsChannel = smsChannel;
	}
	
	@Override
	public void wake() {
		// Requires init() to have created the thread.
		smsThread.wake();
	}	
}
