/*
 * Configures an SMTP session for Gmail over SSL on port 465 with authentication on. init() copies
 * the fields into the inherited property map and then runs the base validation, so setDebug and
 * the inherited setUsername must be called before init(). Because auth is true, init() throws
 * IllegalConfigurationException when no username was set.
 */
package org.evdevia.fancymail.sending.session;

public class GmailSmtpSessionFactory extends AbstractSmtpSessionFactory implements ISmtpSessionFactory {
	
	static final String MAIL_SMTP_HOST = "smtp.gmail.com";
	static final Integer MAIL_SMTP_PORT = 465;
	static final boolean MAIL_SMTP_AUTH = true;
	static final boolean MAIL_SMTP_STARTTLS_ENABLE = true;
	
	private String host = MAIL_SMTP_HOST;
	private Integer port = MAIL_SMTP_PORT;
	private boolean auth = MAIL_SMTP_AUTH;
	private boolean debug = MAIL_SMTP_DEBUG;
	private boolean tlsStart = MAIL_SMTP_STARTTLS_ENABLE;
	
	public GmailSmtpSessionFactory() {
		super();
	}
	
	@Override
	public void init() {
		
		super.addProperty(BASE_KEY+"host", host);
		super.addProperty(BASE_KEY+"auth", Boolean.toString(auth));
		super.addProperty("mail.debug", Boolean.toString(debug));
		
		super.addProperty(BASE_KEY+"port", Integer.toString(port));
		super.addProperty(BASE_KEY+"socketFactory.port", Integer.toString(port));
		super.addProperty(BASE_KEY+"socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		super.addProperty(BASE_KEY+"socketFactory.fallback", "false");
		super.addProperty(BASE_KEY+"starttls.enable", Boolean.toString(tlsStart));
		
		super.init();
	}
	
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

}
