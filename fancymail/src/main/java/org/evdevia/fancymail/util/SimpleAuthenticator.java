/*
 * Supplies one fixed username and password to java.net.Authenticator requests. The constructor
 * builds a single PasswordAuthentication, and every request gets that same object.
 */
package org.evdevia.fancymail.util;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class SimpleAuthenticator extends Authenticator {
	private String username;
	private String password;
	private PasswordAuthentication pwauth;
	
	public SimpleAuthenticator(String forUser, String forPassword) {
		username = forUser;
		password = forPassword;
		// forPassword must be non-null because toCharArray is called on it.
		pwauth = new PasswordAuthentication(username, password.toCharArray());
	}
	
	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return pwauth;
	}

}
