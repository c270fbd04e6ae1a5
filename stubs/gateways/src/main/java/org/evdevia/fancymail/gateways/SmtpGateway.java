package org.evdevia.fancymail.gateways;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Stand-in for an SMTP server: GreenMail with one user, printing every mail it receives.
 */
public class SmtpGateway {
	private final GreenMail greenMail;
	private final Thread printer;

	public SmtpGateway(int port, String user, String password, PrintStream out) {
		greenMail = new GreenMail(new ServerSetup(port, InetAddress.getLoopbackAddress().getHostAddress(), ServerSetup.PROTOCOL_SMTP));
		greenMail.setUser(user + "@localhost", user, password);
		greenMail.start();
		printer = new Thread(() -> print(out), "SmtpGateway");
		printer.setDaemon(true);
		printer.start();
	}

	private void print(PrintStream out) {
		int printed = 0;
		while (greenMail.isRunning()) {
			if (!greenMail.waitForIncomingEmail(500, printed + 1)) {
				continue;
			}
			final MimeMessage[] received = greenMail.getReceivedMessages();
			for (; printed < received.length; ++printed) {
				try {
					out.println(describe(received[printed]));
				} catch (MessagingException | IOException e) {
					out.println("--- Mail received, unreadable: " + e);
				}
			}
		}
	}

	private static String describe(MimeMessage m) throws MessagingException, IOException {
		final StringBuilder sb = new StringBuilder("--- Mail received\n");
		sb.append("From: ").append(InternetAddress.toString(m.getFrom())).append('\n');
		sb.append("To: ").append(InternetAddress.toString(m.getRecipients(Message.RecipientType.TO))).append('\n');
		if (m.getRecipients(Message.RecipientType.CC) != null) {
			sb.append("Cc: ").append(InternetAddress.toString(m.getRecipients(Message.RecipientType.CC))).append('\n');
		}
		sb.append("Subject: ").append(m.getSubject()).append('\n');
		content(m, sb);
		return sb.toString();
	}

	private static void content(Part p, StringBuilder sb) throws MessagingException, IOException {
		if (p.getFileName() != null) {
			sb.append("Attachment: ").append(p.getFileName()).append('\n');
		} else if (p.getContent() instanceof Multipart) {
			final Multipart mp = (Multipart) p.getContent();
			for (int i = 0; i < mp.getCount(); ++i) {
				content(mp.getBodyPart(i), sb);
			}
		} else {
			sb.append("Text: ").append(p.getContent()).append('\n');
		}
	}

	public void stop() {
		greenMail.stop();
	}
}
