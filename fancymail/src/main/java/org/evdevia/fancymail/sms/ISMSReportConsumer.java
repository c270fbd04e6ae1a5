package org.evdevia.fancymail.sms;

/**
 * This is a receiver for result of transmission attempts.
 * 
 *
 */
public interface ISMSReportConsumer {
	/**
	 * Report the result of the transmission attempt
	 */
	void reportSMSTransmissionAttempt(ISMS sms);
}
