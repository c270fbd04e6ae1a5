/*
 * Mutable holder for one SMS recipient, pairing a destination number with a personal name; the
 * no-argument constructor leaves both null and the setters store values without validation.
 */
package org.evdevia.fancymail.server.api;

public class SMSDestinationDTO {
	private String destNumber;
	private String personalName;
	
	public SMSDestinationDTO() {
	}

	public String getDestNumber() {
		return destNumber;
	}

	public void setDestNumber(String destNumber) {
		this.destNumber = destNumber;
	}

	public String getPersonalName() {
		return personalName;
	}

	public void setPersonalName(String personalName) {
		this.personalName = personalName;
	}
}
