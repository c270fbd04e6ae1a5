package org.evdevia.gwt.sec.server;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.jaas.JAASRole;
import org.eclipse.jetty.jaas.JAASUserPrincipal;
import org.evdevia.gwt.osgi.SerializablePolicy;
import org.evdevia.gwt.sec.shared.CheckLoginService;
import org.evdevia.util.http.sec.HttpLoginService;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;

/**
 * Stand-in for the maker's GWT security library: answers the login checks of a GWT client over
 * its HttpLoginService, which logs each request in by its HTTP basic credentials.
 */
public class HttpCheckLoginService extends RemoteServiceServlet implements CheckLoginService {
	private static final long serialVersionUID = 1L;

	private HttpLoginService loginService;

	public HttpLoginService getLoginService() {
		return loginService;
	}

	public void setLoginService(HttpLoginService loginService) {
		this.loginService = loginService;
	}

	/**
	 * HTTP basic credentials stay with the client; only a session, if any, can end here.
	 */
	@Override
	public void logout() {
		final HttpSession session = getThreadLocalRequest().getSession(false);
		if (session != null) {
			session.invalidate();
		}
	}

	@Override
	public String checkLogin() {
		final Principal user = loginService.checkLogin(getThreadLocalRequest());
		return user == null ? null : user.getName();
	}

	/**
	 * The login is the HTTP basic credentials of a request to this service.
	 */
	@Override
	public String getLoginUrl() {
		return getThreadLocalRequest().getRequestURL().toString();
	}

	@Override
	public boolean checkPermission(String requiredRole) {
		final Principal user = loginService.checkLogin(getThreadLocalRequest());
		return user instanceof JAASUserPrincipal && ((JAASUserPrincipal) user).getSubject().getPrincipals(JAASRole.class)
				.stream().anyMatch((role) -> role.getName().equals(requiredRole));
	}

	@Override
	protected SerializationPolicy doGetSerializationPolicy(HttpServletRequest request, String moduleBaseURL, String strongName) {
		return SerializablePolicy.INSTANCE;
	}
}
