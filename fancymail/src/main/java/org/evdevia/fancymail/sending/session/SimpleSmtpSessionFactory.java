/*
 * Session factory whose setters write straight into the inherited map, so the order of the setter
 * calls does not matter. setPort with a null Integer throws NullPointerException when the value is
 * unboxed.
 */
package org.evdevia.fancymail.sending.session;

public class SimpleSmtpSessionFactory extends AbstractSmtpSessionFactory implements ISmtpSessionFactory {

	public SimpleSmtpSessionFactory() {
		super();
	}

	public void setHost(String host) {
		super.addProperty(BASE_KEY+"host", host);
	}

	public void setPort(Integer port) {
		super.addProperty(BASE_KEY+"port", Integer.toString(port));
	}

	public void setDebug(boolean debug) {
		super.addProperty("mail.debug", Boolean.toString(debug));
	}
	
}
