// Replacement backend (stand-in) for the app's server: the listeners and the routes.
package backend;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The app's backend on this machine: 127.0.0.1 ports 80 and 8000 (HTTP) and 443 (TLS, key pair
 * from the keystore named by the system property {@code backend.keystore}, default
 * {@code target/stub-tls.jks}, password {@code changeit}). stubs/hosts points the app's host names
 * here. Every port serves every route, chosen by the end of the request path.
 */
public class BackendServer {

	public static final String KEYSTORE_PASSWORD = "changeit";

	private static final Map<String, HttpHandler> ROUTES = new LinkedHashMap<String, HttpHandler>();

	static {
		HttpHandler packets = ex -> reply(ex, 200, "application/octet-stream",
				PacketEndpoint.exchange(state(), ex.getRequestBody().readAllBytes()));
		ROUTES.put("cs.ashx", packets);
		ROUTES.put("cs.ashx/", packets);
		ROUTES.put("/SystemMessage.txt", WebHandlers::systemMessage);
		ROUTES.put(WebHandlers.SERVICE_MESSAGE, WebHandlers::serviceMessage);
		ROUTES.put("/get", WebHandlers::cellId);
		ROUTES.put("/put", WebHandlers::cellId);
		ROUTES.put("map.ashx", WebHandlers::mapImage);
		ROUTES.put("/picture", WebHandlers::picture);
		ROUTES.put(SettingHandlers.TWITTER_AUTHORIZE, SettingHandlers::twitterAuthorize);
		ROUTES.put(SettingHandlers.TWITTER_CALLBACK, SettingHandlers::twitterCallback);
	}

	private static volatile State state = new State();
	private static List<HttpServer> servers;
	private static ExecutorService executor;

	/** Starts the listeners on ports 80, 443 and 8000; does nothing when they already run. */
	public static synchronized void start() throws IOException {
		if (servers != null) {
			return;
		}
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		});
		List<HttpServer> started = new ArrayList<HttpServer>();
		try {
			started.add(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
			started.add(HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0));
			HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
			started.add(tls);
		} catch (IOException e) {
			for (HttpServer s : started) {
				s.stop(0);
			}
			executor.shutdownNow();
			throw e;
		}
		for (HttpServer s : started) {
			s.createContext("/", BackendServer::dispatch);
			s.setExecutor(executor);
			s.start();
		}
		servers = started;
	}

	/** Stops the listeners; the state stays. */
	public static synchronized void stop() {
		if (servers != null) {
			for (HttpServer s : servers) {
				s.stop(0);
			}
			executor.shutdownNow();
			servers = null;
		}
	}

	/** The current state; lock it while changing it from a test. */
	public static State state() {
		return state;
	}

	/** Replaces the state by a fresh one (default texts, no users) and returns it. */
	public static State reset() {
		state = new State();
		return state;
	}

	/** Adds (or replaces) the HTTP handler of the paths that end with {@code pathEnd}. */
	public static synchronized void route(String pathEnd, HttpHandler handler) {
		ROUTES.put(pathEnd, handler);
	}

	private static void dispatch(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			HttpHandler handler = null;
			synchronized (BackendServer.class) {
				for (Map.Entry<String, HttpHandler> route : ROUTES.entrySet()) {
					if (path.endsWith(route.getKey())) {
						handler = route.getValue();
					}
				}
			}
			if (handler == null) {
				reply(ex, 404, "text/plain", new byte[0]);
			} else {
				handler.handle(ex);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", new byte[0]);
		} finally {
			ex.close();
		}
	}

	static void reply(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private static SSLContext tlsContext() throws IOException {
		String path = System.getProperty("backend.keystore", "target/stub-tls.jks");
		try {
			KeyStore keys = KeyStore.getInstance(new File(path), KEYSTORE_PASSWORD.toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, KEYSTORE_PASSWORD.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("TLS key store " + path + ": " + e, e);
		}
	}
}
