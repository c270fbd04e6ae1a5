/*
 * No-op report consumer that SMSEngine.init() installs when none was set.
 */
package org.evdevia.fancymail.sms;

public class DummySMSReportConsumer implements ISMSReportConsumer {
    @Override
    public void reportSMSTransmissionAttempt(final ISMS sms) {
        // Do nothing
    }
}
