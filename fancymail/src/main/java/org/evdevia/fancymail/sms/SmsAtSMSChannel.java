/*
 * Sends one SMS through an HTTP gateway by posting an XML request and marks it sent or unsent
 * according to the response body. Settings arrive through the setters, and init() parses the URL,
 * which sendSMSNow also does lazily if init() was never called. sendSMSNow checks the sender, the
 * single recipient and the non-empty body first; while disabled, which is the default, it reports
 * success without touching the network. Bad input marks the SMS unsent instead of throwing; a
 * malformed URL or an unencodable body throws SMSException.
 */
package org.evdevia.fancymail.sms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.evdevia.fancymail.util.SMSTools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to send SMS over gateway offered by sms.at.
 * 
 */
public class SmsAtSMSChannel implements ISMSChannel {

	protected final static Logger log = LoggerFactory.getLogger(SmsAtSMSChannel.class);

	private String smsAtFullURL = null;
	private URL smsAtURL = null;
	private String smsAtUser = null;
	private String smsAtPassword = null;

	/**
	 * Starts true, so nothing goes out until setSmsAtDisabled(false) is called.
	 */
	private boolean smsAtDisabled = true;

	/**
	 * Perform sending of a single SMS immediately.
	 */
	@Override
	public void sendSMSNow(ISMS sms) throws SMSException {

		// we are called directly to send a sms, so we just do it

		if (smsAtURL == null) {
			try {
				// Parses the URL here only when init() has not already done so; the parsed URL is
				// then reused.
				smsAtURL = new URL(smsAtFullURL);
			}
			catch (MalformedURLException e) {
				throw new SMSException("SmsAtSMSSender.sendSMSNow(): Malformed URL: " + smsAtFullURL +  "\n", e);
			}

		}

		String sender = sms.getSenderNumber();
		// "NN" fails number normalization but passes the text rule (two letters, at most 11
		// chars), so it is accepted.
		if (sender == null || sender.length() == 0)
			sender = "NN";
		
		// check sender
		if ( !SMSTools.isValidSender(sender) ) {
			sms.setUnsent("SMS Sender seems invalid: " + sender);
			return;
		}

		String recipient = null;
		
		List<String> recipientNumbers = sms.getRecipientNumbers();
		String recipientNumber = null;
		
		try {
			// A list with zero or several numbers raises IllegalArgumentException, which the
			// SMSException handler below does not catch, so it reaches the caller.
			if (recipientNumbers.size() != 1)
				throw new IllegalArgumentException("SmsAtSMSChannel only allows one destination number per SMS.");
			
			recipientNumber = recipientNumbers.get(0);
			// With an empty default country code, "0043 664 123" becomes "0043664123", then
			// "+43664123", and after stripping the plus "43664123".
			recipient = SMSTools.normalizeTelephoneNumber(recipientNumber, "").replaceAll("^\\+", "");
			
		} catch (SMSException e) {
			sms.setUnsent("Problem with telephone number: " + recipientNumber + "\n"+e.getMessage());
			return;
		}

		// prevent sending sms if body is missing or sending is disabled
		String body = sms.getText();
		if (body == null || body.length() == 0) {
			sms.setUnsent("SMS Sender body is invalid: " + body);
			return;
		}

		// Checked after validation, so faked sends still reject bad senders, recipients and
		// bodies.
		if ( smsAtDisabled ) {
			if ( log.isDebugEnabled() ) log.debug("sendSMSNow(): skipping real sending because smsAt_disabled=true");
			sms.setSent("Good (faked because smsAt_disabled=true)");
			return;
		}

		Charset iso = Charset.forName("ISO-8859-1");
		CharsetEncoder isoEncoder = iso.newEncoder();
		ByteBuffer bodyIso;
		try {
			// The encoder throws on any character outside ISO-8859-1 instead of substituting it.
			bodyIso = isoEncoder.encode(CharBuffer.wrap(body));
		}
		catch (CharacterCodingException e) {
			throw new SMSException("sendSMSNow(): Encoding problem:", e);
		}
		// Each byte becomes two hex digits, e.g. "Hi" gives "4869".
		String bodyHex = Hex.encodeHexString(bodyIso.array());

		// Build the XML request
		StringBuffer requestContent = new StringBuffer();
		requestContent.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");
		requestContent.append("<Request>\n");
		// A user containing '@' is sent as an email login, any other value as a plain user login.
		if (smsAtUser.contains("@"))
			requestContent.append("  <AccountLogin Type=\"Email\">");
		else
			requestContent.append("  <AccountLogin Type=\"User\">");
		requestContent.append(smsAtUser);
		requestContent.append("</AccountLogin>\n");
		requestContent.append("  <AccountPass>");
		requestContent.append(smsAtPassword);
		requestContent.append("</AccountPass>\n");
		requestContent.append("  <Message Type=\"MTSMS\" Alphabet=\"0\" Class=\"1\" Priority=\"0\">\n");
		requestContent.append("    <Recipients><Recipient Type=\"International\">");
		requestContent.append(recipient);
		requestContent.append("</Recipient></Recipients>\n");
		requestContent.append("    <Text AutoSegment=\"none\">");
		requestContent.append(bodyHex);
		requestContent.append("</Text>\n");
		requestContent.append("    <Cod>0</Cod>\n");
		requestContent.append("  </Message>\n");
		requestContent.append("</Request>\n");

		// the password is masked in the log output
		if (log.isDebugEnabled()) log.debug("sendSMSNow(): Full request content is:\n"
				+ requestContent.toString().replace("<AccountPass>" + smsAtPassword + "</AccountPass>", "<AccountPass>***</AccountPass>"));

		// Stays -1 if the connection fails before a status is read.
		int respCode = -1;
		String respMessage = "";
		StringBuffer responseContent = new StringBuffer();
		HttpURLConnection smsAtConnection = null;
		try {
			smsAtConnection = (HttpURLConnection) smsAtURL.openConnection();
			// Enabling output makes HttpURLConnection send the body as a POST.
			smsAtConnection.setDoOutput(true);
			OutputStreamWriter outbuf = new OutputStreamWriter(new BufferedOutputStream(smsAtConnection.getOutputStream()));
			outbuf.write(requestContent.toString());
			outbuf.flush();
			outbuf.close();
			respCode = smsAtConnection.getResponseCode();
			respMessage = smsAtConnection.getResponseMessage();
			// For error statuses HttpURLConnection throws IOException here, which leads to the
			// FATAL branch below. The reader uses the platform default charset.
			Reader r = new InputStreamReader(new BufferedInputStream(smsAtConnection.getInputStream()));
			int c;
				while ( (c = r.read()) != -1 ) {
					responseContent.append((char) c);
			}
			r.close();
			smsAtConnection.disconnect();
			if (log.isDebugEnabled()) {
				log.debug("sendSMSNow(): respCode = " + respCode);
				log.debug("sendSMSNow(): respMessage = " + respMessage);
				log.debug("sendSMSNow(): responseContent = " + responseContent.toString());
			}
			// Success depends only on "<Code>200" in the body, not on the HTTP status.
			if (responseContent.toString().contains("<Code>200"))
				sms.setSent("Good " + respCode + ": " + responseContent.toString());
			else
				sms.setUnsent("ERROR " + respCode + ": " + responseContent.toString());
		}
		catch (IOException i) {
			if (smsAtConnection != null)
				smsAtConnection.disconnect();
			// The response buffer is usually empty here, because it fills only after the read
			// succeeds.
			sms.setUnsent("FATAL: IO Exception: " + responseContent.toString());
		}

	}

