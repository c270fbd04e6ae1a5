/*
 * Sends one SMS per call as an HTTP POST of form fields to a configured gateway URL. sendSMSNow
 * checks the sender, the single recipient and the body in turn, marking the SMS unsent and
 * returning at the first failed check. While the disabled flag is true, which is its default, a
 * checked SMS is marked sent without any network call. Otherwise init() must run first: it builds
 * the URL from the configured string and installs the user and password as the default
 * Authenticator.
 */
package org.evdevia.fancymail.sms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.evdevia.fancymail.util.SMSTools;
import org.evdevia.fancymail.util.SimpleAuthenticator;

/**
 * <p>SMSChannel with anonymous sender allowed.</p>
 * 
 * <p>Body and sender are URL-encoded as ISO-8859-1.</p>
 * 
 */
public class MaternaSMSChannel implements ISMSChannel {
	protected static Log logger = LogFactory.getLog(MaternaSMSChannel.class);

	private String maternaFullURL = null;
	private URL maternaURL = null;
	private Authenticator maternaAuthenticator = null;
	private HttpURLConnection maternaConnection = null;
	private String maternaUser = null;
	private String maternaPassword = null;
	/**
	 * Starts true, so a new channel fakes success until setMaternaDisabled(false) is called.
	 */
	private boolean maternaDisabled = true;
	
	/**
	 * How to send a sms right away.
	 * 
	 * @param sms
	 */
	public void sendSMSNow(ISMS sms) throws SMSException {
		
		/*
		 * Sanitize sender content
		 */
		String sender = sms.getSenderNumber();
		// An absent or empty sender is replaced by "NN" before it is validated.
		if (sender == null || sender.length() == 0)
			sender = "NN";
		if (!SMSTools.isValidSender(sender)) 
		{
			sms.setUnsent("SMS Sender seems invalid: " + sender);
			return;
		}
        
		/*
		 * Sanitize telephone number
		 */
		String recipient = null;
		List<String> recipientNumbers = sms.getRecipientNumbers();
		// Zero or several numbers throw a runtime exception instead of marking the SMS unsent.
		if (recipientNumbers.size() != 1)
			throw new IllegalArgumentException("MaternaSMSChannel only allows one destination number per SMS.");
		String recipientNumber = recipientNumbers.get(0);
		try {
			// A normalization failure marks the SMS unsent, with the exception's message appended
			// to the report.
			recipient = SMSTools.normalizeTelephoneNumber(recipientNumber, "");
		} catch (SMSException e) {
			sms.setUnsent("Problem with telephone number: " + recipientNumber + "\n" + e.getMessage());
			return;
		}
		
		/*
		 * Sanitize body
		 */
		String body = sms.getText();
		if (body == null || body.length() == 0) 
		{
			sms.setUnsent("SMS Sender body is invalid: " + body);
			return;
		}
		
		/*
		 * Pretend I really did send the sms 
		 */
        if(maternaDisabled) {
        	if(logger.isDebugEnabled())
        		logger.debug("sendSMSNow(): skipping real sending because materna_disabled=true");
        	sms.setSent("Good (faked because materna_disabled=true)");
        	return;
        }
		
        
        /*
         * Sending SMS for real, finally
         */
        String encoding = "ISO-8859-1";
        String bodyEncoded = body;
        try {
			// If ISO-8859-1 is unavailable, the raw body is sent unencoded; the sender is handled
			// the same way below.
			bodyEncoded = URLEncoder.encode(body, encoding);
		} catch (UnsupportedEncodingException e) {
			bodyEncoded = body;
		}
        String senderEncoded = sender;
        try {
			senderEncoded = URLEncoder.encode(sender, encoding);
		} catch (UnsupportedEncodingException e) {
			senderEncoded = sender;
		}
		// A leading plus on the normalized number becomes 00, so +4930123 is sent as 004930123;
		// the recipient itself is not URL-encoded.
		String requestContent = "TYPE=ALPHANUM&" +
			"SMS=" + bodyEncoded + "&ORIGINATOR=" + senderEncoded +
			"&RECEIVER=" + recipient.replaceFirst("^\\+", "00") + 
			"&DCS=00" + /* 7-Bit alphabet */
			"&IMMEDIATE_DISPLAY=NO" +
			"&NOTIFICATION=NO";
		
		if(logger.isDebugEnabled())
			logger.debug("sendSMSNow(): Full request string is:\n" + requestContent);
		
		int respCode = -1;
		String respMessage = "";
		StringBuffer responseContent = new StringBuffer();
		try {
			// Needs maternaURL from init(). The connection is kept in a field so that the
			// IOException handler can disconnect it.
			maternaConnection = (HttpURLConnection)maternaURL.openConnection();
			
			maternaConnection.setDoOutput(true);
			OutputStreamWriter outbuf = new OutputStreamWriter(new BufferedOutputStream(maternaConnection.getOutputStream()));
			outbuf.write(requestContent);
			outbuf.flush();
			outbuf.close();
			
			// Reading the response code completes the request; the body is then read one character
			// at a time into responseContent.
			respCode = maternaConnection.getResponseCode();
			respMessage = maternaConnection.getResponseMessage();
			Reader r = new InputStreamReader(new BufferedInputStream(maternaConnection.getInputStream()));
			int c;
			while((c = r.read()) != -1) 				
				responseContent.append((char)c);
			r.close();
			maternaConnection.disconnect();
			
			if(logger.isDebugEnabled()) {
				logger.debug("sendSMSNow(): respCode = " + respCode);
				logger.debug("sendSMSNow(): respMessage = " + respMessage);
				logger.debug("sendSMSNow(): responseContent = " + responseContent.toString());
			}
		} catch(IOException i) {
			if (maternaConnection != null)
				maternaConnection.disconnect();
			// The report holds whatever part of the response was read before the failure, which
			// may be nothing.
			sms.setUnsent("FATAL: IO Exception: " + responseContent.toString());
			return;
		}
		
		// Only the body decides success; the HTTP code is just recorded. A 200 whose body begins
		// with ERR marks the SMS unsent.
		if(responseContent.toString().startsWith("OK"))
			sms.setSent("Good" + respCode + ": " + responseContent.toString());
		else
			sms.setUnsent("ERROR " + respCode + ": " + responseContent.toString());
		return;
	}

	public void init() throws SMSException {
        try {
			maternaURL = new URL(maternaFullURL);
		} catch (MalformedURLException m) {
			throw new SMSException("MaternaSMSSender.init(): Malformed URL: " + maternaFullURL + "\n", m);
		}
		// Authenticator.setDefault is process-wide, so these credentials also answer
		// authentication requests from other HTTP connections in the JVM.
		maternaAuthenticator = new SimpleAuthenticator(maternaUser, maternaPassword);
        Authenticator.setDefault(maternaAuthenticator);
	}

	public boolean supportsSenderFaking() {
		return true;
	}

	public void setMaternaURL(String maternaURL) {
		maternaFullURL = maternaURL;
	}


	public void setMaternaUser(String maternaUser) {
		this.maternaUser = maternaUser;
	}


	public void setMaternaPassword(String maternaPassword) {
		this.maternaPassword = maternaPassword;
	}


	public boolean isMaternaDisabled() {
		return maternaDisabled;
	}


	public void setMaternaDisabled(boolean maternaDisabled) {
		this.maternaDisabled = maternaDisabled;
	}
}
