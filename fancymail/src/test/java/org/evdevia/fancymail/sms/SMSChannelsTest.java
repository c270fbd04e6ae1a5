/*
 * Runs each SMS channel class end to end through a real SMSEngine against a local Gateways
 * instance listening on free SMTP, SMPP and HTTP ports. Gateways writes the messages it accepts to
 * the received buffer as From, To and Text lines. Each test checks the sent flag and transmission
 * report of a TestSMS, then searches that output. With a wrong password the text must never show
 * up there.
 */
package org.evdevia.fancymail.sms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.evdevia.fancymail.gateways.Gateways;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each channel, driven by an SMSEngine, against the gateways stand-in.
 */
class SMSChannelsTest {
	/**
	 * The PrintStream flushes on every line and uses UTF-8, so umlauts and the euro sign decode
	 * back exactly in received().
	 */
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private Properties settings;
	private Gateways gateways;

	/**
	 * Returned as a string because it goes straight into the settings Properties.
	 */
	private static String freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return Integer.toString(s.getLocalPort());
		}
	}

	@BeforeEach
	void startGateways() throws Exception {
		// settings(null) supplies the credentials that the helper methods read back; only the
		// three port keys are overwritten before Gateways is built with them.
		settings = Gateways.settings(null);
		for (String key : new String[] {"smtp.port", "smpp.port", "http.port"}) {
			settings.setProperty(key, freePort());
		}
		gateways = new Gateways(settings, new PrintStream(received, true, StandardCharsets.UTF_8));
	}

	@AfterEach
	void stopGateways() throws Exception {
		gateways.stop();
	}

	/**
	 * Builds, starts and always uninits a fresh engine around the given channel; returns the
	 * reported SMS, or null if none arrives within 20 s.
	 */
	private static ISMS send(ISMSChannel channel, TestSMS sms) throws Exception {
		final BlockingQueue<ISMS> reports = new LinkedBlockingQueue<>();
		final SMSEngine engine = new SMSEngine();
		engine.setPollIntervalMillis(200);
		engine.setSMSChannel(channel);
		engine.setSMSReportConsumer(reports::add);
		engine.init();
		try {
			engine.queueSMS(sms);
			return reports.poll(20, TimeUnit.SECONDS);
		} finally {
			engine.uninit();
		}
	}

	private String received() {
		return received.toString(StandardCharsets.UTF_8);
	}

	/**
	 * The password is a parameter so the same helper serves both the valid login and the
	 * wrong-password test.
	 */
	private JsmppSMSChannel jsmpp(String password) {
		final JsmppSMSChannel channel = new JsmppSMSChannel();
		channel.setUrl("127.0.0.1");
		channel.setPort(Integer.parseInt(settings.getProperty("smpp.port")));
		channel.setUser(settings.getProperty("smpp.systemId"));
		channel.setPassword(password);
		return channel;
	}

	private SmsAtSMSChannel smsAt(String password) throws Exception {
		final SmsAtSMSChannel channel = new SmsAtSMSChannel();
		// The HTTP channels share one port and are told apart by the /smsat and /materna paths.
		channel.setSmsAtURL("http://127.0.0.1:" + settings.getProperty("http.port") + "/smsat");
		channel.setSmsAtUser(settings.getProperty("smsat.user"));
		channel.setSmsAtPassword(password);
		// The channel is enabled explicitly before init, so it really sends.
		channel.setSmsAtDisabled(false);
		channel.init();
		return channel;
	}

	private MaternaSMSChannel materna(String password) throws Exception {
		final MaternaSMSChannel channel = new MaternaSMSChannel();
		channel.setMaternaURL("http://127.0.0.1:" + settings.getProperty("http.port") + "/materna");
		channel.setMaternaUser(settings.getProperty("materna.user"));
		channel.setMaternaPassword(password);
		channel.setMaternaDisabled(false);
		channel.init();
		return channel;
	}

	@Test
	void jsmppSendsLatin1AndUcs2Text() throws Exception {
		// The recipient is given as 0043 with spaces, yet the check below expects +4366499999, so
		// the number is normalised before it reaches the gateway.
		final TestSMS latin1 = new TestSMS("+4366412345", "Gr\u00fc\u00dfe aus Wien", "0043 664 99999");
		assertSame(latin1, send(jsmpp(settings.getProperty("smpp.password")), latin1));
		assertTrue(latin1.isSent(), latin1.getTransmissionReport());
		// The euro sign has no Latin-1 code, so this text needs the UCS-2 path the test name
		// refers to.
		final TestSMS ucs2 = new TestSMS("+4366412345", "Preis: 5 \u20ac", "+4366499999");
		send(jsmpp(settings.getProperty("smpp.password")), ucs2);
		assertTrue(ucs2.isSent(), ucs2.getTransmissionReport());

		assertTrue(received().contains("From: +4366412345\nTo: +4366499999\nText: Gr\u00fc\u00dfe aus Wien\n"), received());
		assertTrue(received().contains("Text: Preis: 5 \u20ac\n"), received());
	}

	@Test
	void jsmppWithWrongPasswordEndsUnsent() throws Exception {
		final TestSMS sms = new TestSMS("+4366412345", "Hello", "+4366499999");
		send(jsmpp("wrong"), sms);
		assertFalse(sms.isSent());
		// A refused login surfaces as a failed bind in the report, and no text is delivered.
		assertTrue(sms.getTransmissionReport().contains("negative bind response"), sms.getTransmissionReport());
		assertFalse(received().contains("Hello"));
	}

	@Test
	void smsAtSendsLatin1Text() throws Exception {
		final TestSMS sms = new TestSMS("+4366412345", "Gr\u00fc\u00dfe aus Wien", "0043 664 99999");
		send(smsAt(settings.getProperty("smsat.password")), sms);
		assertTrue(sms.isSent(), sms.getTransmissionReport());
		// This gateway receives the recipient without its leading plus.
		assertTrue(received().contains("To: 4366499999\nText: Gr\u00fc\u00dfe aus Wien\n"), received());
	}

	@Test
	void smsAtWithWrongPasswordEndsUnsentWithTheAnswer() throws Exception {
		final TestSMS sms = new TestSMS("+4366412345", "Hello", "+4366499999");
		send(smsAt("wrong"), sms);
		assertFalse(sms.isSent());
		// The report starts with this fixed prefix and quotes the gateway's answer, which holds
		// code 401.
		assertTrue(sms.getTransmissionReport().startsWith("ERROR 200: "), sms.getTransmissionReport());
		assertTrue(sms.getTransmissionReport().contains("<Code>401</Code>"), sms.getTransmissionReport());
		assertFalse(received().contains("Hello"));
	}

	@Test
	void maternaSendsLatin1Text() throws Exception {
		// The sender here is a name rather than a number; the gateway sees the recipient with 00
		// in place of the plus.
		final TestSMS sms = new TestSMS("FancyMail", "Gr\u00fc\u00dfe aus Wien", "+4366499999");
		send(materna(settings.getProperty("materna.password")), sms);
		assertTrue(sms.isSent(), sms.getTransmissionReport());
		assertTrue(received().contains("From: FancyMail\nTo: 004366499999\nText: Gr\u00fc\u00dfe aus Wien\n"), received());
	}

	@Test
	void maternaWithWrongPasswordEndsUnsent() throws Exception {
		final TestSMS sms = new TestSMS("FancyMail", "Hello", "+4366499999");
		send(materna("wrong"), sms);
		assertFalse(sms.isSent());
		// A refused login ends as an IO failure in the report, not as a gateway answer.
		assertTrue(sms.getTransmissionReport().startsWith("FATAL: IO Exception"), sms.getTransmissionReport());
		assertFalse(received().contains("Hello"));
	}
}
