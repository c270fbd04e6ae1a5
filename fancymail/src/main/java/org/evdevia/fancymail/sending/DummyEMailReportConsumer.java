/*
 * Report consumer that ignores every report; the engine installs it when none is set.
 */
package org.evdevia.fancymail.sending;

import org.evdevia.fancymail.mail.IEMail;

public class DummyEMailReportConsumer implements IEMailReportConsumer
{

	
	@Override
	public void reportMailTransmissionAttempt(IEMail m)
	{
		// do nothing
	}

}
