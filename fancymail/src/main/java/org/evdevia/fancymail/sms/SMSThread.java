/*
 * Background loop that repeatedly takes the next SMS from the engine, sends it and reports the
 * attempt, waiting on its own monitor between rounds. Timing values are copied from the engine
 * once, in the constructor. wake() ends a wait early through notifyAll. An interrupt ends the loop
 * at the next flag check, or at once if it arrives during a wait.
 */
package org.evdevia.fancymail.sms;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMSThread extends Thread {

    private ISMSEngine smsEngine = null;
    private long sleepPerSMSMillis = 0;
    /**
     * The constructor always overwrites this with the engine's value, so this default never takes
     * effect.
     */
    private long pollIntervalMillis = 42000;

    private static final Logger log = LoggerFactory.getLogger(SMSThread.class);

    public SMSThread(ISMSEngine smsEngine) throws SMSException {
        this.smsEngine = smsEngine;
        this.sleepPerSMSMillis = smsEngine.getSleepPerSMSMillis();
        this.pollIntervalMillis = smsEngine.getPollIntervalMillis();
        setName("SMSThread");
    }

    public void requestStop() {
        log.info("Requesting the main loop to stop.");
        interrupt();
    }

    public void stopAndJoin() throws InterruptedException {
        log.info("Requesting the main loop to stop and waiting until it finishes...");
        interrupt();
        join();
        log.info("Main loop has finished.");
    }

    private synchronized void sleepOrWake(long millis)
            throws InterruptedException {
        // wait(0) waits until notifyAll or an interrupt; an interrupt throws InterruptedException,
        // which ends the main loop.
        wait(millis);
    }

    @Override
    public void run() {
        log.info("SMSThread.run(): Starting main loop.");
        ISMS sms = null;
        try {
            while (!isInterrupted()) {
                try {
                    // Reset each round so that a failure in getSMSToSend() does not mark the
                    // previous SMS unsent again.
                    sms = null;
                    log.debug("SMSThread.run(): Searching for SMS.");
                    sms = smsEngine.getSMSToSend();
                    if (sms != null) {
                        log.debug("SMSThread.run(): Sending SMS.");
                        smsEngine.sendSMSNow(sms);
                        // DummySMSChannel and JsmppSMSChannel record the outcome on the SMS
                        // themselves before this report.
                        smsEngine.reportSMSTransmissionAttempt(sms);

                        if (sleepPerSMSMillis > 0)
                            sleepOrWake(sleepPerSMSMillis);
                    } else {
                        log.debug("SMSThread.run(): Sleeping " + pollIntervalMillis + "ms.");
                        sleepOrWake(pollIntervalMillis);
                    }
                } catch (SMSException mue) {
                    log.error("SMSThread.run(): Messaging Exception", mue);
                    if (sms != null) {
                        sms.setUnsent(mue.getMessage());
                        smsEngine.reportSMSTransmissionAttempt(sms);
                    }
                    sleepOrWake(pollIntervalMillis);
                }
                catch (RuntimeException e) {
                    log.error("SMSThread.run(): runtime Exception", e);
                    if (sms != null) {
                        sms.setUnsent(e.getMessage());
                        smsEngine.reportSMSTransmissionAttempt(sms);
                    }
                    log.info("SMSThread.run(): Sleeping " + pollIntervalMillis + "ms after runtime exception.");
                    sleepOrWake(pollIntervalMillis);
                } catch (Error e) {
                    log.error("SMSThread.run(): runtime Error", e);
                    if (sms != null) {
                        sms.setUnsent(e.getMessage());
                        smsEngine.reportSMSTransmissionAttempt(sms);
                    }
                    log.info("SMSThread.run(): Sleeping " + pollIntervalMillis + "ms after runtime exception.");
                    sleepOrWake(pollIntervalMillis);
                }
            }
        } catch (InterruptedException ie) {
            log.debug("SMSThread.run(): A blocking operation has been interrupted.");
        }
        log.info("SMSThread.run(): Exiting main loop.");
    }

    public synchronized void wake() {
        // Takes the thread's own monitor, the one sleepOrWake waits on; a wake that arrives before
        // the thread starts waiting has no effect.
        notifyAll();
    }
}
