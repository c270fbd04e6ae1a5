package org.evdevia.fancymail.gateways;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Materna HTTP gateway: takes the form post behind HTTP basic authentication,
 * prints receiver, originator and the ISO-8859-1 text, and answers a body starting with OK.
 */
public class MaternaGateway implements HttpHandler {
	private final PrintStream out;

	private MaternaGateway(PrintStream out) {
		this.out = out;
	}

	public static void register(HttpServer server, String path, String user, String password, PrintStream out) {
		server.createContext(path, new MaternaGateway(out)).setAuthenticator(new BasicAuthenticator("materna") {
			@Override
			public boolean checkCredentials(String u, String p) {
				return user.equals(u) && password.equals(p);
			}
		});
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		final Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
			final int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
			}
		}
		final byte[] body;
		if (form.containsKey("SMS") && form.containsKey("RECEIVER")) {
			out.println("--- SMS received over Materna HTTP\nFrom: " + form.get("ORIGINATOR") + "\nTo: " + form.get("RECEIVER")
					+ "\nText: " + form.get("SMS") + "\n");
			body = ("OK " + UUID.randomUUID() + "\n").getBytes(StandardCharsets.ISO_8859_1);
		} else {
			body = "ERROR SMS and RECEIVER are required\n".getBytes(StandardCharsets.ISO_8859_1);
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}
}