	/**
	 * Perform initialization of this object.
	 * <p>
	 * 
	 * @throws SMSException
	 */
	public void init() throws SMSException {
		try {
			// Parsing eagerly surfaces a bad URL at setup rather than on the first send.
			smsAtURL = new URL(smsAtFullURL);
		}
		catch (MalformedURLException m) {
			throw new SMSException("SmsAtSMSSender.init(): Malformed URL: " + smsAtFullURL +  "\n", m);
		}
	}
	
	@Override
	public boolean supportsSenderFaking() {
		// Any sender text is accepted at this level; sendSMSNow validates it per message.
		return true;
	}

	/**
	 * Set URL for sms.at gateway.
	 * 
	 * @param smsAtURL
	 */
	public void setSmsAtURL(String smsAtURL) {
		// Only the string is stored. Changing it after init() or the first send has no effect,
		// because the parsed URL is cached.
		this.smsAtFullURL = smsAtURL;
	}

	/**
	 * Set user for sms.at
	 * 
	 * @param smsAtUser
	 */
	public void setSmsAtUser(String smsAtUser) {
		this.smsAtUser = smsAtUser;
	}

	/**
	 * Set password for sms.at
	 * 
	 * @param smsAtPassword
	 */
	public void setSmsAtPassword(String smsAtPassword) {
		this.smsAtPassword = smsAtPassword;
	}

	/**
	 * @return the smsAtDisabled
	 */
	public boolean isSmsAtDisabled() {
		return smsAtDisabled;
	}

	/**
	 * @param smsAtDisabled
	 *            the smsAtDisabled to set
	 */
	public void setSmsAtDisabled(boolean smsAtDisabled) {
		this.smsAtDisabled = smsAtDisabled;
	}

}
