/*
 * Keeps mail senders and mails in the database and hands each queued mail to an EMailEngine built
 * from the smtp settings. queueMailWithAttachments looks up the registered sender and builds a
 * StoredEMail with validated To, Cc and Bcc addresses and fully read attachments. It then stores
 * the MAIL row and its recipient rows, and only after that queues the mail with the row ID set.
 * The engine's report callback writes the status and sent time back by that ID. getAllEMails reads
 * mails through Database.report, then loads each mail's recipients per kind in POS order. The
 * constructor starts the engine, and uninit stops it.
 */
package org.evdevia.fancymail.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataSource;
import javax.mail.internet.InternetAddress;

import org.evdevia.fancymail.mail.EMailException;
import org.evdevia.fancymail.mail.IEMail;
import org.evdevia.fancymail.mail.SimpleAttachmentEMail;
import org.evdevia.fancymail.mail.SimpleAttachmentEMail2MimeMessageResolver;
import org.evdevia.fancymail.mail.SimpleByteArrayAttachment;
import org.evdevia.fancymail.sending.EMailEngine;
import org.evdevia.fancymail.server.api.EMailAddressDTO;
import org.evdevia.fancymail.server.api.EMailDTO;
import org.evdevia.fancymail.server.api.EMailReportDTO;
import org.evdevia.fancymail.server.api.EMailSenderDTO;
import org.evdevia.fancymail.server.api.FancyMailServerService;
import org.evdevia.fancymail.util.EMailTools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores mail senders and mails, and sends the mails through an EMailEngine, writing each outcome
 * back to the database.
 */
public class FancyMailServerServiceImpl implements FancyMailServerService {
	private static final Logger log = LoggerFactory.getLogger(FancyMailServerServiceImpl.class);

	private final Database db;
	private final EMailEngine engine;

	/**
	 * A mail queued on the engine, with the ID of its row.
	 */
	private static class StoredEMail extends SimpleAttachmentEMail {
		/**
		 * Set to the MAIL row ID after the insert and before engine.queueMail, so report can find
		 * the row to update.
		 */
		private long id;

		StoredEMail(String subject, InternetAddress sender) {
			super(subject, sender);
		}
	}

	/**
	 * A missing smtp.port or smtp.pollIntervalMillis makes the parse throw NumberFormatException,
	 * while a missing smtp.ssl reads as false. Everything is set before engine.init() is called.
	 */
	public FancyMailServerServiceImpl(Database db, Properties settings) throws EMailException {
		this.db = db;
		engine = new EMailEngine();
		engine.setSmtpHost(settings.getProperty("smtp.host"));
		engine.setSmtpPort(Integer.parseInt(settings.getProperty("smtp.port")));
		engine.setSmtpUser(settings.getProperty("smtp.user"));
		engine.setSmtpPassword(settings.getProperty("smtp.password"));
		engine.setSmtpSSL(Boolean.parseBoolean(settings.getProperty("smtp.ssl")));
		engine.setPollIntervalMillis(Long.parseLong(settings.getProperty("smtp.pollIntervalMillis")));
		engine.setEMail2MimeMessageResolver(new SimpleAttachmentEMail2MimeMessageResolver());
		engine.setEMailReportConsumer(this::report);
		engine.init();
	}

	public void uninit() throws EMailException, InterruptedException {
		engine.uninit();
	}

	/**
	 * Maps columns by position (address, personal name, reply-to), so both sender queries must
	 * keep that column order.
	 */
	private static EMailSenderDTO sender(ResultSet rs) throws SQLException {
		final EMailSenderDTO sender = new EMailSenderDTO();
		sender.setAddress(rs.getString(1));
		sender.setPersonalName(rs.getString(2));
		sender.setReplyTo(rs.getString(3));
		return sender;
	}

	@Override
	public EMailSenderDTO getSenderAddress(String address) {
		final List<EMailSenderDTO> senders = db.inTransaction((c) -> Database.query(c,
				"SELECT ADDRESS, PERSONAL_NAME, REPLY_TO FROM MAIL_SENDER WHERE ADDRESS = ?", FancyMailServerServiceImpl::sender, address));
		// No matching row gives null, which queueMailWithAttachments takes as an unregistered
		// sender.
		return senders.isEmpty() ? null : senders.get(0);
	}

