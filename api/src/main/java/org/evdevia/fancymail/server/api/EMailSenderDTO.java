/*
 * Serializable bean that describes a registered mail sender: its address, a display name and a
 * reply-to address, set and read through plain accessors.
 */
package org.evdevia.fancymail.server.api;

import java.io.Serializable;

/**
 * getSenderAddress looks senders up by this address. All fields stay null until set.
 */
public class EMailSenderDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String address;
	private String personalName;
	private String replyTo;
	
	public EMailSenderDTO() {
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPersonalName() {
		return personalName;
	}

	public void setPersonalName(String personalName) {
		this.personalName = personalName;
	}

	public String getReplyTo() {
		return replyTo;
	}

	/**
	 * Stored as given; nothing here parses or checks the address.
	 */
	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}
}
