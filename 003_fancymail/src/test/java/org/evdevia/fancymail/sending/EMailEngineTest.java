package org.evdevia.fancymail.sending;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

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

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private EMailEngine startEngine(int port) throws Exception {
		engine = new EMailEngine();
		engine.setSmtpHost("127.0.0.1");
		engine.setSmtpPort(port);
		engine.setSmtpUser("fancy");
		engine.setSmtpPassword("secret");
		engine.setPollIntervalMillis(200);
		engine.setEMail2MimeMessageResolver(new SimpleAttachmentEMail2MimeMessageResolver());
		engine.setEMailReportConsumer(reports::add);
		engine.init();
		return engine;
	}

	private static SimpleAttachmentEMail mail() throws Exception {
		final SimpleAttachmentEMail m = new SimpleAttachmentEMail("Monthly report",
				new InternetAddress("ops@example.org", "Ops"));
		m.addRecipientTo(new InternetAddress("alice@example.org"));
		m.setBody("See the attached data.");
		m.addAttachment(new SimpleByteArrayAttachment(m, "a;b;1;2".getBytes(StandardCharsets.UTF_8), "text/csv", "data.csv"));
		return m;
	}

	@AfterEach
	void stop() throws Exception {
		engine.uninit();
	}

	@Test
	void queuedMailWithAttachmentIsSentWithAuthentication() throws Exception {
		final GreenMail greenMail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.setUser("fancy@example.org", "fancy", "secret");
		greenMail.start();
		try {
			final SimpleAttachmentEMail m = mail();
			startEngine(greenMail.getSmtp().getPort()).queueMail(m);

			assertSame(m, reports.poll(20, TimeUnit.SECONDS));
			assertTrue(m.isSent());
			assertEquals("OK", m.getTransmissionReport());
			final MimeMessage[] received = greenMail.getReceivedMessages();
			assertEquals(1, received.length);
			assertEquals("Monthly report", received[0].getSubject());
			final MimeMultipart parts = (MimeMultipart) received[0].getContent();
			assertEquals(2, parts.getCount());
			assertEquals("See the attached data.", GreenMailUtil.getBody(parts.getBodyPart(0)));
			assertEquals("data.csv", parts.getBodyPart(1).getFileName());
			assertEquals("a;b;1;2", GreenMailUtil.getBody(parts.getBodyPart(1)));
		} finally {
			greenMail.stop();
		}
	}

	@Test
	void mailToUnreachablePortEndsUnsentWithReport() throws Exception {
		final SimpleAttachmentEMail m = mail();
		startEngine(freePort()).queueMail(m);

		// The client retries once after ten seconds before it gives up.
		assertSame(m, reports.poll(30, TimeUnit.SECONDS));
		assertFalse(m.isSent());
		assertTrue(m.getTransmissionReport().contains("Couldn't connect to host"), m.getTransmissionReport());
	}
}
