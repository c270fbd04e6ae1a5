package org.evdevia.fancymail.sms;

/**
 * Implementations record the outcome on the SMS itself; the engine thread reports the SMS right
 * after sendSMSNow() returns.
 */
public interface ISMSChannel {

	/**
	 * <p>How to send the specified SMS right away.</p>
	 * 
	 * <p>Note: You should check that the telephone number and sender are sane. Call
	 * sms.setSent(String) or sms.setUnsent(String) on success or failure.<br>
	 * Runtime exceptions thrown by the implementation will result in SMSThread
	 * terminating its main loop.</p>
	 * 
	 * @param sms
	 */
	void sendSMSNow(ISMS sms) throws SMSException;

	/**
	 * Does the channel support to send a sms as if it came from a different sender?
	 */
	boolean supportsSenderFaking();
	
}
