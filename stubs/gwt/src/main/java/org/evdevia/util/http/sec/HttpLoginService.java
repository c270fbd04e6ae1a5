package org.evdevia.util.http.sec;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the maker's HTTP security library: the login of an HTTP request.
 */
public interface HttpLoginService {
	/**
	 * The logged-in user of the request, or null without a valid login.
	 */
	Principal checkLogin(HttpServletRequest request);
}
