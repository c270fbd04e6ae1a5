/*
 * Mail source that never supplies mails; the engine uses it when no factory is set.
 */
package org.evdevia.fancymail.sending;

import java.util.Collection;

import org.evdevia.fancymail.mail.EMailException;
import org.evdevia.fancymail.mail.IEMail;

public class DummyEMailFactory implements IEMailFactory
{

	
	@Override
	public Collection<? extends IEMail> getMailsToSend() throws EMailException
	{
		return null;
	}

}
