/*
 * Starts the runner on its own in-memory H2 database and a free HTTP port, then posts hand-written
 * GWT RPC requests with and without HTTP basic credentials and checks the raw answers. A test may
 * change settings before calling startRunner, and run executes console commands, both to seed data
 * and to check what an RPC call changed.
 */
package org.evdevia.fancymail.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;

import org.evdevia.fancymail.server.api.EMailSenderDTO;
import org.evdevia.gwt.osgi.SerializablePolicy;
import org.evdevia.svc.runner.Runner;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gwt.user.server.rpc.impl.SerializabilityUtil;

/**
 * The web front end's GWT RPC services over HTTP, with the components started as the runner
 * starts them.
 */
class GwtRpcTest {
	/**
	 * GWT RPC request with version 7, flags 0 and a string table of 4: the module base URL filled
	 * in by rpc, the strong name matching the X-GWT-Permutation header, the interface and the
	 * method. Then 1|2|3|4 index that table, and the last 0 is the parameter count.
	 */
	private static final String VERSION = "7|0|4|%s/|ABCD|org.evdevia.fancymail.server.gwt.shared.LoginService|getApplicationVersion|1|2|3|4|0|";
	private static final String SENDERS = "7|0|4|%s/|ABCD|org.evdevia.fancymail.server.gwt.shared.FancyMailServerServiceRemote|getAllSenders|1|2|3|4|0|";

	private Properties settings;
	private Runner runner;
	private String base;

	@BeforeEach
	void settings() throws Exception {
		settings = Runner.settings(null);
		// A random name gives each test a database of its own, and DB_CLOSE_DELAY=-1 keeps it
		// while the JVM runs, even with no connection open.
		settings.setProperty("db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
		settings.setProperty("sms.channel", "dummy");
		try (ServerSocket s = new ServerSocket(0)) {
			settings.setProperty("http.port", Integer.toString(s.getLocalPort()));
		}
		base = "http://127.0.0.1:" + settings.getProperty("http.port") + "/fancymail";
	}

	/**
	 * Kept out of the BeforeEach method so a test can change settings first. The seeded sender is
	 * the one getAllSenders must return.
	 */
	private void startRunner() {
		runner = new Runner(settings);
		runner.start();
		run("fancymail:insertMailSender ops@example.org \"Ops Team\"");
	}

	@AfterEach
	void stop() {
		runner.stop();
	}

	private String run(String line) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		runner.execute(line, new PrintStream(out, true, StandardCharsets.UTF_8));
		return out.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Posts a GWT RPC request; gives the HTTP status and the body.
	 */
	private String rpc(String service, String login, String payload) throws IOException {
		final HttpURLConnection c = (HttpURLConnection) new URL(base + "/" + service).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/x-gwt-rpc; charset=utf-8");
		c.setRequestProperty("X-GWT-Permutation", "ABCD");
		if (login != null) {
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
		}
		c.getOutputStream().write(String.format(payload, base).getBytes(StandardCharsets.UTF_8));
		// getInputStream throws for a status of 400 or more, so such bodies come from the error
		// stream.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void applicationVersionNeedsALogin() throws Exception {
		startRunner();
		final String version = rpc("login", "fancy:fancy", VERSION);
		// A GWT RPC answer holds the values, here 1 for the first string, then the string table,
		// flags 0 and version 7. The pattern takes versions like 1.0.0 or 1.0.0.SNAPSHOT.
		assertTrue(version.matches("200 //OK\\[1,\\[\"org\\.evdevia\\.fancymail\\.fancymail-gwt-\\d+\\.\\d+\\.\\d+(\\.\\w+)?\"\\],0,7\\]"), version);
		// Without a valid login the login service still answers 200, only with an empty version.
		assertEquals("200 //OK[1,[\"\"],0,7]", rpc("login", null, VERSION));
		assertEquals("200 //OK[1,[\"\"],0,7]", rpc("login", "fancy:wrong", VERSION));
	}

	@Test
	void mailServiceAnswersLoggedInUsersOnly() throws Exception {
		startRunner();
		final String senders = rpc("fancyMailServerService", "fancy:fancy", SENDERS);
		assertTrue(senders.startsWith("200 //OK") && senders.contains("\"ops@example.org\",\"Ops Team\""), senders);
		// The mail service instead answers a missing or wrong login with status 500.
		assertTrue(rpc("fancyMailServerService", null, SENDERS).startsWith("500 "));
		assertTrue(rpc("fancyMailServerService", "fancy:wrong", SENDERS).startsWith("500 "));

		// The table adds the parameter type, with a signature computed under the policy the server
		// uses, and two strings. After the method come 1 parameter of type 5 and then the object
		// itself: type 5, with field values 6, 7 and 0, which is GWT RPC's null.
		final String insert = "7|0|7|%s/|ABCD|org.evdevia.fancymail.server.gwt.shared.FancyMailServerServiceRemote|insertSender|"
				+ "org.evdevia.fancymail.server.api.EMailSenderDTO/"
				+ SerializabilityUtil.getSerializationSignature(EMailSenderDTO.class, SerializablePolicy.INSTANCE)
				+ "|rpc@example.org|RPC|1|2|3|4|1|5|5|6|7|0|";
		assertTrue(rpc("fancyMailServerService", "fancy:wrong", insert).startsWith("500 "));
		// Still only the seeded sender, so the refused insert changed nothing.
		assertTrue(run("fancymail:listMailSenders").endsWith("Found [1] e-mail senders.\n"));
		assertEquals("200 //OK[[],0,7]", rpc("fancyMailServerService", "fancy:fancy", insert));
		assertTrue(run("fancymail:listMailSenders").contains("|      rpc@example.org | RPC "));
	}

	@Test
	void loginFailsInAnUnknownAuthenticationDomain() throws Exception {
		// Must be set before startRunner; with this domain even the default credentials are
		// expected to fail.
		settings.setProperty("authenticationDomain", "nosuchrealm");
		startRunner();
		assertEquals("200 //OK[1,[\"\"],0,7]", rpc("login", "fancy:fancy", VERSION));
		assertTrue(rpc("fancyMailServerService", "fancy:fancy", SENDERS).startsWith("500 "));
	}
}
