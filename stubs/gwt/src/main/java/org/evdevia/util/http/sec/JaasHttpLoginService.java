package org.evdevia.util.http.sec;

import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.URIParameter;
import java.util.Base64;
import java.util.function.Supplier;

import javax.security.auth.login.Configuration;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.jaas.JAASLoginService;
import org.eclipse.jetty.server.UserIdentity;

/**
 * Stand-in for the maker's HTTP login and the host's JAAS realm: logs the HTTP basic credentials
 * of a request in through JAAS, in the login context named by the authentication domain at the
 * time of the call. The realm is jaas.conf, handing the login to Jetty's PropertyFileLoginModule
 * with the users of jaas-users.properties; the system property evdevia.jaas.users may name
 * another users file.
 */
public class JaasHttpLoginService implements HttpLoginService {
	private final Supplier<String> authenticationDomain;
	private final Configuration configuration;

	public JaasHttpLoginService(Supplier<String> authenticationDomain) throws NoSuchAlgorithmException, URISyntaxException {
		this.authenticationDomain = authenticationDomain;
		if (System.getProperty("evdevia.jaas.users") == null) {
			System.setProperty("evdevia.jaas.users", JaasHttpLoginService.class.getResource("/jaas-users.properties").toString());
		}
		configuration = Configuration.getInstance("JavaLoginConfig",
				new URIParameter(JaasHttpLoginService.class.getResource("/jaas.conf").toURI()));
	}

	@Override
	public Principal checkLogin(HttpServletRequest request) {
		final String header = request.getHeader("Authorization");
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		final String credentials;
		try {
			credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		final int colon = credentials.indexOf(':');
		if (colon < 0) {
			return null;
		}
		final String domain = authenticationDomain.get();
		final JAASLoginService jaas = new JAASLoginService(domain);
		jaas.setLoginModuleName(domain);
		jaas.setConfiguration(configuration);
		try {
			jaas.start();
			final UserIdentity user = jaas.login(credentials.substring(0, colon), credentials.substring(colon + 1), request);
			return user == null ? null : user.getUserPrincipal();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				jaas.stop();
			} catch (Exception e) {
				// nothing left to release
			}
		}
	}
}
