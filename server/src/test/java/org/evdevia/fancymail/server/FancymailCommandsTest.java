/*
 * Drives the fancymail commands end to end. Each test starts a Runner whose settings point at a
 * fresh GreenMail SMTP server, a uniquely named in-memory H2 database and the dummy SMS channel;
 * it types command lines and checks the printed text. run captures one command's output as UTF-8,
 * await repeats a listing while the engines send in the background, and withSenders registers the
 * senders most tests use. Tests call startRunner themselves, so settings can still be changed
 * first, as the failed-send test does with the SMTP password.
 */
package org.evdevia.fancymail.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.UUID;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.evdevia.svc.runner.Runner;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The eight fancymail commands, typed at the runner that started the command and server
 * components, against GreenMail, H2 in memory and the Dummy SMS channel.
 */
class FancymailCommandsTest {
	private GreenMail greenMail;
	private Properties settings;
	private Runner runner;

	@BeforeEach
	void start() throws Exception {
		// Port 0 with dynamicPort lets GreenMail pick a free port, which is then copied into
		// smtp.port.
		greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		// The only SMTP user, whose password matches the smtp.password setting, so a different
		// password fails authentication.
		greenMail.setUser("fancy@localhost", "fancy", "secret");
		greenMail.start();
		settings = Runner.settings(null);
		// The random UUID gives each test its own database, and DB_CLOSE_DELAY=-1 keeps the
		// in-memory database alive between connections, so a test can open its own JDBC connection
		// to it.
		settings.setProperty("db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
		settings.setProperty("smtp.port", Integer.toString(greenMail.getSmtp().getPort()));
		settings.setProperty("smtp.password", "secret");
		// 200 ms polls keep background sending well inside await's wait.
		settings.setProperty("smtp.pollIntervalMillis", "200");
		settings.setProperty("sms.channel", "dummy");
		settings.setProperty("sms.pollIntervalMillis", "200");
		settings.setProperty("http.port", "0");
	}

	private void startRunner() {
		runner = new Runner(settings);
		runner.start();
	}

	/**
	 * runner is only set by startRunner, so every test must call it, directly or through
	 * withSenders, before this runs.
	 */
	@AfterEach
	void stop() {
		runner.stop();
		greenMail.stop();
	}

	private String run(String line) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush makes sure the command's printed lines are in the buffer when execute returns.
		runner.execute(line, new PrintStream(out, true, StandardCharsets.UTF_8));
		return out.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Repeats a listing until it shows the expected text, as the engines send in the background.
	 */
	private String await(String line, String expected) throws InterruptedException {
		String out = run(line);
		// At most 150 retries 200 ms apart, about 30 seconds; after that the assertion shows the
		// last output.
		for (int i = 0; i < 150 && !out.contains(expected); ++i) {
			Thread.sleep(200);
			out = run(line);
		}
		assertTrue(out.contains(expected), out);
		return out;
	}

	private void withSenders() {
		startRunner();
		run("fancymail:insertMailSender ops@example.org \"Ops Team\"");
		run("fancymail:insertSMSSender +4366412345 \"Ops Phone\"");
	}

	@Test
	void mailSendersAreInsertedAndListed() {
		startRunner();
		// -r supplies the reply-to address, which the listing prints as the third column.
		assertEquals("Successfully inserted e-mail sender for [ops@example.org]\n",
				run("fancymail:insertMailSender -r help@example.org ops@example.org \"Ops Team\""));
		final String list = run("fancymail:listMailSenders");
		assertTrue(list.contains("|      ops@example.org | Ops Team             |     help@example.org |"), list);
		assertTrue(list.endsWith("Found [1] e-mail senders.\n"), list);
	}

	@Test
	void smsSendersAreInsertedAndListed() {
		startRunner();
		assertEquals("Successfully inserted SMS sender for [+4366412345]\n", run("fancymail:insertSMSSender +4366412345 \"Ops Phone\""));
		final String list = run("fancymail:listSMSSenders");
		assertTrue(list.contains("| +4366412345          | Ops Phone            |"), list);
		assertTrue(list.endsWith("Found [1] SMS senders.\n"), list);
	}

	@Test
	void sentMailWithCcAndBccArrivesAndIsListedSent() throws Exception {
		withSenders();
		assertEquals("Sucessfully queued mail to [Alice <alice@example.org>]\n", run("fancymail:sendMail -c carol@example.org"
				+ " --bcc bob@example.org ops@example.org \"Alice <alice@example.org>\" Hello \"Hi Alice\""));

		// Waits until the stored status reads sent before checking the deliveries.
		final String list = await("fancymail:listMails", "| sent ");
		assertTrue(list.contains("|      ops@example.org |    alice@example.org |"), list);
		// One delivery for each of To, Cc and Bcc; the Bcc recipient gets its mailbox on delivery.
		assertTrue(greenMail.waitForIncomingEmail(5000, 3));
		final MimeMessage received = greenMail.getReceivedMessages()[0];
		assertEquals("Hello", received.getSubject());
		assertEquals("Ops Team <ops@example.org>", received.getFrom()[0].toString());
		assertEquals("Alice <alice@example.org>", received.getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("carol@example.org", received.getRecipients(Message.RecipientType.CC)[0].toString());
		assertNotNull(greenMail.getUserManager().getUserByEmail("bob@example.org"));
	}

	@Test
	void sentSMSIsListedSent() throws Exception {
		withSenders();
		assertEquals("Sucessfully queued SMS to [Alice <+4366499999>].\n",
				run("fancymail:sendSMS +4366412345 \"Alice <+4366499999>\" \"Gr\u00fc\u00dfe\""));
		final String list = await("fancymail:listSMSs", "| sent ");
		assertTrue(list.contains("|          +4366412345 |          +4366499999 |"), list);
		assertTrue(list.contains("| Gr\u00fc\u00dfe                |"), list);
	}

	@Test
	void unregisteredSendersAreRefused() {
		withSenders();
		// The error text carries the IllegalArgumentException from the queue methods, and the
		// empty listings below show nothing was stored.
		assertEquals("Error: java.lang.IllegalArgumentException: Mail sender [nobody@example.org] is not registered.\n",
				run("fancymail:sendMail nobody@example.org alice@example.org Hello Hi"));
		assertEquals("Error: java.lang.IllegalArgumentException: SMS sender [+4399999999] is not registered.\n",
				run("fancymail:sendSMS +4399999999 +4366499999 Hi"));
		assertTrue(run("fancymail:listMails").endsWith("Found [0] E-Mails.\n"));
		assertTrue(run("fancymail:listSMSs").endsWith("Found [0] SMSs.\n"));
	}

	@Test
	void datesAndPatternsSelectTheRows() throws Exception {
		withSenders();
		run("fancymail:insertMailSender news@example.org News");
		run("fancymail:sendMail ops@example.org alice@example.org January Hi");
		run("fancymail:sendMail news@example.org \"bob@example.org, carol@example.org\" February Hi");
		// Rewrites CREATED directly over JDBC as user sa, so the two mails fall in separate months
		// for the date filters.
		try (Connection c = DriverManager.getConnection(settings.getProperty("db.url"), "sa", "")) {
			c.createStatement().execute("UPDATE MAIL SET CREATED = TIMESTAMP '2026-01-10 12:00:00' WHERE SUBJECT = 'January'");
			c.createStatement().execute("UPDATE MAIL SET CREATED = TIMESTAMP '2026-02-10 12:00:00' WHERE SUBJECT = 'February'");
		}

		final String all = run("fancymail:listMails --since 2026-01-01T00:00:00");
		assertTrue(all.indexOf("January") < all.indexOf("February") && all.endsWith("Found [2] E-Mails.\n"), all);
		final String january = run("fancymail:listMails -s 2026-01-01T00:00:00 --until 2026-01-31T00:00:00");
		assertTrue(january.contains("January") && january.endsWith("Found [1] E-Mails.\n"), january);
		// A since value equal to the February mail's creation time still includes it, so that
		// bound is inclusive.
		final String february = run("fancymail:listMails -s 2026-02-10T12:00:00");
		assertTrue(february.contains("February") && february.endsWith("Found [1] E-Mails.\n"), february);
		assertTrue(run("fancymail:listMails -s 2026-01-01T00:00:00 --from news%").contains("February"));
		final String carol = run("fancymail:listMails -s 2026-01-01T00:00:00 -t %carol%");
		// The mail to bob and carol is counted once, not once per matching recipient, and its To
		// list prints comma-joined.
		assertTrue(carol.contains("bob@example.org,carol@example.org") && carol.endsWith("Found [1] E-Mails.\n"), carol);
		assertTrue(run("fancymail:listMails --from %nobody%").endsWith("Found [0] E-Mails.\n"));

		run("fancymail:sendSMS +4366412345 +4366411111 First");
		run("fancymail:sendSMS +4366412345 +4366422222 Second");
		final String sms = run("fancymail:listSMSs --to +43664222%");
		assertTrue(sms.contains("Second") && sms.endsWith("Found [1] SMSs.\n"), sms);
		assertTrue(run("fancymail:listSMSs --from +43%").endsWith("Found [2] SMSs.\n"));
	}

	@Test
	void failedSendsAreListedFailedWithTheirReport() throws Exception {
		// Changed before withSenders starts the runner, so the mail engine is built with the wrong
		// password.
		settings.setProperty("smtp.password", "wrong");
		withSenders();
		run("fancymail:sendMail ops@example.org alice@example.org Hello Hi");
		// Two numbers in one SMS; the listing below expects the channel's failure report in the
		// status.
		run("fancymail:sendSMS +4366412345 \"+4366411111,+4366422222\" Hi");

		await("fancymail:listSMSs", "| failed: Only one recipient allowed. |");
		// The SMTP client retries once after ten seconds before it gives up.
		await("fancymail:listMails -w 80", "| failed: 535 5.7.8 Authentication credentials invalid |");
		// Neither delivery attempt may reach GreenMail.
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	void widthCutsLongCellsWithAnEllipsis() throws Exception {
		withSenders();
		run("fancymail:sendMail ops@example.org alice@example.org \"A subject much longer than the column\" Hi");
		// Width 25 keeps the first 24 characters of the subject and adds an ellipsis; without
		// --width the full subject prints.
		final String list = run("fancymail:listMails --width 25");
		assertTrue(list.contains("| A subject much longer th\u2026 |"), list);
		assertTrue(run("fancymail:listMails").contains("| A subject much longer than the column |"));
	}

	@Test
	void malformedAddressesAreRefusedBeforeAnythingIsStored() {
		withSenders();
		// Each refusal here is raised while the mail or SMS is checked, so the listings at the end
		// still show no rows.
		assertEquals("Error: java.lang.IllegalArgumentException: EMail Address [bob] does not contain '@'\n",
				run("fancymail:sendMail -c bob ops@example.org alice@example.org Hello Hi"));
		assertEquals("Error: java.lang.IllegalArgumentException: Malformed e-mail address [bob@exa mple.org]\n",
				run("fancymail:sendMail ops@example.org \"bob@exa mple.org\" Hello Hi"));
		assertTrue(run("fancymail:sendSMS +4366412345 \"0664 123456\" Hi").startsWith(
				"Error: java.lang.IllegalArgumentException: Specified a non-phone-nr [0664 123456] as phone number"));
		assertTrue(run("fancymail:listMails").endsWith("Found [0] E-Mails.\n"));
		assertTrue(run("fancymail:listSMSs").endsWith("Found [0] SMSs.\n"));
	}
}
