/*
 * Single-method contract for anything that hands out a configured JavaMail Session.
 */
package org.evdevia.fancymail.sending.session;

import javax.mail.Session;

public interface ISmtpSessionFactory {
	Session getSession();
}
