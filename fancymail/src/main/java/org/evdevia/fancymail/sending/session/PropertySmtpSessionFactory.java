/*
 * Session factory fed a ready-made Properties object; setMailProperties merges it into the
 * inherited map, overwriting duplicate keys instead of replacing the map.
 */
package org.evdevia.fancymail.sending.session;

import java.util.Properties;

public class PropertySmtpSessionFactory extends AbstractSmtpSessionFactory implements ISmtpSessionFactory {

	public PropertySmtpSessionFactory() {
		super();
	}
	
	public void setMailProperties(Properties mailProperties) {
		super.addProperties(mailProperties);
	}
	
}
