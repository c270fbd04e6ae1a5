/*
 * Answers the login RPC's version query by checking the current servlet request's login and, only
 * for a logged-in caller, returning the OSGi bundle's symbolic name and version. The bundle must
 * be set before such a call.
 */
package org.evdevia.fancymail.server.gwt.server;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import org.evdevia.fancymail.server.gwt.shared.LoginService;
import org.evdevia.gwt.sec.server.HttpCheckLoginService;
import org.osgi.framework.Bundle;

public class JaasLoginService extends HttpCheckLoginService implements LoginService {
    private Bundle bundle;

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public String getApplicationVersion() {
        final HttpServletRequest req = getThreadLocalRequest();

        Principal login = getLoginService().checkLogin(req);
        // A caller with no login gets an empty string rather than an error.
        if (login == null) {
            return "";
        }

        return bundle.getSymbolicName() + "-" + bundle.getVersion().toString();
    }
}
