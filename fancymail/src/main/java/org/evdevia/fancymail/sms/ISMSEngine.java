/*
 * Contract for a queue-backed SMS sender: SMSes are queued or pulled from an ISMSFactory, passed
 * one at a time to an ISMSChannel, and each attempt goes to an ISMSReportConsumer. In SMSEngine,
 * collaborators and timings are set before init() starts a sending thread, and uninit() stops that
 * thread.
 */
package org.evdevia.fancymail.sms;

import java.util.Collection;

public interface ISMSEngine {
	void init() throws SMSException;
	void uninit() throws SMSException, InterruptedException;

	void queueSMS(ISMS sms) throws SMSException;
	void queueSMSes(Collection<? extends ISMS> smss) throws SMSException;
	
	// get SMS from internal queue or from factory
	ISMS getSMSToSend() throws SMSException;
	
	void sendSMSNow(ISMS sms) throws SMSException, InterruptedException;
	
	void reportSMSTransmissionAttempt(ISMS sms);
	
	long getPollIntervalMillis();
	void setPollIntervalMillis(long pollIntervalMillis);
	
	long getSleepPerSMSMillis();
	void setSleepPerSMSMillis(long sleepPerSMSMillis);

	ISMSFactory getSMSFactory();
	void setSMSFactory(ISMSFactory messageFactory);
	
	ISMSReportConsumer getSMSReportConsumer();
	void setSMSReportConsumer(ISMSReportConsumer smsReportConsumer);

	void setSMSChannel(ISMSChannel smsChannel);
	ISMSChannel getSMSChannel();
	
	void wake();
}
