package org.evdevia.gwt.osgi;

import javax.servlet.http.HttpServletRequest;

import org.aopalliance.intercept.MethodInterceptor;

/**
 * Stand-in for the maker's GWT OSGi library: an interceptor of GWT RPC calls that sees the HTTP
 * request of the call being handled, as InterceptedServiceServlet records it.
 */
public abstract class AbstractHttpMethodInterceptor implements MethodInterceptor {
	static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

	protected HttpServletRequest getThreadLocalRequest() {
		return REQUEST.get();
	}
}
