package org.evdevia.svc.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for the maker's service framework: remembers the services a component registers, so
 * that its stop can remove them all.
 */
public class ComponentSupport {
	private final List<Consumer<ServiceRegistry>> removals = new ArrayList<>();

	protected synchronized <T> void addService(ServiceRegistry registry, String key, Class<T> type, T service) {
		registry.addService(key, type, service);
		removals.add((r) -> r.removeService(key, type, service));
	}

	protected synchronized void removeAllServices(ServiceRegistry registry) {
		for (int i = removals.size() - 1; i >= 0; --i) {
			removals.get(i).accept(registry);
		}
		removals.clear();
	}
}
