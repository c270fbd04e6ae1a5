/*
 * Mutable sender record exchanged with FancyMailServerSMSService, which looks senders up by source
 * number; it pairs that number with a personal name and checks neither value.
 */
package org.evdevia.fancymail.server.api;

public class SMSSenderDTO {
	private String sourceNumber;
	private String personalName;
	
	public SMSSenderDTO() {
	}

	public String getSourceNumber() {
		return sourceNumber;
	}
	public void setSourceNumber(String sourceNumber) {
		this.sourceNumber = sourceNumber;
	}
	public String getPersonalName() {
		return personalName;
	}
	public void setPersonalName(String personalName) {
		this.personalName = personalName;
	}
}
