/*
 * Integration tests for EMailEngine. Each test builds an engine aimed at a local port with a 200
 * ms poll interval, a SimpleAttachmentEMail2MimeMessageResolver and a report consumer that pushes
 * every finished mail into reports, then queues a mail and blocks on that queue. Where delivery
 * must succeed, a GreenMail SMTP server with a matching user runs on a free port; other tests use
 * an unused port or a bare ServerSocket. stop uninitialises the engine after every test, so each
 * test must create one through engine().
 */
package org.evdevia.fancymail.sending;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.evdevia.fancymail.mail.EMailException;
import org.evdevia.fancymail.mail.IEMail;
import org.evdevia.fancymail.mail.SimpleAttachmentEMail;
import org.evdevia.fancymail.mail.SimpleAttachmentEMail2MimeMessageResolver;
import org.evdevia.fancymail.mail.SimpleByteArrayAttachment;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

class EMailEngineTest {
	private final BlockingQueue<IEMail> reports = new LinkedBlockingQueue<>();
	private EMailEngine engine;
	private GreenMail greenMail;

	/**
	 * Binding to port 0 lets the system pick a free port, which is released on return; it is only
	 * known to be free at that moment.
	 */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Configures without calling init, so a test can still change SSL, the factory or the poll
	 * interval; the user and password match the account that startGreenMail registers.
	 */
	private EMailEngine engine(int port) throws Exception {
		engine = new EMailEngine();
		engine.setSmtpHost("127.0.0.1");
		engine.setSmtpPort(port);
		engine.setSmtpUser("fancy");
		engine.setSmtpPassword("secret");
		engine.setPollIntervalMillis(200);
		engine.setEMail2MimeMessageResolver(new SimpleAttachmentEMail2MimeMessageResolver());
		// Mails are reported whether sent or not, as the unreachable-port test shows, so every
		// test can wait on poll.
		engine.setEMailReportConsumer(reports::add);
		return engine;
	}

	private EMailEngine startEngine(int port) throws Exception {
		engine(port).init();
		return engine;
	}

	private int startGreenMail() throws IOException {
		greenMail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		// This login must equal the engine's SMTP user and password, or the authenticated send in
		// the first test fails.
		greenMail.setUser("fancy@example.org", "fancy", "secret");
		greenMail.start();
		// The port is read back from the running server rather than reused from freePort.
		return greenMail.getSmtp().getPort();
	}

	private static SimpleAttachmentEMail mail() throws Exception {
		final SimpleAttachmentEMail m = new SimpleAttachmentEMail("Monthly report",
				new InternetAddress("ops@example.org", "Ops"));
		m.addRecipientTo(new InternetAddress("alice@example.org"));
		m.setBody("See the attached data.");
		// The attachment makes the sent message a multipart of two parts, which the first test
		// checks.
		m.addAttachment(new SimpleByteArrayAttachment(m, "a;b;1;2".getBytes(StandardCharsets.UTF_8), "text/csv", "data.csv"));
		return m;
	}

	@AfterEach
	void stop() throws Exception {
		// Every test calls engine(), so engine is set here; greenMail exists only when
		// startGreenMail ran.
		engine.uninit();
		if (greenMail != null)
			greenMail.stop();
	}

	@Test
	void queuedMailWithAttachmentIsSentWithAuthentication() throws Exception {
		final SimpleAttachmentEMail m = mail();
		startEngine(startGreenMail()).queueMail(m);

		// assertSame shows the report carries the very object that was queued, not a copy.
		assertSame(m, reports.poll(20, TimeUnit.SECONDS));
		assertTrue(m.isSent());
		assertEquals("OK", m.getTransmissionReport());
		final MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("Monthly report", received[0].getSubject());
		// The display name given to the sender's InternetAddress appears in the From header.
		assertEquals("Ops <ops@example.org>", received[0].getHeader("From", null));
		// Part 0 holds the text body and part 1 the CSV attachment with its file name.
		final MimeMultipart parts = (MimeMultipart) received[0].getContent();
		assertEquals(2, parts.getCount());
		assertEquals("See the attached data.", GreenMailUtil.getBody(parts.getBodyPart(0)));
		assertEquals("data.csv", parts.getBodyPart(1).getFileName());
		assertEquals("a;b;1;2", GreenMailUtil.getBody(parts.getBodyPart(1)));
	}

	@Test
	void mailToUnreachablePortEndsUnsentWithReport() throws Exception {
		final SimpleAttachmentEMail m = mail();
		// Nothing listens on this port, so the connection is refused.
		startEngine(freePort()).queueMail(m);

		// The client retries once after ten seconds before it gives up.
		assertSame(m, reports.poll(30, TimeUnit.SECONDS));
		assertFalse(m.isSent());
		// The second argument prints the actual report when the check fails.
		assertTrue(m.getTransmissionReport().contains("Couldn't connect to host"), m.getTransmissionReport());
	}

	@Test
	void sslOnPort465StartsWithTheHandshake() throws Exception {
		// The test needs port 465 free on loopback; no SMTP or TLS server runs, only the first
		// byte the client sends is read.
		try (ServerSocket server = new ServerSocket(465, 1, InetAddress.getLoopbackAddress())) {
			// Both timeouts make accept and read fail after 10 s instead of hanging.
			server.setSoTimeout(10000);
			engine(465).setSmtpSSL(true);
			engine.init();
			engine.queueMail(mail());
			try (Socket client = server.accept()) {
				client.setSoTimeout(10000);
				// A TLS client speaks first, with a handshake record; a plain SMTP client waits.
				assertEquals(0x16, client.getInputStream().read());
			}
		}
	}

	@Test
	void failingFactoryNeitherReportsTheSentMailAgainNorSpins() throws Exception {
		final AtomicInteger calls = new AtomicInteger();
		engine(startGreenMail()).setEMailFactory(() -> {
			calls.incrementAndGet();
			throw new EMailException("backend down");
		});
		engine.init();
		final SimpleAttachmentEMail m = mail();
		engine.queueMail(m);

		assertSame(m, reports.poll(20, TimeUnit.SECONDS));
		// One second without a further report shows the sent mail was not handled a second time.
		assertNull(reports.poll(1, TimeUnit.SECONDS));
		assertTrue(m.isSent());
		// Fewer than 50 factory calls during the whole wait means the engine paces its retries.
		assertTrue(calls.get() < 50, calls + " calls");
	}

	@Test
	void batchQueuedWhileIdleIsSentAtOnce() throws Exception {
		// With a 60 s poll interval, only a wake-up triggered by queueMails can deliver within the
		// 10 s wait.
		engine(startGreenMail()).setPollIntervalMillis(60000);
		engine.init();
		// Gives the engine time to reach its idle wait before the batch arrives.
		Thread.sleep(500);
		final SimpleAttachmentEMail m = mail();
		engine.queueMails(List.of(m));

		assertSame(m, reports.poll(10, TimeUnit.SECONDS));
	}

	@Test
	void disabledEngineTakesMail() throws Exception {
		// The port is unused; with sending disabled, queueMail must still accept the mail without
		// throwing.
		engine(freePort()).setDisableSending(true);
		engine.init();

		assertDoesNotThrow(() -> engine.queueMail(mail()));
	}
}
