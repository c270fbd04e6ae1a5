/*
 * Fallback factory that EMailEngine.init installs when none was set.
 */
package org.evdevia.fancymail.sending;

import java.util.Collection;

import org.evdevia.fancymail.mail.EMailException;
import org.evdevia.fancymail.mail.IEMail;

public class DummyEMailFactory implements IEMailFactory {
	public Collection<? extends IEMail> getMailsToSend() throws EMailException {
		// EMailEngine.getMailToSend skips a null result, so nothing is queued.
		return null;
	}
}