	@Override
	public List<EMailSenderDTO> getAllSenders() {
		return db.inTransaction((c) -> Database.query(c,
				"SELECT ADDRESS, PERSONAL_NAME, REPLY_TO FROM MAIL_SENDER ORDER BY ADDRESS", FancyMailServerServiceImpl::sender));
	}

	@Override
	public void insertSender(EMailSenderDTO sender) {
		// Used only as a check: the built InternetAddress is discarded, and a malformed address
		// throws before the insert. The reply-to value is stored without this check.
		address(sender.getAddress(), sender.getPersonalName());
		db.inTransaction((c) -> Database.update(c, "INSERT INTO MAIL_SENDER (ADDRESS, PERSONAL_NAME, REPLY_TO) VALUES (?, ?, ?)",
				sender.getAddress(), sender.getPersonalName(), sender.getReplyTo()));
	}

	@Override
	public void updateSender(EMailSenderDTO sender) {
		updateSenders(List.of(sender));
	}

	@Override
	public void updateSenders(Collection<EMailSenderDTO> senders) {
		// All updates share one inTransaction call. An address with no row changes nothing and is
		// not inserted.
		db.inTransaction((c) -> {
			for (EMailSenderDTO sender : senders) {
				Database.update(c, "UPDATE MAIL_SENDER SET PERSONAL_NAME = ?, REPLY_TO = ? WHERE ADDRESS = ?",
						sender.getPersonalName(), sender.getReplyTo(), sender.getAddress());
			}
			return null;
		});
	}

	/**
	 * Refuses an address that EMailTools does not take as one.
	 */
	private static InternetAddress address(String address, String personalName) {
		// A null result from EMailTools.createMailAdr is turned into an IllegalArgumentException
		// that names the address.
		final InternetAddress ret = EMailTools.createMailAdr(address, personalName);
		if (ret == null) {
			throw new IllegalArgumentException("Malformed e-mail address [" + address + "]");
		}
		return ret;
	}

	/**
	 * Lets the To, Cc and Bcc lists of an EMailDTO be null, read as no recipients, both when
	 * building the mail and when storing rows.
	 */
	private static List<EMailAddressDTO> nonNull(List<EMailAddressDTO> list) {
		return list == null ? List.of() : list;
	}

	@Override
	public Date queueMail(EMailDTO email) {
		// Same path with an empty attachment list.
		return queueMailWithAttachments(email, List.of());
	}

	@Override
	public Date queueMailWithAttachments(EMailDTO email, List<DataSource> attachments) {
		// The From address and personal name come from the stored sender row, not from the DTO.
		final EMailSenderDTO sender = getSenderAddress(email.getSender());
		if (sender == null) {
			throw new IllegalArgumentException("Mail sender [" + email.getSender() + "] is not registered.");
		}
		final StoredEMail mail = new StoredEMail(email.getSubject(), address(sender.getAddress(), sender.getPersonalName()));
		mail.setBody(email.getBody());
		// Each address is validated as the mail is built, so one malformed address ends the call
		// before any row is written.
		for (EMailAddressDTO a : nonNull(email.getTo())) {
			mail.addRecipientTo(address(a.getAddress(), a.getPersonalName()));
		}
		for (EMailAddressDTO a : nonNull(email.getCc())) {
			mail.addRecipientCc(address(a.getAddress(), a.getPersonalName()));
		}
		for (EMailAddressDTO a : nonNull(email.getBcc())) {
			mail.addRecipientBcc(address(a.getAddress(), a.getPersonalName()));
		}
		// Each attachment is read fully into memory. An IOException is rethrown unchecked, again
		// before anything is stored.
		for (DataSource ds : attachments) {
			try {
				mail.addAttachment(new SimpleByteArrayAttachment(mail, ds.getInputStream().readAllBytes(), ds.getContentType(), ds.getName()));
			} catch (IOException e) {
				throw new UncheckedIOException("Cannot read attachment [" + ds.getName() + "]", e);
			}
		}
		final Date created = new Date();
		// MAIL and MAIL_RECIPIENT rows are written in one inTransaction call, and the returned ID
		// is stored in mail.id before queueMail.
		mail.id = db.inTransaction((c) -> {
			final long id = Database.insert(c, "INSERT INTO MAIL (SENDER, SUBJECT, BODY, CREATED, STATUS) VALUES (?, ?, ?, ?, ?)",
					sender.getAddress(), email.getSubject(), email.getBody(), created, Database.QUEUED);
			// POS continues across kinds rather than restarting. With two To addresses and one Cc
			// address, the To rows get 0 and 1 and the Cc row gets 2; the Bcc call's return value
			// is not needed.
			int pos = 0;
			pos = insertRecipients(c, id, pos, "TO", nonNull(email.getTo()));
			pos = insertRecipients(c, id, pos, "CC", nonNull(email.getCc()));
			insertRecipients(c, id, pos, "BCC", nonNull(email.getBcc()));
			return id;
		});
		// If queueing fails, the checked EMailException is rethrown unchecked and the stored row
		// keeps status QUEUED.
		try {
			engine.queueMail(mail);
		} catch (EMailException e) {
			throw new IllegalStateException("Cannot queue mail: " + e.getMessage(), e);
		}
		log.info("Queued mail [{}] from [{}].", mail.id, sender.getAddress());
		return created;
	}

