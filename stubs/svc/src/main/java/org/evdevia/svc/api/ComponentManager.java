package org.evdevia.svc.api;

/**
 * Stand-in for the maker's service framework: a component calls commit() when its start is
 * complete.
 */
public interface ComponentManager {
	void commit();
}
