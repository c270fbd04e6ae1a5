/*
 * Keeps SMS senders and SMSs in the database and hands each queued SMS to an SMSEngine whose
 * channel (dummy, jsmpp or smsat) comes from the settings. queueSMS checks that the sender is
 * registered and that every destination number is valid. It then stores the SMS row with status
 * QUEUED plus one row per destination, and queues a StoredSMS that carries the row ID. The
 * engine's report callback uses that ID to write the outcome back. getAllSMS reads rows through
 * Database.report and then loads each SMS's destinations in POS order. The constructor starts the
 * engine, and uninit stops it.
 */
package org.evdevia.fancymail.server;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.evdevia.fancymail.server.api.FancyMailServerSMSService;
import org.evdevia.fancymail.server.api.SMSDTO;
import org.evdevia.fancymail.server.api.SMSDestinationDTO;
import org.evdevia.fancymail.server.api.SMSReportDTO;
import org.evdevia.fancymail.server.api.SMSSenderDTO;
import org.evdevia.fancymail.sms.DummySMSChannel;
import org.evdevia.fancymail.sms.ISMS;
import org.evdevia.fancymail.sms.ISMSChannel;
import org.evdevia.fancymail.sms.JsmppSMSChannel;
import org.evdevia.fancymail.sms.SMSEngine;
import org.evdevia.fancymail.sms.SMSException;
import org.evdevia.fancymail.sms.SmsAtSMSChannel;
import org.evdevia.fancymail.util.SMSTools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores SMS senders and SMSs, and sends the SMSs through an SMSEngine on the channel the settings
 * choose, writing each outcome back to the database.
 */
public class FancyMailServerSMSServiceImpl implements FancyMailServerSMSService {
	private static final Logger log = LoggerFactory.getLogger(FancyMailServerSMSServiceImpl.class);

	/**
	 * The component passes this same Database to the mail service; every read and write here goes
	 * through db.inTransaction.
	 */
	private final Database db;
	private final SMSEngine engine;

	/**
	 * A stored SMS as the engine sends it: its destinations are the recipient numbers.
	 */
	private static class StoredSMS implements ISMS {
		/**
		 * The SMS row ID returned by Database.insert in queueSMS; report uses it to find the row
		 * to update.
		 */
		private final long id;
		private final String sender;
		/**
		 * Only the numbers, in destination order; personal names stay in the database and are not
		 * handed to the engine.
		 */
		private final List<String> recipients;
		private final String text;
		/**
		 * Written by setSent and setUnsent, and read back by report through isSent and
		 * getTransmissionReport.
		 */
		private boolean sent;
		private String report;

