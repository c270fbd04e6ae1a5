package org.evdevia.svc.api;

/**
 * Stand-in for the maker's service framework: a part that the runner starts and stops.
 */
public interface Component {
	void start(ServiceContext context) throws Exception;

	void stop(ServiceContext context) throws Exception;
}
