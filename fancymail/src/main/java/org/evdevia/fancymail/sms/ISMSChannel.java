/*
 * Transport to which the engine hands each SMS for immediate delivery.
 */
package org.evdevia.fancymail.sms;

public interface ISMSChannel {
	public void sendSMSNow(ISMS sms) throws SMSException, InterruptedException;
	public boolean supportsSenderFaking();
}
