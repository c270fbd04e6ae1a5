package org.evdevia.gwt.sec.shared;

/**
 * Stand-in for the maker's GWT security library: the asynchronous side of a CheckedRemoteService.
 */
public interface CheckedRemoteServiceAsync {
}