		StoredSMS(long id, String sender, List<String> recipients, String text) {
			this.id = id;
			this.sender = sender;
			this.recipients = recipients;
			this.text = text;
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

	/**
	 * Poll interval, channel and report consumer are all set before engine.init() is called. A
	 * missing sms.pollIntervalMillis makes Long.parseLong throw NumberFormatException, so the
	 * service is never built.
	 */
	public FancyMailServerSMSServiceImpl(Database db, Properties settings) throws SMSException {
		this.db = db;
		engine = new SMSEngine();
		engine.setPollIntervalMillis(Long.parseLong(settings.getProperty("sms.pollIntervalMillis")));
		engine.setSMSChannel(channel(settings));
		engine.setSMSReportConsumer(this::report);
		engine.init();
	}

	/**
	 * A missing sms.channel gives null, and a switch on a null String throws NullPointerException;
	 * any other unknown value gets an IllegalArgumentException naming the accepted values. A
	 * missing jsmpp port fails in Integer.parseInt, while a missing smsat.disabled reads as false.
	 */
	private static ISMSChannel channel(Properties settings) throws SMSException {
		final String channel = settings.getProperty("sms.channel");
		switch (channel) {
		case "dummy":
			return new DummySMSChannel();
		case "jsmpp":
			final JsmppSMSChannel jsmpp = new JsmppSMSChannel();
			jsmpp.setUrl(settings.getProperty("sms.jsmpp.host"));
			jsmpp.setPort(Integer.parseInt(settings.getProperty("sms.jsmpp.port")));
			jsmpp.setUser(settings.getProperty("sms.jsmpp.user"));
			jsmpp.setPassword(settings.getProperty("sms.jsmpp.password"));
			jsmpp.setSystemType(settings.getProperty("sms.jsmpp.systemType"));
			return jsmpp;
		case "smsat":
			final SmsAtSMSChannel smsAt = new SmsAtSMSChannel();
			smsAt.setSmsAtURL(settings.getProperty("sms.smsat.url"));
			smsAt.setSmsAtUser(settings.getProperty("sms.smsat.user"));
			smsAt.setSmsAtPassword(settings.getProperty("sms.smsat.password"));
			smsAt.setSmsAtDisabled(Boolean.parseBoolean(settings.getProperty("sms.smsat.disabled")));
			smsAt.init();
			return smsAt;
		default:
			throw new IllegalArgumentException("Unknown sms.channel [" + channel + "], use dummy, jsmpp or smsat.");
		}
	}

	public void uninit() throws SMSException, InterruptedException {
		engine.uninit();
	}

	/**
	 * Maps columns by position (source number, then personal name), so both sender queries must
	 * keep that column order.
	 */
	private static SMSSenderDTO sender(ResultSet rs) throws SQLException {
		final SMSSenderDTO sender = new SMSSenderDTO();
		sender.setSourceNumber(rs.getString(1));
		sender.setPersonalName(rs.getString(2));
		return sender;
	}

	@Override
	public SMSSenderDTO getSenderDto(String sourceNumber) {
		final List<SMSSenderDTO> senders = db.inTransaction((c) -> Database.query(c,
				"SELECT SOURCE_NUMBER, PERSONAL_NAME FROM SMS_SENDER WHERE SOURCE_NUMBER = ?", FancyMailServerSMSServiceImpl::sender, sourceNumber));
		// No matching row gives null, which queueSMS takes as an unregistered sender.
		return senders.isEmpty() ? null : senders.get(0);
	}

	@Override
	public List<SMSSenderDTO> getAllSenders() {
		return db.inTransaction((c) -> Database.query(c,
				"SELECT SOURCE_NUMBER, PERSONAL_NAME FROM SMS_SENDER ORDER BY SOURCE_NUMBER", FancyMailServerSMSServiceImpl::sender));
	}

	@Override
	public void insertSender(SMSSenderDTO sender) {
		// Checked before anything is written, so a malformed number never reaches SMS_SENDER.
		if (!SMSTools.isValidSender(sender.getSourceNumber())) {
			throw new IllegalArgumentException("Malformed SMS sender [" + sender.getSourceNumber() + "]");
		}
		db.inTransaction((c) -> Database.update(c, "INSERT INTO SMS_SENDER (SOURCE_NUMBER, PERSONAL_NAME) VALUES (?, ?)",
				sender.getSourceNumber(), sender.getPersonalName()));
	}

	@Override
	public void updateSender(SMSSenderDTO sender) {
		// Wraps the single sender in a list so both methods share one update loop.
		updateSenders(List.of(sender));
	}

	@Override
	public void updateSenders(Collection<SMSSenderDTO> senders) {
		// All updates run in one inTransaction call on connection c. A source number with no row
		// changes nothing; the UPDATE never inserts a sender.
		db.inTransaction((c) -> {
			for (SMSSenderDTO sender : senders) {
				Database.update(c, "UPDATE SMS_SENDER SET PERSONAL_NAME = ? WHERE SOURCE_NUMBER = ?",
						sender.getPersonalName(), sender.getSourceNumber());
			}
			// The callback has to return a value, and updateSenders ignores it.
			return null;
		});
	}

	@Override
	public Date queueSMS(SMSDTO sms) {
		// Validation runs before the insert, sender first and then every destination, so a bad
		// number stops the call with no SMS row stored.
		if (getSenderDto(sms.getSender()) == null) {
			throw new IllegalArgumentException("SMS sender [" + sms.getSender() + "] is not registered.");
		}
		// Filled during the check so the engine gets the numbers in the same order as the
		// destinations.
		final List<String> numbers = new ArrayList<>();
		for (SMSDestinationDTO d : sms.getDestinations()) {
			if (!SMSTools.isValidNumber(d.getDestNumber())) {
				throw new IllegalArgumentException("Malformed phone number [" + d.getDestNumber() + "]");
			}
			numbers.add(d.getDestNumber());
		}
		final Date created = new Date();
		// The SMS row and its destination rows are written in one inTransaction call, and the ID
		// from Database.insert becomes the StoredSMS id.
		final long id = db.inTransaction((c) -> {
			final long ret = Database.insert(c, "INSERT INTO SMS (SENDER, TEXT, CREATED, STATUS) VALUES (?, ?, ?, ?)",
					sms.getSender(), sms.getText(), created, Database.QUEUED);
			// POS numbers the destinations from 0 in list order; with three destinations the rows
			// get 0, 1 and 2, and getAllSMS orders by POS to return them in that order.
			int pos = 0;
			for (SMSDestinationDTO d : sms.getDestinations()) {
				Database.update(c, "INSERT INTO SMS_DESTINATION (SMS_ID, POS, DEST_NUMBER, PERSONAL_NAME) VALUES (?, ?, ?, ?)",
						ret, pos++, d.getDestNumber(), d.getPersonalName());
			}
			return ret;
		});
		// Queued only after the rows exist, so the id given to the engine names a stored row. If
		// queueing fails, the checked SMSException is rethrown unchecked and the row keeps status
		// QUEUED.
		try {
			engine.queueSMS(new StoredSMS(id, sms.getSender(), numbers, sms.getText()));
		} catch (SMSException e) {
			throw new IllegalStateException("Cannot queue SMS: " + e.getMessage(), e);
		}
		log.info("Queued SMS [{}] from [{}].", id, sms.getSender());
		// The same Date value that was stored in CREATED.
		return created;
	}

	/**
	 * Engine callback; the cast expects the engine to hand back the StoredSMS objects queued here.
	 * Database.status builds STATUS from the outcome and the report text. SENT_AT gets the current
	 * time on success and null otherwise.
	 */
	private void report(ISMS sms) {
		db.inTransaction((c) -> Database.update(c, "UPDATE SMS SET STATUS = ?, SENT_AT = ? WHERE ID = ?",
				Database.status(sms.isSent(), sms.getTransmissionReport()), sms.isSent() ? new Date() : null,
				((StoredSMS) sms).id));
	}

	@Override
	public List<SMSReportDTO> getAllSMS(Date from, Date to, String sourceNumberPattern, String destNumberPattern) {
		// Runs two steps on one connection. First, Database.report selects matching SMS rows, with
		// the destination pattern matched through the SMS_DESTINATION fragment tied to M.ID. Then
		// each row's destinations are read separately.
		return db.inTransaction((c) -> {
			// Column 1, the ID, has no place in SMSReportDTO, so it is kept here in row order,
			// parallel to smss.
			final List<Long> ids = new ArrayList<>();
			final List<SMSReportDTO> smss = Database.report(c, "M.ID, M.SENDER, M.TEXT, M.CREATED, M.SENT_AT, M.STATUS", "SMS", from, to,
					sourceNumberPattern, "SMS_DESTINATION D WHERE D.SMS_ID = M.ID AND D.DEST_NUMBER", destNumberPattern, (rs) -> {
						ids.add(rs.getLong(1));
						final SMSReportDTO sms = new SMSReportDTO();
						sms.setSender(rs.getString(2));
						sms.setText(rs.getString(3));
						sms.setCreated(Database.date(rs.getTimestamp(4)));
						sms.setSentAt(Database.date(rs.getTimestamp(5)));
						sms.setStatus(rs.getString(6));
						return sms;
					});
			// Pairs smss.get(i) with ids.get(i), which holds as long as the mapper adds exactly
			// one ID for each DTO it returns.
			for (int i = 0; i < smss.size(); ++i) {
				smss.get(i).setDestinations(Database.query(c,
						"SELECT DEST_NUMBER, PERSONAL_NAME FROM SMS_DESTINATION WHERE SMS_ID = ? ORDER BY POS", (rs) -> {
							final SMSDestinationDTO d = new SMSDestinationDTO();
							d.setDestNumber(rs.getString(1));
							d.setPersonalName(rs.getString(2));
							return d;
						}, ids.get(i)));
			}
			return smss;
		});
	}
}
