/*
 * Replacement for the group-buy API server the app talks to (not the real server): an in-process
 * com.sun.net.httpserver server that answers by the last path segment whatever the host, keeps its
 * state in memory (Store, seeded from ../seed) and serves /static/ images from ../static.
 * start() points the JVM's proxy setting (http.proxyHost/http.proxyPort) at it.
 */
package apiserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ApiServer {
	/** Where seed/ and static/ are. */
	public static final Path HOME = Paths.get("stubs/server");

	public interface Handler {
		/** A String is sent as it is; anything else as JSON. */
		Object handle(Request request) throws Exception;
	}

	public final Store store = new Store();
	private final Map<String, Handler> mRoutes = new HashMap<>();
	private final Gson mGson = new Gson();
	private HttpServer mServer;

	public ApiServer() {
		DealsApi.register(this);
		AccountApi.register(this);
		OrdersApi.register(this);
		MoreApi.register(this);
	}

	public void route(String name, Handler handler) {
		mRoutes.put(name, handler);
	}

	/** Starts on a free loopback port and sends all HTTP of this JVM through it. */
	public static ApiServer start() throws IOException {
		ApiServer api = new ApiServer();
		api.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		api.mServer.createContext("/", api::serve);
		api.mServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(api.port()));
		return api;
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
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
						result = handler.handle(new Request(exchange));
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
