/*
 * Login RPC interface at path login, adding a version query to the inherited login checks,
 * implemented server-side by JaasLoginService.
 */
package org.evdevia.fancymail.server.gwt.shared;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import org.evdevia.gwt.sec.shared.CheckLoginService;

@RemoteServiceRelativePath("login")
public interface LoginService extends CheckLoginService, RemoteService {
    String getApplicationVersion();
}
