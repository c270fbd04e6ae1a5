package org.evdevia.fancymail.server.api;

import java.util.Date;

/**
 * A stored mail with its creation time, the time it was sent (null until then) and its status.
 */
public class EMailReportDTO extends EMailDTO {
	private static final long serialVersionUID = 1L;

	private Date created;
	private Date sentAt;
	private String status;
	
	public EMailReportDTO() {
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getSentAt() {
		return sentAt;
	}

	public void setSentAt(Date sentAt) {
		this.sentAt = sentAt;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
