/*
 * Starts a Jetty server on the loopback address and the configured http.port, with a servlet
 * context under BASE holding a login servlet and an RPC servlet for FancyMailServerServiceRemote.
 * Both rely on one JAAS HttpLoginService whose domain comes from the optional authenticationDomain
 * setting via ConfigurationService. The RPC servlet gets JaasLoginInterceptor and a supplier of
 * the FancyMailServerService currently registered under fancymail-server, which a registry
 * listener keeps in an AtomicReference. start ends by committing the component manager, and stop
 * stops Jetty.
 */
package org.evdevia.fancymail.server.gwt.server;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.evdevia.fancymail.server.api.FancyMailServerService;
import org.evdevia.fancymail.server.gwt.shared.FancyMailServerServiceRemote;
import org.evdevia.gwt.osgi.InterceptedServiceServlet;
import org.evdevia.gwt.osgi.StandInBundle;
import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ComponentSupport;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.util.http.sec.HttpLoginService;
import org.evdevia.util.http.sec.JaasHttpLoginService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the GWT RPC services of the web front end: login at BASE/login, and the mail service
 * bound under fancymail-server at BASE/fancyMailServerService, for logged-in users only.
 */
public class FancymailGwtComponent extends ComponentSupport implements Component {
	private static final Logger log = LoggerFactory.getLogger(FancymailGwtComponent.class);

	/**
	 * The GWT module base path of the services.
	 */
	public static final String BASE = "/fancymail";

	private Server jetty;

	@Override
	public void start(ServiceContext context) throws Exception {
		ServiceRegistry registry = context.getService(ServiceRegistry.class).get();
		ComponentManager cm = context.getService(ComponentManager.class).get();
		Properties settings = context.getService(Properties.class).get();

		final ConfigurationService configuration = new ConfigurationService();
		final Hashtable<String, Object> properties = new Hashtable<>();
		// Only a set key is copied; with none the dictionary stays empty and ConfigurationService
		// falls back to its default domain.
		if (settings.getProperty("authenticationDomain") != null) {
			properties.put("authenticationDomain", settings.getProperty("authenticationDomain"));
		}
		configuration.updated(properties);
		// The domain is fetched through the method reference each time it is needed, not copied
		// here.
		final HttpLoginService loginService = new JaasHttpLoginService(configuration::getAuthenticationDomain);

		final Properties bundle = new Properties();
		// The identity given to the login servlet is read from bundle.properties beside this
		// class; without that resource the stream is null and load throws.
		try (InputStream in = FancymailGwtComponent.class.getResourceAsStream("bundle.properties")) {
			bundle.load(in);
		}
		final JaasLoginService login = new JaasLoginService();
		login.setLoginService(loginService);
		login.setBundle(StandInBundle.of(bundle.getProperty("symbolicName"), bundle.getProperty("version")));

		final JaasLoginInterceptor interceptor = new JaasLoginInterceptor();
		interceptor.setLoginService(loginService);
		final AtomicReference<FancyMailServerService> service = new AtomicReference<>();
		// The listener sets the reference when a service appears and clears it only if the leaving
		// service is still the current one, so a replacement already set is kept; until one is
		// bound, service::get yields null.
		registry.listen("fancymail-server", FancyMailServerService.class, service::set, (svc) -> service.compareAndSet(svc, null));

		final ServletContextHandler handler = new ServletContextHandler();
		handler.setContextPath(BASE);
		handler.addServlet(new ServletHolder(login), "/login");
		handler.addServlet(new ServletHolder(new InterceptedServiceServlet(FancyMailServerServiceRemote.class, interceptor, service::get)),
				"/fancyMailServerService");
		// Accepts connections only on the loopback address; a missing http.port makes parseInt
		// throw before the server exists.
		jetty = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(settings.getProperty("http.port"))));
		jetty.setHandler(handler);
		jetty.start();
		log.info("GWT RPC services at [{}].", jetty.getURI());

		// Commit runs only after Jetty has started, so a failed start throws before it.
		cm.commit();
	}

	@Override
	public void stop(ServiceContext context) throws Exception {
		// Requires a completed start, since jetty is only assigned there.
		jetty.stop();
	}

}
