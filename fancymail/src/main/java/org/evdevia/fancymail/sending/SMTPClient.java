package org.evdevia.fancymail.sending;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.evdevia.fancymail.mail.EMailException;
import org.evdevia.fancymail.mail.IEMail;
import org.evdevia.fancymail.mail.IEMail2MimeMessageResolver;
import org.evdevia.fancymail.util.EMailTools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a MimeMessage through the resolver and sends it with javax.mail Transport. The session is
 * created on first use from the engine's settings and then reused.
 */
public class SMTPClient
{

	private static final Logger log = LoggerFactory.getLogger(SMTPClient.class);

	private IEMailEngine eMailEngine = null;

	private IEMail2MimeMessageResolver eMail2MimeMessageResolver = null;

	private Session smtpSession = null;

	public SMTPClient(IEMailEngine emailEngine, IEMail2MimeMessageResolver eMail2MimeMessageResolver) throws EMailException
	{
		super();
		this.eMailEngine = emailEngine;
		this.eMail2MimeMessageResolver = eMail2MimeMessageResolver;
	}

	/**
	 * This sends the mail passed in immediately. Use this method sparsely, this
	 * functionality is provided to allow customers to send time critical mails.
	 * The engine's queueMail() should be used normaly.
	 * 
	 * @param m
	 *          the mail to send
	 * @throws InterruptedException
	 *           if interrupted while waiting for the retry
	 */
	public synchronized void sendMailNow(IEMail m) throws EMailException, InterruptedException
	{
		// An EMailException from the resolver is not caught. It propagates without a retry and
		// without setting the mail's status.
		log.debug("SMTPClient.sendMailNow() called.");
		MimeMessage mm = null;

		// Shown in log lines when sending fails before the recipient list is built.
		String recipients = "- (unkown)";
		try
		{
			checkTransporter();
			mm = new MimeMessage(smtpSession);
			eMail2MimeMessageResolver.fillMimeMessage(mm, m);
			mm.setHeader("X-Mailer", "Clazzes.org's FancyMail (SMTPClient)");
			mm.setSentDate(new Date());

			// Now construct the delivery (to) adresses
			recipients = EMailTools.describe(mm.getAllRecipients());

			log.debug("SMTPClient.sendMailNow() MimeMessage for [" + recipients
			    + "] successfully contructed, trying to send...");

			Transport.send(mm);
			m.setSent("OK");
			log.info("SMTPClient.sendMailNow(): Successfully sent mail to ["
			    + recipients + "].");
		}
		catch (MessagingException m2)
		{
			try
			{

				// Wait a moment, give server some rest
				log.warn(
				    "SMTPClient.sendMailNow(): Could not send E-Mail to [" + recipients
				        + "] in first try, retrying in 10 seconds", m2);
				// There is one retry, after 10000 ms. If interrupted here, InterruptedException
				// propagates and the mail's status is left unchanged.
				Thread.sleep(10000);

				// Try again
				checkTransporter();
				// A fresh MimeMessage is built, so the mail is converted again.
				mm = new MimeMessage(smtpSession);
				eMail2MimeMessageResolver.fillMimeMessage(mm, m);

				log.debug("SMTPClient.sendMailNow(): Successfully send mail to ["
				    + recipients + "] in a 2nd try.");
				Transport.send(mm);
				m.setSent("OK");
			}
			catch (MessagingException m3)
			{
				// A second failure is recorded on the mail, not thrown.
				m.setUnsent(m3.getMessage());
				log.warn("SMTPClient.sendMailNow(): Could not send E-Mail to ["
				    + recipients + "] in 2nd try", m3);
			}
		}
	}

	private boolean checkTransporter() throws EMailException
	{
		if (smtpSession == null)
			smtpSession = createSmtpSession();
		return smtpSession != null;
	}

	private Session createSmtpSession() {
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", eMailEngine.getSmtpHost());
		props.setProperty("mail.smtp.auth", eMailEngine.isUseAuth() ? "true" : "false");
		props.setProperty("mail.smtp.port", Integer.toString(eMailEngine.getSmtpPort()));
		// STARTTLS is enabled only when SSL is requested on a port other than 465; SSL on 465 is
		// SSL from the first byte. For example, SSL on 587 uses STARTTLS, SSL on 465 an SSL socket.
		props.setProperty("mail.smtp.starttls.enable", eMailEngine.isSmtpSSL() && eMailEngine.getSmtpPort() != 465 ? "true" : "false");
		props.setProperty("mail.smtp.ssl.enable", eMailEngine.isSmtpSSL() && eMailEngine.getSmtpPort() == 465 ? "true" : "false");
		
		return Session.getInstance(props,
                new Authenticator() {
                        // Called when authentication is needed. It reads the engine's current user
                        // and password, unlike host and port, which are fixed in the session.
                        protected PasswordAuthentication getPasswordAuthentication() {
                                return new PasswordAuthentication(eMailEngine.getSmtpUser(), eMailEngine.getSmtpPassword());
                        }
                });		
	}
}
