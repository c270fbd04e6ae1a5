/*
 * Base class for attachments. It stores the MIME type, the display name and the owning e-mail, and
 * subclasses supply the DataSource that holds the content.
 */
package org.evdevia.fancymail.mail;

import javax.activation.DataSource;

public abstract class AbstractEMailAttachment implements IEMailAttachment
{
	protected String mimeType;
	protected String prettyName;
	
	protected IEMail eMail;
	
	/**
	 * This constructor is private and reached only through this(), so every subclass must pass all
	 * three values.
	 */
	private AbstractEMailAttachment()
	{
		
	}
	
	
	
	public AbstractEMailAttachment(IEMail mail, String mimeType, String prettyName)
	{
		this();
		this.mimeType = mimeType;
		this.prettyName = prettyName;
		this.eMail = mail;
	}



	public IEMail getEMail()
	{
		return eMail;
	}

	public void setMail(IEMail eMail)
	{
		this.eMail = eMail;
	}



	public String getMimeType()
	{
		return mimeType;
	}



	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}



	public String getPrettyName()
	{
		return prettyName;
	}



	public void setPrettyName(String prettyName)
	{
		this.prettyName = prettyName;
	}
	
	
	public abstract DataSource getDataSource();
}
