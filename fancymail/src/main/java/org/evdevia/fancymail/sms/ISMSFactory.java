package org.evdevia.fancymail.sms;

import java.util.Collection;

/**
 * The SMSEngine pulls new MSes from this factory for sending them as soon as possible.
 * 
 * We will call this method from the engine thread.
 * 
 */
public interface ISMSFactory {
	/**
	 * Get a collection of SMS for the engine thread to process. This is called regularly within
	 * the engine thread.
	 * 
	 * @throws SMSException
	 */
	Collection<? extends ISMS> getSMSesToSend() throws SMSException;
}
