/*
 * Sends an SMS over SMPP with the jSMPP library, opening a fresh transmitter session for each SMS
 * and closing it afterwards. sendSMSNow normalizes every recipient, binds with the configured
 * host, port, user, password and optional system type, submits one short message per recipient,
 * and records the collected message IDs on the SMS. Exceptions are caught and recorded with
 * setUnsent rather than thrown to the calling thread. Nothing checks the setter values before a
 * send.
 */
package org.evdevia.fancymail.sms;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.List;

import org.evdevia.fancymail.util.SMSTools;
import org.jsmpp.bean.Alphabet;
import org.jsmpp.bean.BindType;
import org.jsmpp.bean.ESMClass;
import org.jsmpp.bean.GeneralDataCoding;
import org.jsmpp.bean.MessageClass;
import org.jsmpp.bean.NumberingPlanIndicator;
import org.jsmpp.bean.RegisteredDelivery;
import org.jsmpp.bean.SMSCDeliveryReceipt;
import org.jsmpp.bean.TypeOfNumber;
import org.jsmpp.session.BindParameter;
import org.jsmpp.session.SMPPSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsmppSMSChannel implements ISMSChannel {
	private static final Logger log = LoggerFactory.getLogger(JsmppSMSChannel.class);
	
	private String url;
	private int port;
	private String user;
	private String password;
	private String systemType;
	
	public JsmppSMSChannel() {
		// Do nothing
	}
	
	public void setUrl(String url) {
		this.url = url;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSystemType(String systemType) {
		this.systemType = systemType;
	}

	@Override
	public void sendSMSNow(ISMS sms) throws SMSException, InterruptedException {
		SMPPSession session = new SMPPSession();
		List<String> recipientNumbers = null;
		List<String> normalizedRecipientNumbers = null;
		try {
			recipientNumbers = sms.getRecipientNumbers();
			normalizedRecipientNumbers = new ArrayList<String>();
			for (final String recipientNumber : recipientNumbers) {
				final String normalizedRecipientNumber = SMSTools.normalizeTelephoneNumber(recipientNumber, "");
				normalizedRecipientNumbers.add(normalizedRecipientNumber);
			}
			
			log.info("Sending SMS from [{}] to [{}] (resp. to normalized [{}]) now...",
				 new Object[] {sms.getSenderNumber(), recipientNumbers, normalizedRecipientNumbers});
			// An empty or null system type is passed to the bind as null.
			session.connectAndBind(url, port, new BindParameter(BindType.BIND_TX, user, password, (systemType == null || systemType.isEmpty() ? null : systemType), TypeOfNumber.INTERNATIONAL, NumberingPlanIndicator.ISDN, null));
			
			List<String> messageIds = new ArrayList<String>();
			final String senderNumber = sms.getSenderNumber();
			final Charset latin1Cs = Charset.forName("ISO-8859-1");
			// Latin-1 text is sent as is, anything else as UCS-2
			final CharsetEncoder latinEncoder = latin1Cs.newEncoder();
			// The encoding is chosen once for all recipients. Text that ISO-8859-1 can hold, such
			// as "Grüße", goes as Latin-1 bytes, one per character. Text containing, for example,
			// a Greek letter goes as UCS-2 via UTF-16BE, two bytes per character, so 70 characters
			// become 140 bytes.
			final boolean isLatin1 = latinEncoder.canEncode(sms.getText());
			for (String recipientNumber : normalizedRecipientNumbers) {
				// A leading "+" marks a number as international and anything else as unknown type.
				// The sender number is not normalized, and a null sender fails here with a
				// NullPointerException that the catch records.
				final String messageId = session.submitShortMessage("CMT", (senderNumber.startsWith("+") ? TypeOfNumber.INTERNATIONAL : TypeOfNumber.UNKNOWN), NumberingPlanIndicator.ISDN,
						senderNumber, (recipientNumber.startsWith("+") ? TypeOfNumber.INTERNATIONAL : TypeOfNumber.UNKNOWN), NumberingPlanIndicator.ISDN, recipientNumber,
						new ESMClass(), (byte) 0, (byte) 1,  "000000000000000R", null, new RegisteredDelivery(SMSCDeliveryReceipt.DEFAULT), (byte)0, 
						new GeneralDataCoding(isLatin1 ? Alphabet.ALPHA_LATIN1 : Alphabet.ALPHA_UCS2,
												MessageClass.CLASS1, false), (byte)0, isLatin1 ? sms.getText().getBytes(latin1Cs) : sms.getText().getBytes("UTF-16BE"));
				messageIds.add(messageId);
			}
			log.info("Successfully sent SMS from [{}] to [{}] (normalized to [{}]) with message IDs [{}].",
					new Object[] {sms.getSenderNumber(), recipientNumbers, normalizedRecipientNumbers, messageIds});
			sms.setSent("Sent as messags IDs " + messageIds);
		} catch (Exception e) {
			log.error("Error sending SMS from [" + sms.getSenderNumber() + "] to [" + recipientNumbers + "] resp. normalized [" + normalizedRecipientNumbers + "]", e);
			// If the second of two recipients fails, the SMS is marked unsent even though the
			// first message was already submitted.
			sms.setUnsent(e.getMessage());
		} finally {
			// Runs on both success and failure, so each session opened here is closed.
			session.unbindAndClose();
		}
	}

	@Override
	public boolean supportsSenderFaking() {
		return true;
	}
}
