package org.evdevia.fancymail.gateways;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.store.FolderException;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Stand-in for an SMTP server: GreenMail with one user, printing every mail it receives.
 */
public class SmtpGateway {
	private final GreenMail greenMail;

	public SmtpGateway(int port, String user, String password, PrintStream out) {
		// Listens on the loopback address only, unlike a reachable SMTP server, and mail stays in
		// GreenMail's in-memory mailboxes instead of being relayed onward.
		greenMail = new GreenMail(new ServerSetup(port, InetAddress.getLoopbackAddress().getHostAddress(), ServerSetup.PROTOCOL_SMTP));
		greenMail.setUser(user + "@localhost", user, password);
		greenMail.start();
		final Thread printer = new Thread(() -> print(out), "SmtpGateway");
		printer.setDaemon(true);
		printer.start();
	}

	/**
	 * Prints each mail as it lands in a mailbox, so a mail to three recipients prints three times,
	 * once for each delivery.
	 */
	private void print(PrintStream out) {
		final Map<String, Integer> printed = new HashMap<>();
		int received = 0;
		while (greenMail.isRunning()) {
			if (!greenMail.waitForIncomingEmail(500, received + 1)) {
				continue;
			}
			received = greenMail.getReceivedMessages().length;
			try {
				for (GreenMailUser user : greenMail.getUserManager().listUser()) {
					final List<StoredMessage> inbox = greenMail.getManagers().getImapHostManager().getInbox(user).getMessages();
					for (int i = printed.getOrDefault(user.getEmail(), 0); i < inbox.size(); ++i) {
						out.println("--- Mail received, delivered to " + user.getEmail() + "\n" + describe(inbox.get(i).getMimeMessage()));
					}
					printed.put(user.getEmail(), inbox.size());
				}
			} catch (FolderException | MessagingException | IOException e) {
				out.println("--- Mail received, unreadable: " + e);
			}
		}
	}

	private static String describe(MimeMessage m) throws MessagingException, IOException {
		final StringBuilder sb = new StringBuilder();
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
