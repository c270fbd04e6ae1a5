/*
 * Lets an intercepted method call run only when the current thread's HTTP request carries a
 * logged-in principal, and logs the caller and method name first.
 */
package org.evdevia.fancymail.server.gwt.server;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import org.aopalliance.intercept.MethodInvocation;
import org.evdevia.gwt.osgi.AbstractHttpMethodInterceptor;
import org.evdevia.util.http.sec.HttpLoginService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JaasLoginInterceptor extends AbstractHttpMethodInterceptor {
	/**
	 * Must be set before invoke runs, or the checkLogin call throws a NullPointerException.
	 */
	private HttpLoginService loginService;

	private static final Logger log = LoggerFactory.getLogger(JaasLoginInterceptor.class);

	public Object invoke(MethodInvocation invocation) throws Throwable {
		HttpServletRequest req = getThreadLocalRequest();
		Principal user = loginService.checkLogin(req);
		// A null principal aborts with SecurityException, so the target method never runs.
		if (user == null)
			throw new SecurityException("JAAS login required.");

		Object[] args = invocation.getArguments();
		// Only the first argument is logged, so a call with ("a", "b") logs "name(a)".
		if (args == null || args.length <= 0) 
			log.info("User [{}] calls method [{}]", user.getName(), invocation.getMethod().getName());
		else
			log.info("User [{}] calls method [{}({})]", new Object[]{user, invocation.getMethod().getName(), args[0]});
		
		return invocation.proceed();
	}

	public HttpLoginService getLoginService() {
		return loginService;
	}

	public void setLoginService(HttpLoginService loginService) {
		this.loginService = loginService;
	}
}
