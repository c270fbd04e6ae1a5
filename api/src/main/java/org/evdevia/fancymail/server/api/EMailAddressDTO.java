package org.evdevia.fancymail.server.api;

import java.io.Serializable;

/**
 * One mail recipient. The no-argument constructor leaves both fields null until set.
 */
public class EMailAddressDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String address;
	private String personalName;
	
	public EMailAddressDTO() {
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
}
