package org.evdevia.gwt.sec.shared;

/**
 * Stand-in for the maker's GWT security library: the login checks a GWT client asks of the
 * server.
 */
public interface CheckLoginService {
	void logout();

	/**
	 * The name of the logged-in user, or null.
	 */
	String checkLogin();

	String getLoginUrl();

	boolean checkPermission(String requiredRole);
}
