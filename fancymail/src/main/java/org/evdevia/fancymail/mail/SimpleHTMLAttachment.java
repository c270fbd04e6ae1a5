/*
 * Attachment built from an HTML string. The string is encoded as UTF-8 bytes and given the fixed
 * type text/html and the fixed name attachment.html.
 */
package org.evdevia.fancymail.mail;

import java.io.UnsupportedEncodingException;

import javax.activation.DataSource;
import javax.mail.util.ByteArrayDataSource;

public class SimpleHTMLAttachment extends AbstractEMailAttachment implements IEMailAttachment
{
	protected ByteArrayDataSource byteArrayDataSource;
	
	public SimpleHTMLAttachment(IEMail mail, String htmlData) throws UnsupportedEncodingException
	{
		// Every instance gets the same name, so several HTML attachments on one e-mail all appear
		// as attachment.html unless setPrettyName changes them.
		super(mail, "text/html", "attachment.html");
		this.byteArrayDataSource = new ByteArrayDataSource(htmlData.getBytes("UTF8"), "text/html");
	}

	@Override
	public DataSource getDataSource()
	{
		return byteArrayDataSource;
	}


}
