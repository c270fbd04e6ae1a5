package org.evdevia.fancymail.sms;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.evdevia.util.thread.ThreadStopper;

/**
 * <p>The non-waste-cpu loop that fetches not sent SMSes from the message queue
 * and actually delegates the sending to the engine.</p>
 * 
 * <p>If an engine tells us there's not smss left, we go into a sleep cycle with a (big)
 * timeout. However, we also get woken up if the message queue gets filled with
 * a new SMS.</p>
 */
public class SMSThread extends Thread {
	/**
	 *  Our engine instance we are running on
	 */
    private ISMSEngine smsEngine = null;
    
    /**
     * Millis to sleep after an SMS has been sent.
     */
    private long sleepPerSMSMillis = 0;
    
    /**
     * Time to wait for next sms, if we failed to get one on the last attempt
     */
    private long pollIntervalMillis = 42*1000; // 42 seconds

    /**
     *  Our log
     */
    private static Log log = LogFactory.getLog(SMSThread.class);

    // We are in fact an interruptable thread
    private ThreadStopper stopper;

	/**
     *  Set our parent engine
     */
    public SMSThread(ISMSEngine smsEngine)
        throws SMSException {
        this.smsEngine = smsEngine;
        // The log is fetched again in run(), which picks up a setLog() made in between.
        log = smsEngine.getLog();
        this.sleepPerSMSMillis = smsEngine.getSleepPerSMSMillis();
        // Both intervals are copied once here, overriding the 42-second default. Later setter
        // calls on the engine do not reach this thread.
        this.pollIntervalMillis = smsEngine.getPollIntervalMillis();
        this.setName("SMSThread");
        this.stopper = new ThreadStopper();
    }
    
    public void requestStop() {
    	stopper.requestStop();
    }
    
    /**
     * This is the main loop of the sending thread.
     */
    @Override
    public void run() {
        log = smsEngine.getLog();
        
        log.info("SMSThread.run(): Starting main loop.");
        
        ISMS sms = null;
        // Each pass handles at most one SMS. A stop request is seen between passes and during
        // every wait.
        while(!stopper.isToBeFinished()) {
            try {
            	
            	/*
            	 * Search for SMS
            	 */
            	sms = null;
            	log.debug("SMSThread.run(): Searching for SMS.");
            	sms = smsEngine.getSMSToSend();
                if (sms != null) {
                	/*
                	 * Send the found SMS
                	 */
	            	log.debug("SMSThread.run(): Sending SMS.");
                    smsEngine.sendSMSNow(sms);
                    // Reported after sendSMSNow() returns, whatever outcome the channel recorded
                    // on the SMS.
                    smsEngine.reportSMSTransmissionAttempt(sms);
                    // With 0, no pause is made between consecutive SMSes.
                    if(sleepPerSMSMillis > 0) 
                    	if(stopper.waitToBeFinished(sleepPerSMSMillis))
                    		break; // requested to be finished
                }
                else {
                	/*
                	 * No SMSes pending - sleep
                	 */
                    log.debug("SMSThread.run(): Sleeping " + pollIntervalMillis + "ms.");
                    if(stopper.waitToBeFinished(pollIntervalMillis))
                    	break; // requested to be finished
                    // else (timeout) run loop again
                }
                
            } catch (SMSException mue) {
            	// We were unable to send the SMS for some [kind of weird] reason
                log.error("SMSThread.run(): Messaging Exception:\n",
                          mue);
                // The consumer still sees the failed attempt, and the loop carries on after one poll
                // interval. Runtime exceptions from the channel are not caught and end the loop.
                if (sms != null)
                    smsEngine.reportSMSTransmissionAttempt(sms);
                try {
                    if(stopper.waitToBeFinished(pollIntervalMillis))
                        break; // requested to be finished
                } catch (InterruptedException ie) {
                    log.debug("SMSThread.run(): Interrupted.");
                }
                continue;
            } catch (InterruptedException ie) {
                // We have been interrupted
            	// This happens, when the engines queueSMS(s) got called
                log.debug("SMSThread.run(): Interrupted.");
                // The interrupt comes from queueSMS(); looping again fetches the new SMS without
                // waiting out the poll interval.
                continue;
            }
        }
        log.info("SMSThread.run(): Exiting main loop.");
    }

}
