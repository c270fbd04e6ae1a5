package org.evdevia.fancymail.sms;

import java.util.List;

import org.evdevia.fancymail.util.SMSTools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DummySMSChannel implements ISMSChannel {
	protected static final Logger log = LoggerFactory.getLogger(DummySMSChannel.class);

	@Override
	public void sendSMSNow(ISMS sms) throws SMSException {
		final List<String> recipientNumbers = sms.getRecipientNumbers();
		
		String recipientNumber = null;
		// Any recipient count other than one throws IllegalArgumentException, which SMSThread
		// catches as a RuntimeException and records as unsent.
		if (recipientNumbers.size() != 1)
			throw new IllegalArgumentException("Only one recipient allowed.");
		recipientNumber = recipientNumbers.get(0);
		final String normalizedRecipientNumber = SMSTools.normalizeTelephoneNumber(recipientNumber, "");
		
		log.info("sendSMSNow(): Pretending to send a SMS with text " + sms.getText() + " to '" + recipientNumber +
			 "' (normalized: '" + normalizedRecipientNumber + "').");
		sms.setSent("Sent through dummy Channel");
	}

	@Override
	public boolean supportsSenderFaking() {
		return true;
	}
}
