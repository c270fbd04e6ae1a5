/*
 * Starts the server: builds one Database from the db settings, shares it between the mail and SMS
 * services, and registers both under the key fancymail-server before cm.commit(). stop first
 * removes the registrations, then stops the mail and SMS engines, and closes the database only
 * after both engines are stopped.
 */
package org.evdevia.fancymail.server;

import java.util.Properties;

import org.evdevia.fancymail.server.api.FancyMailServerSMSService;
import org.evdevia.fancymail.server.api.FancyMailServerService;
import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ComponentSupport;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;

/**
 * Opens the database, starts the mail and SMS engines and registers both server services under
 * the key fancymail-server.
 */
public class FancymailServerComponent extends ComponentSupport implements Component {

	private Database db;
	private FancyMailServerServiceImpl mailService;
	private FancyMailServerSMSServiceImpl smsService;

	@Override
	public void start(ServiceContext context) throws Exception {
		ServiceRegistry registry = context.getService(ServiceRegistry.class).get();
		ComponentManager cm = context.getService(ComponentManager.class).get();
		Properties settings = context.getService(Properties.class).get();

		db = new Database(settings.getProperty("db.url"), settings.getProperty("db.user"), settings.getProperty("db.password"));
		mailService = new FancyMailServerServiceImpl(db, settings);
		// Built after the mail service, so a bad SMS setting makes start fail while the mail
		// engine already runs and before anything is registered.
		smsService = new FancyMailServerSMSServiceImpl(db, settings);

		addService(registry, "fancymail-server", FancyMailServerService.class, mailService);
		addService(registry, "fancymail-server", FancyMailServerSMSService.class, smsService);

		cm.commit();
	}

	@Override
	public void stop(ServiceContext context) throws Exception {
		ServiceRegistry registry = context.getService(ServiceRegistry.class).get();
		removeAllServices(registry);
		mailService.uninit();
		smsService.uninit();
		db.close();
	}

}
