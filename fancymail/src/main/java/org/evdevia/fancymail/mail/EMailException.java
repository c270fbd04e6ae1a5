/*
 * Checked exception that the resolvers throw when they are given an e-mail type they cannot
 * convert.
 */
package org.evdevia.fancymail.mail;

public class EMailException extends Exception
{
	private static final long serialVersionUID = 7235034804338437228L;

	public EMailException()
	{
	}

	public EMailException(String message)
	{
		super(message);
	}
	
	public EMailException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
