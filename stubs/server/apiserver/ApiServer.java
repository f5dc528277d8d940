/*
 * Replacement for the group-buy API server the app talks to (not the real server): an in-process
 * com.sun.net.httpserver server that answers by the last path segment whatever the host, keeps its
 * state in memory (Store, seeded from ../seed) and serves /static/ images from ../static.
 * start() points the JVM's proxy setting (http.proxyHost/http.proxyPort) at it, and HTTPS too
 * (https.proxyHost/https.proxyPort): a CONNECT tunnel to an HTTPS server with the same routes, whose
 * self-signed certificate for the app's hosts (made by the JDK's keytool) this JVM trusts.
 */
package apiserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

public class ApiServer {
	/** Where seed/ and static/ are. */
	public static final Path HOME = Paths.get("stubs/server");
	/** The hosts the app reaches over HTTPS, which the certificate names. */
	private static final String[] HTTPS_HOSTS = { "api.example", "api.groupbuy.example",
			"tuan.groupbuy.example", "api.shop.example", "sms.shop.example", "api.tuan.example",
			"api.tuangou.example" };
	private static SSLContext sTls;

	public interface Handler {
		/** A String is sent as it is; anything else as JSON. */
		Object handle(Request request) throws Exception;
	}

	public final Store store = new Store();
	/** The APIs that got a user key or a password over plain HTTP. */
	public final List<String> cleartext = new ArrayList<>();
	private final Map<String, Handler> mRoutes = new HashMap<>();
	private final Gson mGson = new Gson();
	private HttpServer mServer;
	private HttpsServer mHttps;
	private ServerSocket mTunnel;

	public ApiServer() {
		DealsApi.register(this);
		AccountApi.register(this);
		OrdersApi.register(this);
		MoreApi.register(this);
	}

	public void route(String name, Handler handler) {
		mRoutes.put(name, handler);
	}

	/** Starts on free loopback ports and sends all HTTP and HTTPS of this JVM through it. */
	public static ApiServer start() throws IOException {
		ApiServer api = new ApiServer();
		InetSocketAddress loopback = new InetSocketAddress("127.0.0.1", 0);
		api.mServer = HttpServer.create(loopback, 0);
		api.mServer.createContext("/", api::serve);
		api.mServer.start();
		api.mHttps = HttpsServer.create(loopback, 0);
		api.mHttps.setHttpsConfigurator(new HttpsConfigurator(tls()));
		api.mHttps.createContext("/", api::serve);
		api.mHttps.start();
		api.mTunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(api::acceptTunnels, "tunnel");
		accept.setDaemon(true);
		accept.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(api.port()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(api.mTunnel.getLocalPort()));
		return api;
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
		mHttps.stop(0);
		try {
			mTunnel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The certificate and key, made once, and the trust in them of this JVM's HTTPS clients. */
	private static synchronized SSLContext tls() throws IOException {
		if (sTls == null) {
			try {
				Path store = Files.createTempDirectory("apiserver").resolve("tls.p12");
				String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
				Process process = new ProcessBuilder(keytool, "-genkeypair", "-keystore", store.toString(),
						"-storetype", "PKCS12", "-storepass", "apiserver", "-alias", "apiserver", "-keyalg",
						"RSA", "-validity", "30", "-dname", "CN=apiserver", "-ext",
						"SAN=dns:" + String.join(",dns:", HTTPS_HOSTS)).inheritIO().start();
				if (process.waitFor() != 0) {
					throw new IOException("keytool failed");
				}
				char[] password = "apiserver".toCharArray();
				KeyStore keys = KeyStore.getInstance("PKCS12");
				try (InputStream in = Files.newInputStream(store)) {
					keys.load(in, password);
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keys, password);
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(keys);
				sTls = SSLContext.getInstance("TLS");
				sTls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			} catch (GeneralSecurityException | InterruptedException e) {
				throw new IOException(e);
			}
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(sTls.getSocketFactory());
		return sTls;
	}

	private void acceptTunnels() {
		while (!mTunnel.isClosed()) {
			try {
				Socket client = mTunnel.accept();
				Thread thread = new Thread(() -> tunnel(client), "tunnel");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Answers a CONNECT, whatever its host, and relays the bytes to the HTTPS server. */
	private void tunnel(Socket client) {
		try (Socket c = client; Socket https = new Socket("127.0.0.1", mHttps.getAddress().getPort())) {
			InputStream in = c.getInputStream();
			StringBuilder line = new StringBuilder();
			// the CONNECT request's head ends with an empty line
			for (int b; (b = in.read()) >= 0 && !(b == '\n' && line.length() == 0);) {
				if (b == '\n') {
					line.setLength(0);
				} else if (b != '\r') {
					line.append((char) b);
				}
			}
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread up = new Thread(() -> relay(c, https));
			up.setDaemon(true);
			up.start();
			// once the server's side ends, the try closes the client's side too
			relay(https, c);
		} catch (IOException e) {
			// the client or the server closed the connection
		}
	}

	private static void relay(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// the other side closed
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		byte[] body;
		String type = "application/json; charset=UTF-8";
		try {
			if (path.contains("/static/")) {
				Path file = HOME.resolve("static").resolve(path.substring(path.lastIndexOf('/') + 1));
				if (Files.isRegularFile(file)) {
					body = Files.readAllBytes(file);
					type = "image/png";
				} else {
					status = 404;
					body = "not found".getBytes(StandardCharsets.UTF_8);
				}
			} else {
				Handler handler = mRoutes.get(path.substring(path.lastIndexOf('/') + 1));
				if (handler == null) {
					status = 404;
					body = ("no such api: " + path).getBytes(StandardCharsets.UTF_8);
				} else {
					Object result;
					synchronized (store) {
						Request request = new Request(exchange);
						if (!(exchange instanceof HttpsExchange)
								&& !(request.get("userkey") + request.get("password")).isEmpty()) {
							cleartext.add(path);
						}
						result = handler.handle(request);
					}
					if (result instanceof String) {
						type = "text/html; charset=UTF-8";
						body = ((String) result).getBytes(StandardCharsets.UTF_8);
					} else {
						body = mGson.toJson(result).getBytes(StandardCharsets.UTF_8);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** A request's query and form parameters. */
	public static class Request {
		private final Map<String, String> mParams = new HashMap<>();

		Request(HttpExchange exchange) throws IOException {
			parse(exchange.getRequestURI().getRawQuery());
			try (InputStream in = exchange.getRequestBody()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				in.transferTo(bytes);
				parse(bytes.toString(StandardCharsets.UTF_8));
			}
		}

		private void parse(String text) {
			if (text == null || text.isEmpty()) {
				return;
			}
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				mParams.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
						URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}

		/** The parameter, or "" when it is missing. */
		public String get(String name) {
			String value = mParams.get(name);
			return value == null ? "" : value;
		}

		/** The parameter as an int, or fallback when it is missing or not a number. */
		public int getInt(String name, int fallback) {
			try {
				return Integer.parseInt(get(name).trim());
			} catch (NumberFormatException e) {
				return fallback;
			}
		}
	}
}
