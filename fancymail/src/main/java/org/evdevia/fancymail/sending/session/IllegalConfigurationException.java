/*
 * Unchecked exception for invalid session-factory settings, so callers of init() need not declare
 * it.
 */
package org.evdevia.fancymail.sending.session;

public class IllegalConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IllegalConfigurationException(String message) {
		super(message);
	}

}
