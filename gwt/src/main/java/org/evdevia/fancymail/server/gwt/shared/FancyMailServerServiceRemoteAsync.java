/*
 * Declares the asynchronous client-side form of the mail server RPC interface, which GWT pairs
 * with FancyMailServerServiceRemote by name. Each method takes the synchronous call's arguments
 * plus a callback that later receives either the result or the failure, instead of returning it.
 */
package org.evdevia.fancymail.server.gwt.shared;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.evdevia.fancymail.server.api.EMailDTO;
import org.evdevia.fancymail.server.api.EMailReportDTO;
import org.evdevia.fancymail.server.api.EMailSenderDTO;
import org.evdevia.gwt.sec.shared.CheckedRemoteServiceAsync;

public interface FancyMailServerServiceRemoteAsync extends CheckedRemoteServiceAsync {
    void getSenderAddress(String address, AsyncCallback<EMailSenderDTO> callback);

    void getAllSenders(AsyncCallback<List<EMailSenderDTO>> callback);

    /**
     * Void callbacks report only success or failure, since nothing is returned.
     */
    void insertSender(EMailSenderDTO senderDTO, AsyncCallback<Void> callback);

    void updateSender(EMailSenderDTO senderDTO, AsyncCallback<Void> callback);

    void updateSenders(Collection<EMailSenderDTO> senderDTOs, AsyncCallback<Void> callback);

    void queueMail(EMailDTO mail, AsyncCallback<Date> callback);

    void getAllEMails(Date from, Date to, String senderAddress, String recipientAddress,
            AsyncCallback<List<EMailReportDTO>> callback);
}
