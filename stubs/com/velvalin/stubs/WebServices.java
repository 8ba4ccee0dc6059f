/*
 * Stand-in for the provider's web services, served on 127.0.0.1 at the port of the JVM's
 * http.proxyPort, so that the app's plain-http URLs reach it with their own host names, and at
 * https.proxyPort for its https URLs (CONNECT tunnels whose TLS ends here, with a certificate for
 * both host names made by keytool and trusted by this JVM): sign-in, balance and licence
 * activation at m.dialer.example/api/ over the accounts of stubs/accounts.txt
 * (user:password:balance), rates (Rates) and the callback server (CallbackServer). The licence
 * service refuses every serial; a password is taken over TLS only.
 */
package com.velvalin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class WebServices {

	/** Starts the server once for the whole JVM. */
	public static synchronized void start() throws Exception {
		if (System.getProperty("stub.web.started") != null) {
			return;
		}
		int port = Integer.parseInt(System.getProperty("http.proxyPort"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> handle(exchange, false));
		server.start();
		HttpServer tunnelled = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tunnelled.createContext("/", exchange -> handle(exchange, true));
		tunnelled.start();
		SSLContext tls = tls();
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		ServerSocket proxy = new ServerSocket(Integer.parseInt(System.getProperty("https.proxyPort")),
				50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (true) {
				Socket client = proxy.accept();
				daemon(() -> tunnel(client, tls, tunnelled.getAddress()));
			}
		});
		System.setProperty("stub.web.started", "true");
	}

	/** The stand-in's key and certificate, made once into target/, as both key and trust. */
	private static SSLContext tls() throws Exception {
		File store = file("target/stub-tls.p12");
		if (!store.exists()) {
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "stand-in",
					"-alias", "stub", "-keyalg", "RSA", "-dname", "CN=stand-in", "-validity", "3650",
					"-ext", "SAN=dns:callback.example,dns:m.dialer.example").inheritIO().start().waitFor();
		}
		char[] password = "stand-in".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
		return tls;
	}

	/** One CONNECT tunnel: answers the CONNECT, ends TLS and passes the plain bytes on. */
	private static void tunnel(Socket client, SSLContext tls, InetSocketAddress backend) throws Exception {
		InputStream in = client.getInputStream();
		for (int last = 0, b; last != 0x0d0a0d0a; last = (last << 8) | b) {
			if ((b = in.read()) < 0) {
				client.close();
				return;
			}
		}
		client.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(client, null, client.getPort(), true);
		secure.setUseClientMode(false);
		Socket plain = new Socket(backend.getAddress(), backend.getPort());
		daemon(() -> copy(plain, secure));
		copy(secure, plain);
	}

	/** Copies until either side ends, then closes the other. */
	private static void copy(Socket from, Socket to) throws IOException {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} finally {
			to.close();
		}
	}

	interface Task {
		void run() throws Exception;
	}

	private static void daemon(Task task) {
		Thread thread = new Thread(() -> {
			try {
				task.run();
			} catch (Exception e) {
			}
		});
		thread.setDaemon(true);
		thread.start();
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

	/** secure: the request came through a TLS tunnel, with its host in the Host header. */
	private static void handle(HttpExchange exchange, boolean secure) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = secure ? exchange.getRequestHeaders().getFirst("Host") : uri.getHost();
		Map<String, String> q = query(uri.getRawQuery());
		String body = null;
		int status = 200;
		if (q.containsKey("password") && !secure) {
			status = 403;
			body = "password over plain http refused";
		} else if ("callback.example".equals(host)) {
			body = CallbackServer.answer(q);
		} else if ("m.dialer.example".equals(host)) {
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
		exchange.sendResponseHeaders(body == null ? 404 : status, bytes.length);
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
