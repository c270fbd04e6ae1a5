package org.evdevia.gwt.osgi;

import java.io.IOException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Supplier;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;

/**
 * Stand-in for the host's part of the maker's GWT OSGi library: serves a service interface over
 * GWT RPC, each call going through a MethodInterceptor to the delegate that the supplier gives at
 * the time of the call. Calls are refused while it gives none.
 */
public class InterceptedServiceServlet extends RemoteServiceServlet {
	private static final long serialVersionUID = 1L;

	public InterceptedServiceServlet(Class<?> serviceInterface, MethodInterceptor interceptor, Supplier<?> delegate) {
		super(Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[] {serviceInterface},
				(proxy, method, args) -> interceptor.invoke(new Invocation(method, args, delegate))));
	}

	private static class Invocation implements MethodInvocation {
		private final Method method;
		private final Object[] args;
		private final Supplier<?> delegate;

		Invocation(Method method, Object[] args, Supplier<?> delegate) {
			this.method = method;
			this.args = args;
			this.delegate = delegate;
		}

		@Override
		public Method getMethod() {
			return method;
		}

		@Override
		public Object[] getArguments() {
			return args;
		}

		@Override
		public Object proceed() throws Throwable {
			final Object target = delegate.get();
			if (target == null) {
				throw new IllegalStateException("No service bound for [" + method.getDeclaringClass().getName() + "].");
			}
			try {
				return method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}

		@Override
		public Object getThis() {
			return delegate.get();
		}

		@Override
		public AccessibleObject getStaticPart() {
			return method;
		}
	}

	@Override
	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		AbstractHttpMethodInterceptor.REQUEST.set((HttpServletRequest) req);
		try {
			super.service(req, res);
		} finally {
			AbstractHttpMethodInterceptor.REQUEST.remove();
		}
	}

	/**
	 * The moduleBaseURL and strongName arguments are ignored here, and every call gets
	 * SerializablePolicy.INSTANCE. GWT's RemoteServiceServlet instead loads the serialization
	 * policy file named by strongName from the module's path.
	 */
	@Override
	protected SerializationPolicy doGetSerializationPolicy(HttpServletRequest request, String moduleBaseURL, String strongName) {
		return SerializablePolicy.INSTANCE;
	}
}