	/**
	 * Writes one row per address starting at pos and returns the next free position.
	 */
	private static int insertRecipients(Connection c, long id, int pos, String kind, List<EMailAddressDTO> addresses) throws SQLException {
		for (EMailAddressDTO a : addresses) {
			Database.update(c, "INSERT INTO MAIL_RECIPIENT (MAIL_ID, POS, KIND, ADDRESS, PERSONAL_NAME) VALUES (?, ?, ?, ?, ?)",
					id, pos++, kind, a.getAddress(), a.getPersonalName());
		}
		return pos;
	}

	/**
	 * Only a StoredEMail carries a row ID, so any other mail reported by the engine is skipped.
	 * SENT_AT is set only on success.
	 */
	private void report(IEMail m) {
		if (m instanceof StoredEMail) {
			final long id = ((StoredEMail) m).id;
			db.inTransaction((c) -> Database.update(c, "UPDATE MAIL SET STATUS = ?, SENT_AT = ? WHERE ID = ?",
					Database.status(m.isSent(), m.getTransmissionReport()), m.isSent() ? new Date() : null, id));
		}
	}

	@Override
	public List<EMailReportDTO> getAllEMails(Date from, Date to, String senderPattern, String recipientPattern) {
		return db.inTransaction((c) -> {
			final List<Long> ids = new ArrayList<>();
			// The recipient pattern is matched against MAIL_RECIPIENT addresses of every kind,
			// through the fragment tied to M.ID. The ID in column 1 goes into ids in row order,
			// parallel to mails.
			final List<EMailReportDTO> mails = Database.report(c, "M.ID, M.SENDER, M.SUBJECT, M.BODY, M.CREATED, M.SENT_AT, M.STATUS",
					"MAIL", from, to, senderPattern, "MAIL_RECIPIENT R WHERE R.MAIL_ID = M.ID AND R.ADDRESS", recipientPattern, (rs) -> {
						ids.add(rs.getLong(1));
						final EMailReportDTO mail = new EMailReportDTO();
						mail.setSender(rs.getString(2));
						mail.setSubject(rs.getString(3));
						mail.setBody(rs.getString(4));
						mail.setCreated(Database.date(rs.getTimestamp(5)));
						mail.setSentAt(Database.date(rs.getTimestamp(6)));
						mail.setStatus(rs.getString(7));
						return mail;
					});
			// Three queries per mail, one per kind. Each list comes back in POS order, which keeps
			// the caller's order within a kind.
			for (int i = 0; i < mails.size(); ++i) {
				mails.get(i).setTo(recipients(c, ids.get(i), "TO"));
				mails.get(i).setCc(recipients(c, ids.get(i), "CC"));
				mails.get(i).setBcc(recipients(c, ids.get(i), "BCC"));
			}
			return mails;
		});
	}

	private static List<EMailAddressDTO> recipients(Connection c, long id, String kind) throws SQLException {
		return Database.query(c, "SELECT ADDRESS, PERSONAL_NAME FROM MAIL_RECIPIENT WHERE MAIL_ID = ? AND KIND = ? ORDER BY POS", (rs) -> {
			final EMailAddressDTO a = new EMailAddressDTO();
			a.setAddress(rs.getString(1));
			a.setPersonalName(rs.getString(2));
			return a;
		}, id, kind);
	}
}
