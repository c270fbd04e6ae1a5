package org.evdevia.gwt.sec.shared;

import com.google.gwt.user.client.rpc.RemoteService;

/**
 * Stand-in for the maker's GWT security library: a GWT RPC service whose calls need a login.
 */
public interface CheckedRemoteService extends RemoteService {
}
