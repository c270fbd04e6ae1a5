package org.evdevia.fancymail.gateways;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Hex;
import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the sms.at HTTP gateway: reads the XML request, checks the account login, prints
 * the recipient and the hex-encoded ISO-8859-1 text, and answers an XML body with a code, 200 on
 * success.
 */
public class SmsAtGateway implements HttpHandler {
	private final String user;
	private final String password;
	private final PrintStream out;

	public SmsAtGateway(String user, String password, PrintStream out) {
		this.user = user;
		this.password = password;
		this.out = out;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String code;
		String description;
		try {
			final Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
			if (user.equals(element(request, "AccountLogin")) && password.equals(element(request, "AccountPass"))) {
				final String text = new String(Hex.decodeHex(element(request, "Text")), StandardCharsets.ISO_8859_1);
				out.println("--- SMS received over sms.at HTTP\nTo: " + element(request, "Recipient") + "\nText: " + text + "\n");
				code = "200";
				description = "OK";
			} else {
				code = "401";
				description = "Login failed";
			}
		} catch (Exception e) {
			code = "400";
			description = "Bad request: " + e.getMessage();
		}
		final byte[] body = ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<Response>\n  <Code>" + code
				+ "</Code>\n  <Description>" + description + "</Description>\n</Response>\n").getBytes(StandardCharsets.ISO_8859_1);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=ISO-8859-1");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	private static String element(Document doc, String name) {
		return doc.getElementsByTagName(name).item(0).getTextContent();
	}
}
