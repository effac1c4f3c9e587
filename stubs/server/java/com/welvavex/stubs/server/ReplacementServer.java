/*
 * Replacement of the app's web service (a stand-in that runs on loopback): a small HTTP server that
 * speaks the app's REST protocol with in-memory state. Map tiles are plain generated images.
 */
package com.welvavex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.welvavex.mobile.security.Encryptor;
import com.welvavex.mobile.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves /WebServices/Api/Rest/?method=... (handlers by method name), the Places.xml catalogue and
 * the current app version file, on 127.0.0.1 only.
 * <p>
 * Start it in-process with {@link #start(int)} (port 0 = any free port), or as a program:
 * {@code java com.welvavex.stubs.server.ReplacementServer <port>}. The app reaches it through
 * ConfigurationManager.serverUrl = "127.0.0.1:&lt;port&gt;" and protocolName = "http://".
 */
public class ReplacementServer {

	public static final String REST_PATH = "/WebServices/Api/Rest/";

	/** The code of one REST method. */
	public interface RestMethod {
		void handle(RestRequest request, RestReply reply) throws ServiceException, IOException;
	}

	private static class Registration {
		final boolean authTokenRequired;
		final RestMethod method;

		Registration(boolean authTokenRequired, RestMethod method) {
			this.authTokenRequired = authTokenRequired;
			this.method = method;
		}
	}

	private final HttpServer http;
	private final ExecutorService executor;
	private final ServerState state = new ServerState();
	private final StaticFiles staticFiles = new StaticFiles();
	private final Map<String, Registration> methods = new HashMap<String, Registration>();

	private ReplacementServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "replacement-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext(REST_PATH, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				handleRest(exchange);
			}
		});
		staticFiles.addContexts(http);
		GeoNamesSearch.addContext(http);

		AccountMethods.register(this);
		DrmMethods.register(this);
		DrmPurchaseMethods.register(this);
		MappingMethods.register(this);
		MapPackMethods.register(this, http);
		MessagingMethods.register(this);
		SearchMethods.register(this);
		PushContentMethods.register(this, http, BundleMethods.register(this, http));
		SocialNetworkingMethods.register(this);
		TripMethods.register(this);
		WeatherMethods.register(this);
		GeocodeMethods.register(this);
		TeamMethods.register(this);
		PlatMethods.register(this, http);
	}

	/**
	 * Starts a server on 127.0.0.1.
	 * @param port the port, 0 for any free one (see getPort)
	 */
	public static ReplacementServer start(int port) throws IOException {
		ReplacementServer server = new ReplacementServer(port);
		server.http.start();
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public ServerState getState() {
		return state;
	}

	public StaticFiles getStaticFiles() {
		return staticFiles;
	}

	/**
	 * Adds the handler of a REST method.
	 * @param authTokenRequired true if the call must carry a valid authToken
	 */
	public void register(String methodName, boolean authTokenRequired, RestMethod method) {
		methods.put(methodName, new Registration(authTokenRequired, method));
	}

	private void handleRest(HttpExchange exchange) throws IOException {
		try {
			if (!REST_PATH.equals(exchange.getRequestURI().getPath())) {
				send(exchange, 404, new HashMap<String, String>(), new byte[0]);
				return;
			}
			Map<String, String> parameters = RestRequest.parseQuery(exchange.getRequestURI().getRawQuery());
			String formatName = parameters.remove("format");
			int format;
			if ("binary".equals(formatName)) {
				format = RestRequest.FORMAT_BINARY;
			} else if ("xml".equals(formatName)) {
				format = RestRequest.FORMAT_XML;
			} else {
				// without a format parameter the client reads JSON if it asked for it, else XML
				String accept = exchange.getRequestHeaders().getFirst("Accept");
				format = accept != null && accept.contains("application/json") ? RestRequest.FORMAT_JSON
						: RestRequest.FORMAT_XML;
			}
			byte[] body = null;
			if ("POST".equals(exchange.getRequestMethod())) {
				InputStream in = exchange.getRequestBody();
				body = in.readAllBytes();
			}
			RestReply reply = new RestReply();
			try {
				String encrypted = parameters.remove("encryptedData");
				if (encrypted != null) {
					parameters.putAll(RestRequest.parseQuery(decrypt(encrypted)));
				}
				RestRequest request = new RestRequest(exchange.getRequestMethod(), parameters, format, body);
				dispatch(request, reply);
			} catch (ServiceException e) {
				reply.error(400, e.getType(), e.getMessage(), format);
			} catch (RuntimeException e) {
				reply.error(500, "RequestException", String.valueOf(e), format);
			}
			send(exchange, reply.getStatus(), reply.getHeaders(), reply.getBody());
		} finally {
			exchange.close();
		}
	}

	private void dispatch(RestRequest request, RestReply reply) throws ServiceException, IOException {
		String name = request.getMethodName();
		Registration registration = name == null ? null : methods.get(name);
		if (registration == null) {
			throw new ServiceException("RequestException", "Unknown method: " + name);
		}
		if (registration.authTokenRequired) {
			request.setSession(state.checkToken(request.get("authToken")));
		}
		registration.method.handle(request, reply);
	}

	/**
	 * Opens a value encrypted by the app: Base64 text of the project's Encryptor output.
	 */
	static String decrypt(String base64) throws ServiceException {
		try {
			return new Encryptor().decryptString(Base64.decode(base64));
		} catch (Exception e) {
			throw new ServiceException("ParameterException", "Encrypted data could not be read");
		}
	}

	/**
	 * Sends status, headers and body. The header names go out exactly as given: the app looks up
	 * "x-trimbleexception", "content-type" and "cache-control" in lower case, and on the JVM the
	 * response header map of HttpURLConnection is case-sensitive. Headers.putAll keeps the given
	 * names on Java 17, while add/set would capitalise them.
	 */
	static void send(HttpExchange exchange, int status, Map<String, String> headers, byte[] body) throws IOException {
		Map<String, List<String>> names = new HashMap<String, List<String>>();
		for (Map.Entry<String, String> header : headers.entrySet()) {
			List<String> values = new ArrayList<String>();
			values.add(header.getValue());
			names.put(header.getKey(), values);
		}
		exchange.getResponseHeaders().putAll(names);
		boolean noBody = status == 204 || status == 304 || "HEAD".equals(exchange.getRequestMethod())
				|| body.length == 0;
		exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
		if (!noBody) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("usage: ReplacementServer <port>");
			System.exit(2);
		}
		ReplacementServer server = start(Integer.parseInt(args[0]));
		System.out.println("Replacement server on http://127.0.0.1:" + server.getPort() + REST_PATH);
		// the worker threads are daemons: keep the program alive until it is killed
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		try {
			Thread.currentThread().join();
		} catch (InterruptedException e) {
			server.stop();
		}
	}
}
