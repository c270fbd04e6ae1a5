package org.evdevia.fancymail.server.api;

import java.util.List;

/**
 * An SMS to be queued. The sender is the source number of a registered SMS sender.
 */
public class SMSDTO {
	private String sender;
	private List<SMSDestinationDTO> destinations;
	private String text;
	
	public SMSDTO() {
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public List<SMSDestinationDTO> getDestinations() {
		return destinations;
	}

	public void setDestinations(List<SMSDestinationDTO> destinations) {
		this.destinations = destinations;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
