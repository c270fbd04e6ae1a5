/*
 * Serializable bean that carries one outgoing mail from a client: the sender address as a string,
 * three recipient lists of EMailAddressDTO, a subject and a body, each read and written through
 * plain accessors with no checks.
 */
package org.evdevia.fancymail.server.api;

import java.io.Serializable;
import java.util.List;

/**
 * A mail to be queued. The sender is the address of a registered mail sender. Lists left unset
 * stay null.
 */
public class EMailDTO implements Serializable {
	/**
	 * Fixed at 1, so serialized forms stay readable only while both sides agree on this value.
	 */
	private static final long serialVersionUID = 1L;

	private String sender;
	/**
	 * The setters store the caller's list reference and the getters return it, so later changes to
	 * that list show here.
	 */
	private List<EMailAddressDTO> to;
	private List<EMailAddressDTO> cc;
	private List<EMailAddressDTO> bcc;
	private String subject;
	private String body;
	
	public EMailDTO() {
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public List<EMailAddressDTO> getTo() {
		return to;
	}

	public void setTo(List<EMailAddressDTO> to) {
		this.to = to;
	}

	public List<EMailAddressDTO> getCc() {
		return cc;
	}

	public void setCc(List<EMailAddressDTO> cc) {
		this.cc = cc;
	}

	public List<EMailAddressDTO> getBcc() {
		return bcc;
	}

	public void setBcc(List<EMailAddressDTO> bcc) {
		this.bcc = bcc;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
