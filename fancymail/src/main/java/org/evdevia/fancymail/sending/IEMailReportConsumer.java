/*
 * SMTPThread notifies it after each send attempt, whether the attempt succeeded or failed.
 */
package org.evdevia.fancymail.sending;

import org.evdevia.fancymail.mail.IEMail;

public interface IEMailReportConsumer {
	public void reportMailTransmissionAttempt(IEMail eMail);
}
