/*
 * Mail source that EMailEngine.getMailToSend polls whenever its queue is empty.
 */
package org.evdevia.fancymail.sending;

import java.util.Collection;

import org.evdevia.fancymail.mail.EMailException;
import org.evdevia.fancymail.mail.IEMail;

public interface IEMailFactory {
	/**
	 * A null result is accepted and adds nothing.
	 */
	public Collection<? extends IEMail> getMailsToSend() throws EMailException;
}
