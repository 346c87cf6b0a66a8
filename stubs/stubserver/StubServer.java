// Stands in for the offers server and the conversion tracker server (neither is reachable here):
// a small HTTP server on 127.0.0.1 for tests and the example.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The offers server and the conversion tracker server on one free port of 127.0.0.1. Store
 * {@link #baseUrl()} (e.g. "http://127.0.0.1:41234", no trailing slash) as the "offersServer"
 * setting (SharedPreferencesUtils, preferences "offers"); the feed's conversionServerUrl is
 * baseUrl() + "/", so conversion calls reach this server too.
 * <ul>
 * <li>GET /offers/offersfeed/&lt;apiVersion&gt;/&lt;uname&gt;/&lt;sdk&gt;/&lt;bundleId&gt;/&lt;bundleVersion&gt;/&lt;screenSize&gt;/&lt;language&gt;/&lt;store&gt;/&lt;country&gt;/&lt;userId&gt;[/&lt;underAge&gt;]:
 * the feed from offersfeed.json with this server's address in place of @SERVER@, any
 * {@link #setOfferConfigValue} overrides, and Cache-Control: max-age ({@link #setMaxAge}).</li>
 * <li>GET /images/&lt;name&gt;.png: the placeholder images.</li>
 * <li>GET /conversionTracker/api-2_0/storeEvent?trackingId=..&amp;sourceBundleId=..&amp;targetBundleId=..[&amp;imageName=..][&amp;splitGroup=..][&amp;redirectURL=..]:
 * recorded, answers 200 "stored".</li>
 * <li>GET /conversionTracker/api-2_0/startEvent?trackingId=..&amp;targetBundleId=..: recorded;
 * 404 when no store event has that trackingId, else a ConversionResponse whose conversion is
 * true (with the store event's bundle ids, imageName and splitGroup) when a store event of
 * that trackingId has that targetBundleId.</li>
 * </ul>
 * Anything else is 404. What was sent is kept for tests: {@link #requests()},
 * {@link #storeEvents()}, {@link #startEvents()}.
 */
public final class StubServer {

	private static final String SERVER_PLACEHOLDER = "@SERVER@";
	private static final String CONVERSION_PREFIX = "/conversionTracker/api-2_0/";
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final HttpServer server;
	private final List<String> requests = new ArrayList<>();
	private final List<Map<String, String>> storeEvents = new ArrayList<>();
	private final List<Map<String, String>> startEvents = new ArrayList<>();
	private final Map<String, Object> offerConfigValues = new LinkedHashMap<>();
	private int maxAge = 3600;

	private StubServer(HttpServer server) {
		this.server = server;
	}

	/** Starts a server on a free port of 127.0.0.1. */
	public static StubServer start() {
		try {
			HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
			StubServer stub = new StubServer(httpServer);
			httpServer.createContext("/", stub::handle);
			httpServer.start();
			return stub;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		server.stop(0);
	}

	/** "http://127.0.0.1:&lt;port&gt;", without a trailing slash. */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Every request's path and query as received (still percent-encoded), in order. */
	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	/** The query parameters of each storeEvent call, in order. */
	public synchronized List<Map<String, String>> storeEvents() {
		return new ArrayList<>(storeEvents);
	}

	/** The query parameters of each startEvent call, in order. */
	public synchronized List<Map<String, String>> startEvents() {
		return new ArrayList<>(startEvents);
	}

	/** The feed's Cache-Control max-age in seconds (3600 unless set). */
	public synchronized void setMaxAge(int seconds) {
		maxAge = seconds;
	}

	/** Replaces one field of the feed's offerConfig (null gives a null field). */
	public synchronized void setOfferConfigValue(String key, Object value) {
		offerConfigValues.put(key, value);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		requests.add(exchange.getRequestURI().toString());
		try {
			String[] segments = path.split("/");
			if (path.startsWith("/offers/offersfeed/") && (segments.length == 13 || segments.length == 14)) {
				exchange.getResponseHeaders().add("Cache-Control", "max-age=" + maxAge);
				send(exchange, 200, "application/json; charset=utf-8", feed());
			} else if (path.startsWith("/images/") && segments.length == 3 && segments[2].endsWith(".png")
					&& StubServer.class.getResource("images/" + segments[2]) != null) {
				try (InputStream in = StubServer.class.getResourceAsStream("images/" + segments[2])) {
					exchange.getResponseHeaders().add("Cache-Control", "max-age=86400");
					send(exchange, 200, "image/png", in.readAllBytes());
				}
			} else if (path.equals(CONVERSION_PREFIX + "storeEvent")) {
				storeEvents.add(queryParameters(rawQuery));
				send(exchange, 200, "text/plain; charset=utf-8", "stored".getBytes(StandardCharsets.UTF_8));
			} else if (path.equals(CONVERSION_PREFIX + "startEvent")) {
				Map<String, String> startEvent = queryParameters(rawQuery);
				startEvents.add(startEvent);
				startEvent(exchange, startEvent);
			} else {
				send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			exchange.close();
		}
	}

	private void startEvent(HttpExchange exchange, Map<String, String> startEvent) throws IOException {
		Map<String, String> storeEvent = null;
		boolean knownTrackingId = false;
		for (Map<String, String> event : storeEvents) {
			if (event.get("trackingId") != null && event.get("trackingId").equals(startEvent.get("trackingId"))) {
				knownTrackingId = true;
				if (event.get("targetBundleId") != null && event.get("targetBundleId").equals(startEvent.get("targetBundleId"))) {
					storeEvent = event;
				}
			}
		}
		if (!knownTrackingId) {
			send(exchange, 404, "text/plain; charset=utf-8", "unknown trackingId".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<String, Object> response = new LinkedHashMap<>();
		response.put("conversion", storeEvent != null);
		if (storeEvent != null) {
			response.put("sourceBundleId", storeEvent.get("sourceBundleId"));
			response.put("targetBundleId", storeEvent.get("targetBundleId"));
			response.put("imageName", storeEvent.get("imageName"));
			response.put("splitGroup", storeEvent.get("splitGroup"));
		}
		send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(response).getBytes(StandardCharsets.UTF_8));
	}

	/** The data file with the offerConfig overrides applied and this server's address filled in. */
	private byte[] feed() throws IOException {
		JsonObject feed;
		try (InputStream in = StubServer.class.getResourceAsStream("offersfeed.json")) {
			feed = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
		}
		JsonObject offerConfig = feed.getAsJsonObject("data").getAsJsonObject("offerConfig");
		for (Map.Entry<String, Object> entry : offerConfigValues.entrySet()) {
			offerConfig.add(entry.getKey(), GSON.toJsonTree(entry.getValue()));
		}
		return GSON.toJson(feed).replace(SERVER_PLACEHOLDER, baseUrl()).getBytes(StandardCharsets.UTF_8);
	}

	private static Map<String, String> queryParameters(String rawQuery) {
		Map<String, String> parameters = new LinkedHashMap<>();
		if (rawQuery != null && !rawQuery.isEmpty()) {
			for (String parameter : rawQuery.split("&")) {
				int equals = parameter.indexOf('=');
				String name = equals < 0 ? parameter : parameter.substring(0, equals);
				String value = equals < 0 ? "" : parameter.substring(equals + 1);
				parameters.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return parameters;
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Runs the server until the process is killed, printing its base URL. */
	public static void main(String[] args) {
		StubServer stub = start();
		System.out.println("Stub server running at " + stub.baseUrl());
		// The server's own (non-daemon) thread keeps the process running.
	}
}
