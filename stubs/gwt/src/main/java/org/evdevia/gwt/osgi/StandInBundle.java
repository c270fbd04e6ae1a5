package org.evdevia.gwt.osgi;

import java.lang.reflect.Proxy;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Stand-in for the OSGi framework's Bundle of a part: answers only its symbolic name and version.
 */
public class StandInBundle {
	private StandInBundle() {
	}

	/**
	 * A Maven version such as 1.0.0-SNAPSHOT becomes the OSGi version 1.0.0.SNAPSHOT.
	 */
	public static Bundle of(String symbolicName, String version) {
		final Version osgiVersion = Version.parseVersion(version.replace('-', '.'));
		return (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] {Bundle.class}, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getSymbolicName":
				return symbolicName;
			case "getVersion":
				return osgiVersion;
			case "toString":
				return symbolicName + " " + osgiVersion;
			default:
				throw new UnsupportedOperationException("Bundle stand-in: " + method.getName());
			}
		});
	}
}
