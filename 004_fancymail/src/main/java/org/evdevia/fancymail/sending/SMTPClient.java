package org.evdevia.fancymail.sending;

import java.util.Date;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.evdevia.fancymail.mail.EMailException;
import org.evdevia.fancymail.mail.IEMail;
import org.evdevia.fancymail.mail.IEMail2MimeMessageResolver;
import org.evdevia.fancymail.util.EMailTools;

/**
 * Builds a MimeMessage from an IEMail through the resolver and sends it with the JavaMail
 * Transport, using one lazily created session.
 */
public class SMTPClient {
	private IEMailEngine eMailEngine = null;
	private IEMail2MimeMessageResolver eMail2MimeMessageResolver = null;
	private Session smtpSession = null;

	private static Log log = LogFactory.getLog(SMTPClient.class);

	public SMTPClient(IEMailEngine emailEngine, IEMail2MimeMessageResolver eMail2MimeMessageResolver) throws EMailException {
		this.eMailEngine = emailEngine;
		this.eMail2MimeMessageResolver = eMail2MimeMessageResolver;
		log = emailEngine.getLog();
	}

	/**
	 * Immediately sends the given mail via the SMTP host configured in the
	 * mail engine, retrying once after a pause on failure.
	 * 
	 * @param eMail
	 *            The mail to send
	 * @throws EMailException
	 *             In case anything went wrong.
	 */
	public synchronized void sendMailNow(IEMail eMail) throws EMailException {
		log.debug("SMTPClient.sendMailNow() called.");
		MimeMessage mm = null;
		String recipients = "- (unkown)";
		try {
			checkTransporter();
			mm = new MimeMessage(smtpSession);
			eMail2MimeMessageResolver.fillMimeMessage(mm, eMail);
			mm.setHeader("X-Mailer", "Clazzes.org's FancyMail");
			mm.setSentDate(new Date());
			// Recipients are captured for the log messages. If building the message fails earlier,
			// the placeholder text is logged instead.
			recipients = EMailTools.describe(mm.getAllRecipients());
			log.debug("SMTPClient.sendMailNow() MimeMessage for [" + recipients + "] successfully contructed, trying to send...");
			Transport.send(mm);
			// Marked sent only after Transport.send returned without an exception.
			eMail.setSent("OK");
			log.info("SMTPClient.sendMailNow(): Successfully sent mail to [" + recipients + "].");
		} catch (MessagingException m) {

			// Wait a bit and try once more.
			try { Thread.sleep(10000); } catch (InterruptedException e) { }

			// A send failure is not thrown. After the 10 s pause the message is rebuilt and sent
			// once more, and a second failure is recorded with setUnsent. An interrupt during the
			// pause only shortens it and clears the thread's interrupt flag.
			try {
				checkTransporter();
				mm = new MimeMessage(smtpSession);
				eMail2MimeMessageResolver.fillMimeMessage(mm, eMail);
				log.debug("SMTPClient.sendMailNow(): 2nd-try sending EMail to " + recipients);
				Transport.send(mm);
				eMail.setSent("OK");
			} catch (MessagingException m2) {
				eMail.setUnsent(m2.getMessage());
				log.warn("SMTPClient.sendMailNow(): Could not send E-Mail to " + recipients + "\nCause: " + m2.getMessage());
			}
		}
	}

	/**
	 * Sets up the SMTP session if it does not exist yet.
	 * 
	 * @return <code>true</code> in case the session is available.
	 * @throws EMailException
	 */
	private boolean checkTransporter() throws EMailException {
		// Created once, at the first send. Later calls reuse this session even if the engine's
		// SMTP host has changed since.
		if (smtpSession == null) {
			Properties props = new Properties(System.getProperties());
			props.put("mail.smtp.host", eMailEngine.getSmtpHost());
			smtpSession = Session.getInstance(props, null);
		}
		return (smtpSession != null);
	}
}
