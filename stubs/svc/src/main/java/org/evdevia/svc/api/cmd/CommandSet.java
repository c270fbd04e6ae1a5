package org.evdevia.svc.api.cmd;

import java.util.List;

/**
 * Stand-in for the maker's service framework: a set of console commands, registered under its
 * scope. Each name in getCommands() is a public method of the set.
 */
public interface CommandSet {
	List<String> getCommands();
}
