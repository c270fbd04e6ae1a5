package org.evdevia.fancymail.sms;

import java.util.Collection;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class SMSEngine
 * Description: Engine for outgoing SMS messages
 * 
 */
public class SMSEngine implements ISMSEngine {
	private boolean initialized = false;
	
	// Our logger
	private static Log log = LogFactory.getLog(SMSEngine.class);

    // The thread that sends outgoing SMSes to the SMS gateways
	private SMSThread smsThread = null;

    // Factory for SMSes   
	private ISMSFactory smsFactory = null;
	private ISMSReportConsumer smsReportConsumer = null;
	
	/*
	 * Queue of SMSes to send
	 */
	private Vector<ISMS> smsQueue = new Vector<ISMS>();

	/*
	 * Just to be sure that we don't send sms faster than providers would like.
	 */
	private long pollIntervalMillis;
	private long sleepPerSMSMillis;
	
	private boolean disableSending;
	
	private ISMSChannel smsChannel;
	
	/**
	 * Create a new SMSEngine
	 */
	public SMSEngine() throws SMSException {
	}

	/**
	 * Initialize the SMSEngine
	 */
	public synchronized void init() throws SMSException {
		log.info("SMSEngine.init() called");
		
		// With sending disabled, the thread is not created, queued SMSes are held, and uninit()
		// returns early as well.
		if(disableSending) {
			log.info("SMSEngine.init() sending is disabled, stop init()");
			return;
		}
		if(initialized) {
			log.error("SMSEngine.init(): Double init.");
			throw new SMSException("SMSEngine.init(): Double init.");
		}
		// Dummies are installed so the thread can call factory and consumer without null checks.
		if(smsFactory == null)
			smsFactory = new DummySMSFactory();
		if(smsReportConsumer == null)
			smsReportConsumer = new DummySMSReportConsumer();
		
 		// The queue must exist before the thread starts, because the thread calls getSMSToSend()
 		// right away.
 		smsQueue = new Vector<ISMS>();
		
		smsThread = new SMSThread(this);
		smsThread.start();
		initialized = true;
		log.info("SMSEngine.init() finished");
	}

	/**
	 * Uninitialize the SMSEngine
	 */
	public synchronized void uninit() throws SMSException {
		log.info("SMSEngine.uninit() called");
		
		if(disableSending) {
			log.info("SMSEngine.uninit() sending was disabled, not Thread to stop");
			return;
		}
		
		// Only asks the thread to stop and does not wait for it. Queued SMSes are dropped and only
		// their count is logged.
		smsThread.requestStop();
		initialized = false;
		
		log.info("SMSEngine.uninit() finished, throwing away " + smsQueue.size() + " smss from queue");
	}

	/**
	 * Queue SMS.
	 * @param sms
	 */
	public synchronized void queueSMS(ISMS sms) throws SMSException {
		log.debug("SMSEngine.queusms() called");
		
		if(sms == null) {
			log.error("SMSEngine.queusms(): sms==null.");
			throw new SMSException("SMSEngine.queusms(): sms==null");
		}
		
		int oldQueueSize = smsQueue.size();
		smsQueue.add(sms);
		
		// fire smstthread in case it is sleeing
		if(oldQueueSize == 0 && smsThread != null) {
			log.debug("SMSEngine.queusms(): waking up smtp thread");
			// The thread waits only after finding the queue empty, so an interrupt is needed only
			// when this SMS is the first one.
			smsThread.interrupt();
		}
	}

	public synchronized void queueSMSes(Collection<? extends ISMS> smss) throws SMSException {
		log.debug("SMSEngine.queusmss() called");
		
		if(smss == null) {
			log.error("SMSEngine.queusmss(): smss==null.");
			throw new SMSException("SMSEngine.queusmss(): smss==null");
		}
		
		// Interrupts the thread like queueSMS(), so a batch added while it waits is sent at once.
		int oldQueueSize = smsQueue.size();
		smsQueue.addAll(smss);
		if(oldQueueSize == 0 && smsThread != null)
			smsThread.interrupt();
	}
	
	public synchronized ISMS getSMSToSend() throws SMSException {
		log.debug("SMSEngine.getSMSToSend() called");
		
		/*
		 * External requesting of new sms to send
		 */
		if(smsQueue.size() == 0 && smsFactory != null) {
			// The factory is asked only when the queue is empty. This runs under the engine lock,
			// so queueSMS() callers block until the factory returns.
			Collection<? extends ISMS> moreSMSes = smsFactory.getSMSesToSend();
			if(moreSMSes != null) 
				smsQueue.addAll(moreSMSes);
		}
		
		if(smsQueue.size() > 0) {
			// FIFO: the oldest queued SMS is sent first.
			ISMS sms = smsQueue.elementAt(0);
			smsQueue.removeElementAt(0);
			log.debug("SMSEngine.getSMSToSend(): returning sms");
			return sms;
		} 
		
		log.debug("SMSEngine.getSMSToSend(): returning null");
		return null;
	}

	/**
	 * Called from the SMSThread. This is routed to the SMSChannel.
	 * 
	 * @param sms
	 */
	public synchronized void sendSMSNow(ISMS sms) throws SMSException {
		// The whole channel call, including any network I/O, holds the engine lock and blocks
		// queueing meanwhile.
		smsChannel.sendSMSNow(sms);
	}

	/**
	 * Not synchronized; runs on the engine thread without taking the engine lock.
	 */
	public void reportSMSTransmissionAttempt(ISMS sms) {
		if(smsReportConsumer != null) 
			smsReportConsumer.reportSMSTransmissionAttempt(sms);		
	}
	
	// ----------------------------------- Getter/Setter ------------------------------------------
	
	public long getPollIntervalMillis() {
		return pollIntervalMillis;
	}

	/**
	 * SMSThread copies this value in its constructor, so changes after init() do not reach a
	 * running thread.
	 */
	public void setPollIntervalMillis(long pollIntervalMillis) {
		this.pollIntervalMillis = pollIntervalMillis;
	}

	public long getSleepPerSMSMillis() {
		return sleepPerSMSMillis;
	}

	public void setSleepPerSMSMillis(long sleepPerSMSMillis) {
		this.sleepPerSMSMillis = sleepPerSMSMillis;
	}	
	
	public void setDisableSending(boolean disableSending) {
		this.disableSending = disableSending;
	}

	public Log getLog() {
		return log;
	}

	public void setLog(Log log) {
		// The log field is static, so this changes the log of every SMSEngine instance.
		SMSEngine.log = log;
	}

	public ISMSFactory getSMSFactory() {
		return smsFactory;
	}

	public void setSMSFactory(ISMSFactory smsFactory) {
		this.smsFactory = smsFactory;
	}

	public ISMSReportConsumer getSMSReportConsumer() {
		return smsReportConsumer;
	}

	public void setSMSReportConsumer(ISMSReportConsumer smsReportConsumer) {
		this.smsReportConsumer = smsReportConsumer;
	}

	public ISMSChannel getSMSChannel() {
		return smsChannel;
	}

	public void setSMSChannel(ISMSChannel smsChannel) {
		this.smsChannel = smsChannel;
	}
}
