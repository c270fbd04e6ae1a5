/*
 * Starts the fancymail command set and registers it in the service registry, keeping it linked to
 * the fancymail-server mail and SMS services as they come and go. Stopping the component removes
 * the services it registered with that registry.
 */
package org.evdevia.fancymail.cmd;

import org.evdevia.fancymail.server.api.FancyMailServerSMSService;
import org.evdevia.fancymail.server.api.FancyMailServerService;
import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ComponentSupport;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.svc.api.cmd.CommandSet;

public class FancymailCmdComponent extends ComponentSupport implements Component {

	@Override
	public void start(ServiceContext context) throws Exception {
		ServiceRegistry registry = context.getService(ServiceRegistry.class).get();
		ComponentManager cm = context.getService(ComponentManager.class).get();

		FancymailCommands cmds = new FancymailCommands();

		// Both listeners forward bind and unbind events to the same commands object, so it holds
		// the current mail and SMS services.
		registry.listen("fancymail-server", FancyMailServerService.class, (svc) -> cmds.fancyMailServerServiceBound(svc),
				(svc) -> cmds.fancyMailServerServiceUnbound(svc));
		registry.listen("fancymail-server", FancyMailServerSMSService.class,
				(svc) -> cmds.fancyMailServerSMSServiceBound(svc),
				(svc) -> cmds.fancyMailServerSMSServiceUnbound(svc));

		// Registers only after the listeners are in place.
		addService(registry, "fancymail", CommandSet.class, cmds);

		// Commits the component manager once the listeners and the command service are set up.
		cm.commit();
	}

	@Override
	public void stop(ServiceContext context) throws Exception {
		ServiceRegistry registry = context.getService(ServiceRegistry.class).get();
		removeAllServices(registry);
	}

}
