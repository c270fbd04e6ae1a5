package org.evdevia.fancymail.sms;

/**
 * An object representing some SMS-like objects.
 * 
 */
public interface ISMS {
	/**
	 * Returns a SMS subject string (e.g. used for routing).
	 */
	String getSubject();
	
	/**
	 * Returns a SMS body. This is the text to show up in the SMS.
	 */
	String getBody();

	/**
	 * Returns a SMS sender. This is the "from" field in the resulting SMS (if
	 * the SMS channel supports faking).
	 */
	String getSender();
	
	/**
	 * Returns the SMS/Telephone number to send the SMS to. This is the "to" field in the
	 * resulting SMS.
	 */
	String getRecipientNr();
	
	
	/**
	 * This should be called from within the ISMSChannel.sendSMSNow()
	 * method:<br> Once the SMS has been transmitted.
	 * 
	 * @param report is a description of the attempt to transmit. May Contain the IP address of the respective
	 * gateway.
	 */
	void setSent(String report);
	
	/**
	 * <p>This should be called from within the ISMSChannel.sendSMSNow()
	 * method:<br>Upon transmission failure.</p>
	 * 
	 * <p>Errors are no longer caught and rethrown by the engine thread. If yo want the engine thread
	 * to abort  main loop upon errors you have to throw an appropriate error in the implementation of
	 * ISMSChannel.sendSMSNow().</p>
	 * 
	 * @param report is a description of the reason for the transmission failure. May be logged.
	 */
	void setUnsent(String report);
	
	/**
	 * Wether the current (if aplicable) tranmision attempt was successful
	 */
	boolean isSent();
	
	/**
	 * Returns an error message for the reason of failure or null if everything was fine
	 */
	String getTransmissionReport();
	
}
