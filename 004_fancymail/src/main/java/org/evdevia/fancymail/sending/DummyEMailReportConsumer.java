/*
 * Fallback consumer that EMailEngine.init installs; it ignores each report.
 */
package org.evdevia.fancymail.sending;

import org.evdevia.fancymail.mail.IEMail;

public class DummyEMailReportConsumer implements IEMailReportConsumer {
	public void reportMailTransmissionAttempt(IEMail eMail) {
	}
}
