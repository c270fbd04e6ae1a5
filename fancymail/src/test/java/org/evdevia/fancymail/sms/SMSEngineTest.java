/*
 * Tests SMSEngine over a DummySMSChannel, with a report consumer that collects every finished SMS
 * in reports. engine() only configures, so a test can still change the factory or the disabled
 * flag before init; stop uninits afterwards. Each test queues a TestSMS and waits up to 10 s for
 * its report, then checks the sent flag, the report text, the one-recipient rule, the handling of
 * a failing factory, an immediate wake-up on a batch and the disabled mode.
 */
package org.evdevia.fancymail.sms;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SMSEngineTest {
	private final BlockingQueue<ISMS> reports = new LinkedBlockingQueue<>();
	private SMSEngine engine;

	private SMSEngine engine(long pollIntervalMillis) throws Exception {
		engine = new SMSEngine();
		engine.setPollIntervalMillis(pollIntervalMillis);
		engine.setSMSChannel(new DummySMSChannel());
		engine.setSMSReportConsumer(reports::add);
		return engine;
	}

	@AfterEach
	void stop() throws Exception {
		engine.uninit();
	}

	@Test
	void queuedSMSIsSentAndReported() throws Exception {
		engine(200).init();
		final TestSMS sms = new TestSMS("+4366412345", "Hello", "0043 664 99999");
		engine.queueSMS(sms);

		assertSame(sms, reports.poll(10, TimeUnit.SECONDS));
		assertTrue(sms.isSent());
		// This report text comes from DummySMSChannel and is compared exactly.
		assertEquals("Sent through dummy Channel", sms.getTransmissionReport());
	}

	@Test
	void smsWithTwoRecipientsEndsUnsent() throws Exception {
		engine(200).init();
		final TestSMS sms = new TestSMS("+4366412345", "Hello", "+4366411111", "+4366422222");
		engine.queueSMS(sms);

		assertSame(sms, reports.poll(10, TimeUnit.SECONDS));
		assertFalse(sms.isSent());
		// Two recipients are refused with this exact text, and the SMS stays unsent.
		assertEquals("Only one recipient allowed.", sms.getTransmissionReport());
	}

	@Test
	void failingFactoryNeitherReportsTheSentSMSAgainNorSpins() throws Exception {
		final AtomicInteger calls = new AtomicInteger();
		engine(200).setSMSFactory(() -> {
			calls.incrementAndGet();
			throw new SMSException("backend down");
		});
		engine.init();
		final TestSMS sms = new TestSMS("+4366412345", "Hello", "+4366499999");
		engine.queueSMS(sms);

		assertSame(sms, reports.poll(10, TimeUnit.SECONDS));
		// One second without a further report shows the sent SMS was not reported again.
		assertNull(reports.poll(1, TimeUnit.SECONDS));
		assertTrue(sms.isSent());
		// The number of factory calls is bounded, so a failing factory must not be retried in a
		// tight loop.
		assertTrue(calls.get() < 50, calls + " calls");
	}

	@Test
	void batchQueuedWhileIdleIsSentAtOnce() throws Exception {
		// A 60 s poll interval means only the wake-up from queueSMSes can deliver within the 10 s
		// wait.
		engine(60000).init();
		Thread.sleep(500);
		final TestSMS sms = new TestSMS("+4366412345", "Hello", "+4366499999");
		engine.queueSMSes(List.of(sms));

		assertSame(sms, reports.poll(10, TimeUnit.SECONDS));
	}

	@Test
	void disabledEngineTakesSMS() throws Exception {
		engine(200).setDisableSending(true);
		engine.init();

		assertDoesNotThrow(() -> engine.queueSMS(new TestSMS("+4366412345", "Hello", "+4366499999")));
	}
}
