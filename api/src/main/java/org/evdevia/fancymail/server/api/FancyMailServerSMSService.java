package org.evdevia.fancymail.server.api;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * SMS counterpart of FancyMailServerService; senders are looked up by source number instead of an
 * e-mail address.
 */
public interface FancyMailServerSMSService {
	SMSSenderDTO getSenderDto(String sourceNumber);
	List<SMSSenderDTO> getAllSenders();
	void insertSender(SMSSenderDTO sender);
	void updateSender(SMSSenderDTO sender);
	void updateSenders(Collection<SMSSenderDTO> senders);
	
	
	/**
	 * Queues an SMS for delivery.
	 * @param sms The SMS message to be queued.
	 * @return currentTime The timestamp when the message was created on the
	 * server, i.e. "now" from the servers perspective.
	 */
	Date queueSMS(SMSDTO sms);
	
	/**
	 * The two dates bound the report period.
	 */
	List<SMSReportDTO> getAllSMS(Date from, Date to, String sourceNumberPattern, String destNumberPattern);
}
