/*
 * Part of the stand-in for the access-control server's web service, used by the tests and the
 * start command; it is not a rebuild of the real server.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The stand-in for the access-control server's web service. It listens on 127.0.0.1 and answers
 * the requests the app sends under /smartservice/ (the prefix in any case) from a State. Each
 * area of the protocol is one class; the first area that knows a path answers it, and a path
 * that none knows gets 404. Requests are served one at a time with the State locked.
 */
public class StandInServer {

	/** One part of the protocol; null means the path is not its own. */
	interface Area {
		Reply handle(Request r) throws Reply.Fail;
	}

	private static final String PREFIX = "/smartservice/";

	private final State state;
	private final List<Area> areas;
	private final List<String> log = new ArrayList<String>();
	private final SSLContext ssl;
	private HttpServer server;
	private ExecutorService pool;
	private int port;

	private StandInServer(State state, SSLContext ssl) {
		this.state = state;
		this.ssl = ssl;
		areas = Arrays.asList(new LoginArea(state), new OperationsArea(state), new CardsArea(state), new AccessArea(state),
				new EventsReportsArea(state));
	}

	/** An http server with the seeded state; port 0 takes any free port. */
	public static StandInServer start(int port) throws IOException {
		return start(port, new State());
	}

	public static StandInServer start(int port, State state) throws IOException {
		StandInServer s = new StandInServer(state, null);
		s.open(port);
		return s;
	}

	/** An https server with the key in a JKS or PKCS12 keystore whose store and key share the password. */
	public static StandInServer startHttps(int port, String keystorePath, char[] password) throws IOException,
			GeneralSecurityException {
		return startHttps(port, keystorePath, password, new State());
	}

	public static StandInServer startHttps(int port, String keystorePath, char[] password, State state) throws IOException,
			GeneralSecurityException {
		KeyStore keys = KeyStore.getInstance(new File(keystorePath), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		StandInServer s = new StandInServer(state, context);
		s.open(port);
		return s;
	}

	private void open(int wanted) throws IOException {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), wanted);
		if (ssl != null) {
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = https;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/", this::serve);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.start();
		port = server.getAddress().getPort();
	}

	public int getPort() {
		return port;
	}

	/** e.g. "http://127.0.0.1:8123", without the /smartservice/ part. */
	public String baseUrl() {
		return (ssl != null ? "https" : "http") + "://127.0.0.1:" + port;
	}

	/** The base the app builds its requests on: baseUrl() + "/smartservice/". */
	public String serviceUrl() {
		return baseUrl() + PREFIX;
	}

	public State state() {
		return state;
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			pool.shutdownNow();
			server = null;
		}
	}

	/** Stops and starts again on the same port with the same state; every session ends. */
	public StandInServer restart() throws IOException {
		stop();
		state.endAllSessions();
		open(port);
		return this;
	}

	/** The requests received so far, oldest first, as "METHOD /path?query" with the query as sent. */
	public List<String> requests() {
		synchronized (log) {
			return new ArrayList<String>(log);
		}
	}

	public void clearRequests() {
		synchronized (log) {
			log.clear();
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			URI uri = ex.getRequestURI();
			String path = uri.getRawPath();
			String query = uri.getRawQuery();
			synchronized (log) {
				log.add(ex.getRequestMethod() + " " + path + (query != null ? "?" + query : ""));
			}
			if (path.length() < PREFIX.length() || !path.substring(0, PREFIX.length()).equalsIgnoreCase(PREFIX)) {
				reply = Reply.notFound();
			} else {
				reply = dispatch(new Request(state, ex.getRequestMethod(), path.substring(PREFIX.length()), query, body));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = Reply.status(500);
		}
		ex.getResponseHeaders().set("Content-Type", reply.contentType);
		if (reply.body.length == 0) {
			ex.sendResponseHeaders(reply.status, -1);
		} else {
			ex.sendResponseHeaders(reply.status, reply.body.length);
			OutputStream out = ex.getResponseBody();
			out.write(reply.body);
			out.close();
		}
		ex.close();
	}

	private Reply dispatch(Request r) {
		synchronized (state) {
			try {
				for (Area a : areas) {
					Reply reply = a.handle(r);
					if (reply != null) {
						return reply;
					}
				}
				return Reply.notFound();
			} catch (Reply.Fail f) {
				return Reply.error(f.code);
			}
		}
	}

	/** Runs the server until the process ends: java standin.StandInServer [port]. */
	public static void main(String[] args) throws Exception {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Stand-in server at " + s.serviceUrl());
		Thread.currentThread().join();
	}
}
