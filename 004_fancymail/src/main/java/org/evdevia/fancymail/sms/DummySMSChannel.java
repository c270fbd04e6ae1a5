package org.evdevia.fancymail.sms;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A dummy channel doing no real work and pretending that it would.
 * 
 */
public class DummySMSChannel implements ISMSChannel {
	protected static Log logger = LogFactory.getLog(DummySMSChannel.class);

	public void sendSMSNow(ISMS sms) throws SMSException {
    	logger.info("sendSMSNow(): Pretending to send a SMS from " + sms.getSender() + " to " + sms.getRecipientNr() + ", subject " + sms.getSubject() + ".");
    	// Marks every SMS sent without checking sender or number, so report consumers always see a
    	// success.
    	sms.setSent("Sent through dummy Channel");
	}

	@Override
	public boolean supportsSenderFaking() {
		return true;
	}
}
