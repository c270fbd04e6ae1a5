package org.evdevia.svc.api;

import java.util.Optional;

/**
 * Stand-in for the maker's service framework: what the runner hands a component on start and
 * stop, looked up by type.
 */
public interface ServiceContext {
	<T> Optional<T> getService(Class<T> type);
}
