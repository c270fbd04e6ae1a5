/**
 * Stand-in for the maker's base utility library, which is not to be had: only the date format
 * that the project calls.
 */
module org.evdevia.util.base {
	exports org.evdevia.util.datetime;
}
