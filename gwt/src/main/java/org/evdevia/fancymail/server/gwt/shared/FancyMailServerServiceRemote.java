/*
 * Makes the mail server API callable over GWT RPC at path fancyMailServerService, adding the
 * checked remote service contract.
 */
package org.evdevia.fancymail.server.gwt.shared;

import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import org.evdevia.fancymail.server.api.FancyMailServerService;
import org.evdevia.gwt.sec.shared.CheckedRemoteService;

@RemoteServiceRelativePath("fancyMailServerService")
public interface FancyMailServerServiceRemote extends FancyMailServerService, CheckedRemoteService {
}
