package org.evdevia.fancymail.server.api;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.activation.DataSource;

public interface FancyMailServerService {
	EMailSenderDTO getSenderAddress(String address);
	List<EMailSenderDTO> getAllSenders();
	void insertSender(EMailSenderDTO sender);
	void updateSender(EMailSenderDTO sender);
	void updateSenders(Collection<EMailSenderDTO> senders);
	
	/**
	 * Queue an e-mail to be sent to a list of recipients. 
	 * @param email The e-mail to be sent.
	 * @return The time receives in the format to be compared which the mail sender time.
	 */
	Date queueMail(EMailDTO email);

	/**
	 * Like queueMail, but attachments arrive as DataSource objects, which is why this module
	 * requires java.activation.
	 */
	Date queueMailWithAttachments(EMailDTO email, List<DataSource> attachments);
	
	/**
	 * Sender and recipient are filtered by pattern, within the given dates.
	 */
	List<EMailReportDTO> getAllEMails(Date from, Date to, String senderPattern,
			String recipientPattern);

}
