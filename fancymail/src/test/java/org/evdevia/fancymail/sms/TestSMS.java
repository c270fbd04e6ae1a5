/*
 * Minimal ISMS for the tests: sender, text and recipient numbers are fixed at construction, while
 * setSent and setUnsent overwrite the sent flag and report together, so the last call wins.
 */
package org.evdevia.fancymail.sms;

import java.util.List;

/**
 * A plain ISMS for the tests.
 */
public class TestSMS implements ISMS {
	private final String sender;
	private final List<String> recipients;
	private final String text;
	private boolean sent;
	private String report;

	public TestSMS(String sender, String text, String... recipients) {
		this.sender = sender;
		this.text = text;
		// List.of gives an unmodifiable list and throws on a null recipient.
		this.recipients = List.of(recipients);
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public String getSenderNumber() {
		return sender;
	}

	@Override
	public List<String> getRecipientNumbers() {
		return recipients;
	}

	@Override
	public void setSent(String report) {
		this.sent = true;
		this.report = report;
	}

	@Override
	public void setUnsent(String report) {
		this.sent = false;
		this.report = report;
	}

	@Override
	public boolean isSent() {
		return sent;
	}

	@Override
	public String getTransmissionReport() {
		return report;
	}
}
