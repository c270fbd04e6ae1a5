/*
 * Client form of the login RPC, with results delivered through callbacks. The version call yields
 * an empty string when the caller is not logged in.
 */
package org.evdevia.fancymail.server.gwt.shared;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface LoginServiceAsync {
    void logout(AsyncCallback<Void> callback);

    void checkLogin(AsyncCallback<String> callback);

    void getLoginUrl(AsyncCallback<String> callback);

    void checkPermission(String requiredRole, AsyncCallback<Boolean> callback);

    void getApplicationVersion(AsyncCallback<String> callback);
}
