/*
 * Attachment read from a file. The file name is used as the display name, and a FileDataSource
 * supplies the content.
 */
package org.evdevia.fancymail.mail;

import java.io.File;
import java.io.UnsupportedEncodingException;

import javax.activation.DataSource;
import javax.activation.FileDataSource;

public class SimpleFileAttachment extends AbstractEMailAttachment implements IEMailAttachment
{
	protected FileDataSource fileDataSource;

	/**
	 * The regex removes everything up to the last dot, so "report.pdf" gives "application/pdf" and
	 * "a.tar.gz" gives "application/gz". A name with no dot, such as "README", stays whole and
	 * gives "application/README".
	 */
	public SimpleFileAttachment(IEMail mail, File file) throws UnsupportedEncodingException
	{
		// mime type is derived from the file name extension
		super(mail, "application/" + file.getName().replaceAll("^.*\\.", ""), file.getName());
		this.fileDataSource = new FileDataSource(file);
	}

	@Override
	public DataSource getDataSource()
	{
		return fileDataSource;
	}

}
