package org.evdevia.fancymail.gateways;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the outside servers that the library sends to: an SMTP server, an SMPP SMSC and
 * the sms.at and Materna HTTP gateways, all on the loopback address. Every mail and SMS received is
 * printed. Runs until stopped.
 */
public class Gateways {
	private final SmtpGateway smtp;
	private final SmscGateway smsc;
	private final HttpServer http;

	public Gateways(Properties settings, PrintStream out) throws IOException {
		smtp = new SmtpGateway(Integer.parseInt(settings.getProperty("smtp.port")), settings.getProperty("smtp.user"),
				settings.getProperty("smtp.password"), out);
		smsc = new SmscGateway(Integer.parseInt(settings.getProperty("smpp.port")), settings.getProperty("smpp.systemId"),
				settings.getProperty("smpp.password"), out);
		// Bound to the loopback address, so unlike the public HTTP gateways it stands in for, only
		// clients on this host reach /smsat and /materna.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				Integer.parseInt(settings.getProperty("http.port"))), 0);
		http.createContext("/smsat", new SmsAtGateway(settings.getProperty("smsat.user"), settings.getProperty("smsat.password"), out));
		MaternaGateway.register(http, "/materna", settings.getProperty("materna.user"), settings.getProperty("materna.password"), out);
		http.start();
	}

	public void stop() throws IOException {
		http.stop(0);
		smsc.stop();
		smtp.stop();
	}

	public static Properties settings(String file) throws IOException {
		final Properties settings = new Properties();
		try (InputStream in = Gateways.class.getResourceAsStream("/gateways.properties")) {
			settings.load(in);
		}
		if (file != null) {
			try (InputStream in = new FileInputStream(file)) {
				settings.load(in);
			}
		}
		return settings;
	}

	public static void main(String[] args) throws Exception {
		final Properties settings = settings(args.length > 0 ? args[0] : null);
		final Gateways gateways = new Gateways(settings, System.out);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				gateways.stop();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}));
		System.out.println("Gateways stand-in running on " + InetAddress.getLoopbackAddress().getHostAddress()
				+ ": SMTP port " + settings.getProperty("smtp.port") + ", SMPP port " + settings.getProperty("smpp.port")
				+ ", HTTP port " + settings.getProperty("http.port") + " (/smsat, /materna). Stop with Ctrl-C.");
		Thread.currentThread().join();
	}
}
