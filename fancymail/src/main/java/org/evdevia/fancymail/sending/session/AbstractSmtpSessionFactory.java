/*
 * Builds JavaMail sessions from a shared property map plus an optional username and password.
 * Callers or subclasses fill the map through addProperty or addProperties and then call init(),
 * which only validates; getSession() can then be called any number of times. Each getSession()
 * call creates a new Session from the map as it is at that moment. An Authenticator is attached
 * only when the map's mail.smtp.auth value is exactly "true".
 */
package org.evdevia.fancymail.sending.session;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractSmtpSessionFactory implements ISmtpSessionFactory {
	
	private static final Logger log = LoggerFactory.getLogger(AbstractSmtpSessionFactory.class);
	
	static final String DEFAULT_PROTOCOL = "smtp";
	static final String BASE_KEY = "mail.smtp.";
	static final boolean MAIL_SMTP_DEBUG = false;
	
	private Properties mailProperties = new Properties();
	private String username;
	private String password;
	
	public AbstractSmtpSessionFactory() {
		// Default constructor
	}
	
	/**
	 * Rejects a null or empty map, and rejects auth "true" without a username; a null password
	 * still passes.
	 */
	public void checkConfiguration() throws IllegalConfigurationException {
		if (mailProperties == null || mailProperties.isEmpty()) {
			throw new IllegalConfigurationException("The property mailProperties must not be blank");
		}
		
		if (isAuthenticatorNeeded() && username == null) {
			throw new IllegalConfigurationException("autentication is required, but no username defined");
		}	
	}
	
	@Override
	public Session getSession() {
		log.debug("Retrieving new SMTP Session");
		if (isAuthenticatorNeeded()) {
			log.debug("Create new SMTP session with Authentication");
			// The anonymous Authenticator reads the username and password fields when JavaMail
			// asks for credentials, not when the session is built.
			return Session.getInstance(mailProperties, new Authenticator() {	
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(username, password);
				}
			});
		}
		
		log.debug("Create new SMTP session without Authentication");
		return Session.getInstance(mailProperties);
	}

	private boolean isAuthenticatorNeeded() {
		// The match is case-sensitive, so "TRUE" or "yes" turns authentication off.
		return (mailProperties.getProperty("mail.smtp.auth") != null && mailProperties.getProperty("mail.smtp.auth").equals("true"));
	}
	
	public void addProperty(String key, String value) {
		// Later calls with the same key overwrite earlier values.
		mailProperties.put(key, value);
	}
	
	public void addProperties(Properties properties) {
		mailProperties.putAll(properties);
	}
	
	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void init() {
		checkConfiguration();
	}

}
