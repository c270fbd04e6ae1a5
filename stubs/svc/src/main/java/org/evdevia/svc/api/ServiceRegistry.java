package org.evdevia.svc.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for the maker's service framework: services registered under a key and a type, and
 * listeners told when a matching service is bound or unbound.
 */
public class ServiceRegistry {
	private final List<Entry> services = new ArrayList<>();
	private final List<Listener> listeners = new ArrayList<>();

	private record Entry(String key, Class<?> type, Object service) {
	}

	private record Listener(String key, Class<?> type, Consumer<Object> bound, Consumer<Object> unbound) {
		boolean matches(Entry e) {
			return key.equals(e.key()) && type.equals(e.type());
		}
	}

	public synchronized <T> void addService(String key, Class<T> type, T service) {
		final Entry e = new Entry(key, type, service);
		services.add(e);
		for (Listener l : new ArrayList<>(listeners)) {
			if (l.matches(e)) {
				l.bound().accept(service);
			}
		}
	}

	public synchronized <T> void removeService(String key, Class<T> type, T service) {
		final Entry e = new Entry(key, type, service);
		if (services.remove(e)) {
			for (Listener l : new ArrayList<>(listeners)) {
				if (l.matches(e)) {
					l.unbound().accept(service);
				}
			}
		}
	}

	/**
	 * The bound callback runs at once for each matching service already registered, and later for
	 * each one registered after; unbound runs when one is removed.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> void listen(String key, Class<T> type, Consumer<T> bound, Consumer<T> unbound) {
		final Listener l = new Listener(key, type, (Consumer<Object>) bound, (Consumer<Object>) unbound);
		listeners.add(l);
		for (Entry e : new ArrayList<>(services)) {
			if (l.matches(e)) {
				l.bound().accept(e.service());
			}
		}
	}

	public synchronized <T> List<T> getServices(String key, Class<T> type) {
		final List<T> ret = new ArrayList<>();
		for (Entry e : services) {
			if (e.key().equals(key) && e.type().equals(type)) {
				ret.add(type.cast(e.service()));
			}
		}
		return ret;
	}
}
