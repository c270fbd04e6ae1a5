/**
 * Stand-in for the maker's service framework API, which is not to be had: only the types and
 * members that the project calls.
 */
module org.evdevia.svc.api {
	exports org.evdevia.svc.api;
	exports org.evdevia.svc.api.cmd;
}
