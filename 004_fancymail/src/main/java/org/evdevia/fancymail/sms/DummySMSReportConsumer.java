package org.evdevia.fancymail.sms;

/**
 * An ISMSReportConsumer that does nothing
 * 
 *
 */
public class DummySMSReportConsumer implements ISMSReportConsumer {
	/**
	 * SMSEngine.init() installs this when no consumer has been set.
	 */
	public void reportSMSTransmissionAttempt(ISMS sms) {
		// do nothing
	}
}
