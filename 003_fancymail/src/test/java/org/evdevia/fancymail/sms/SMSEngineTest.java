package org.evdevia.fancymail.sms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SMSEngineTest {
	private final BlockingQueue<ISMS> reports = new LinkedBlockingQueue<>();
	private SMSEngine engine;

	@BeforeEach
	void start() throws Exception {
		engine = new SMSEngine();
		engine.setPollIntervalMillis(200);
		engine.setSMSChannel(new DummySMSChannel());
		engine.setSMSReportConsumer(reports::add);
		engine.init();
	}

	@AfterEach
	void stop() throws Exception {
		engine.uninit();
	}

	@Test
	void queuedSMSIsSentAndReported() throws Exception {
		final TestSMS sms = new TestSMS("+4366412345", "Hello", "0043 664 99999");
		engine.queueSMS(sms);

		assertSame(sms, reports.poll(10, TimeUnit.SECONDS));
		assertTrue(sms.isSent());
		assertEquals("Sent through dummy Channel", sms.getTransmissionReport());
	}

	@Test
	void smsWithTwoRecipientsEndsUnsent() throws Exception {
		final TestSMS sms = new TestSMS("+4366412345", "Hello", "+4366411111", "+4366422222");
		engine.queueSMS(sms);

		assertSame(sms, reports.poll(10, TimeUnit.SECONDS));
		assertFalse(sms.isSent());
		assertEquals("Only one recipient allowed.", sms.getTransmissionReport());
	}
}
