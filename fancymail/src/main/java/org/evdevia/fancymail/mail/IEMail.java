/*
 * Minimal e-mail contract: a subject plus a delivery flag and report that setSent and setUnsent
 * update.
 */
package org.evdevia.fancymail.mail;

public interface IEMail
{
	public String getSubject();

	public void setSent(String report);

	public void setUnsent(String report);

	public boolean isSent();

	public String getTransmissionReport();
}
