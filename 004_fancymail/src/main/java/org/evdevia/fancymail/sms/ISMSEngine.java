package org.evdevia.fancymail.sms;

import java.util.Collection;

import org.apache.commons.logging.Log;

/**
 * Interface for engines responsible for sending SMSes.
 * 
 */
public interface ISMSEngine {
	/**
	 * Initialize the sms engine.
	 * @throws SMSException
	 */
    void init() throws SMSException;
    
    /**
     * Unitialize, that is, stop the engine.
     * 
     * @throws SMSException
     */
    void uninit() throws SMSException;
    
    /**
     * Queue a single SMS.
     *  
     * @param sms
     * @throws SMSException
     */
    void queueSMS(ISMS sms) throws SMSException;
    
    /**
     * Queue a bunch of SMS.
     * @param smss
     * @throws SMSException
     */
    void queueSMSes(Collection<? extends ISMS> smss) throws SMSException;
    
    /**
     * For internal use: fetch a queued SMS or create a new one.
     * 
     * @return a outbound SMS or <b>null</b> to let the engine thread sleep.
     * @throws SMSException
     */
    ISMS getSMSToSend() throws SMSException;
    
    /**
     * Internal use: called from the engine thread in order to actually send a SMS.
     * 
     * @param sms
     * @throws SMSException
     */
    void sendSMSNow(ISMS sms) throws SMSException;
    
    /**
     * Internal use: Report back the result of a SMS transmission attempt.
     */
    void reportSMSTransmissionAttempt(ISMS sms);
    
    /**
     * Get the time in milliseconds to wait between two attempt to get a new SMS to send. 
     */
    long getPollIntervalMillis();
    
    /**
     * Set the time in milliseconds to wait between two attempt to get a new SMS to send.
     */
    void setPollIntervalMillis(long pollIntervalMillis);
    
    /**
     * If a SMS has been sent, this amount of time is waited before the next a new SMS is requested.
     */
    long getSleepPerSMSMillis();
    
    /**
     * Amount of time to wait after sending a SMS, before the next SMS is requested.
     */
    void setSleepPerSMSMillis(long sleepPerSMSMillis);
    
    /**
     * Return the log we are using.
     */
    Log getLog();
    
    /**
     * Replaces the log returned by getLog(). SMSThread reads the log, poll interval and per-SMS
     * sleep from the engine when it is constructed, so the interval setters must be called before
     * init() to take effect. The log alone is read again when the thread starts running.
     */
    void setLog(Log log);
    
    
    /**
     * Get the external factory for new SMSes to send. If one is set, the engine will request new SMSes
     * after each poll and after each sleep-after-send interval when no smses have been queued. In this case
     * it is your own responsibility not to queue too much SMSes at once.
     */
    ISMSFactory getSMSFactory();
    
    /**
     * Set the external factory for new SMSes to send. 
     * @param smsFactory
     */
    void setSMSFactory(ISMSFactory smsFactory);
    
    /**
     * Get the external ISMSReportConsumer to report result of transmission attempts to.
     */
    ISMSReportConsumer getSMSReportConsumer();

    /**
     * Set the external ISMSReportConsumer to report results of sending attempts to.
     *
     */
    void setSMSReportConsumer(ISMSReportConsumer smsReportConsumer);
    
    /**
     * Set the external SMSChannel that actually does the messaging with providers.
     */
    void setSMSChannel(ISMSChannel channel);
    
    /**
     * Return the external SMSChannel that actually does the messaging with providers.
     */
    ISMSChannel getSMSChannel();    
}
