/*
 * Attachment whose content is an in-memory byte array. The array is wrapped once, at construction,
 * in a ByteArrayDataSource tagged with the given MIME type.
 */
package org.evdevia.fancymail.mail;

import javax.activation.DataSource;
import javax.mail.util.ByteArrayDataSource;

public class SimpleByteArrayAttachment extends AbstractEMailAttachment implements IEMailAttachment
{
	protected ByteArrayDataSource byteArrayDataSource;
	
	public SimpleByteArrayAttachment(IEMail mail, byte[] data, String mimeType, String prettyName)
	{
		super(mail, mimeType, prettyName);
		// The data source keeps the type given here, so a later setMimeType changes only the
		// stored field, not the type the content reports.
		byteArrayDataSource = new ByteArrayDataSource(data, mimeType);
	}

	@Override
	public DataSource getDataSource()
	{
		return byteArrayDataSource;
	}
}
