/*
 * Stand-in for the provider's web services, served on 127.0.0.1 at the port of the JVM's
 * http.proxyPort, so that the app's plain-http URLs reach it with their own host names: sign-in,
 * balance and licence activation at http://m.dialer.example/api/ over the accounts of
 * stubs/accounts.txt (user:password:balance), rates (Rates) and the callback server
 * (CallbackServer). The licence service refuses every serial.
 */
package com.velvalin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class WebServices {

	/** Starts the server once for the whole JVM. */
	public static synchronized void start() throws IOException {
		if (System.getProperty("stub.web.started") != null) {
			return;
		}
		int port = Integer.parseInt(System.getProperty("http.proxyPort"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", WebServices::handle);
		server.start();
		System.setProperty("stub.web.started", "true");
	}

	/** The account of this user as {user, password, balance}, or null. */
	public static String[] account(String user) {
		try {
			for (String line : Files.readAllLines(file("stubs/accounts.txt").toPath())) {
				String[] fields = line.split(":");
				if (fields.length == 3 && fields[0].equals(user)) {
					return fields;
				}
			}
		} catch (IOException e) {
		}
		return null;
	}

	/** A file of the project, found from its base directory. */
	static File file(String path) {
		return new File(System.getProperty("basedir", "."), path);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		Map<String, String> q = query(uri.getRawQuery());
		String body = null;
		if ("callback.example".equals(uri.getHost())) {
			body = CallbackServer.answer(q);
		} else if ("m.dialer.example".equals(uri.getHost())) {
			String[] account = account(q.get("user"));
			boolean known = account != null && account[1].equals(q.get("password"));
			switch (uri.getPath()) {
			case "/api/signin":
				body = known ? "OK" : "DENIED";
				break;
			case "/api/balance":
				body = known ? account[2] : "DENIED";
				break;
			case "/api/activate":
				body = "INVALID";
				break;
			case "/api/rate":
				body = Rates.answer(q);
				break;
			}
		}
		byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}
}
