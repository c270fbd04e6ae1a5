/**
 * Stand-in for the maker's service framework, which is not to be had: the API types and members
 * that the project calls, and the runner that starts the components and runs typed commands.
 */
module org.evdevia.svc.api {
	exports org.evdevia.svc.api;
	exports org.evdevia.svc.api.cmd;

	requires org.slf4j;

	uses org.evdevia.svc.api.Component;
}
