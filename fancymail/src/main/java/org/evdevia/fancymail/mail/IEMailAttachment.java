/*
 * Contract for one attachment: its owning e-mail, its MIME type, the display name used as its file
 * name, and the DataSource that supplies its bytes.
 */
package org.evdevia.fancymail.mail;

import javax.activation.DataSource;

public interface IEMailAttachment
{
	public IEMail getEMail();
	
	public void setMail(IEMail eMail);
	
	public String getMimeType();
	
	public void setMimeType(String mimeType);
	
	public String getPrettyName();
	
	public void setPrettyName(String prettyName);

	public DataSource getDataSource();
}
