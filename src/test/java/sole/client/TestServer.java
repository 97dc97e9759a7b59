/*
 * Gives SendServiceTest one HTTPS server for the whole JVM, started by the first call to url on a
 * free port. reset restores status 200, an AA acknowledgement and no delay, and clears the
 * recorded requests. The test thread writes status, body and delay while the server's pool threads
 * read them, hence the volatile fields and the copy-on-write list.
 */
package sole.client;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.apache.http.ssl.SSLContextBuilder;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

/**
 * HTTPS server on localhost with the stand-in certificates and need client auth. It records each
 * request's form fields and the client certificate's subject, and answers with the status, body
 * and delay that the test sets.
 */
final class TestServer {

	static final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
	static volatile int status;
	static volatile String body;
	static volatile long delayMs;

	private static HttpsServer server;

	private TestServer() {
	}

	static String ack(String code) {
		return "<ACK xmlns=\"urn:hl7-org:v2xml\"><MSA><MSA.1>" + code + "</MSA.1></MSA></ACK>";
	}

	static void reset() {
		requests.clear();
		status = 200;
		body = ack("AA");
		delayMs = 0;
	}

	/**
	 * Synchronized so that concurrent first callers create only one server; later calls reuse it.
	 */
	static synchronized String url() throws Exception {
		if (server == null) {
			char[] password = "soletest".toCharArray();
			SSLContext ssl = new SSLContextBuilder().loadKeyMaterial(new File("stubs/certs/server.p12"), password, password)
					.loadTrustMaterial(new File("stubs/certs/server-truststore.p12"), password).build();
			// Port 0 lets the system pick a free port, which is read back from getAddress to build
			// the URL.
			server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
				@Override
				public void configure(HttpsParameters params) {
					SSLParameters sslParameters = getSSLContext().getDefaultSSLParameters();
					sslParameters.setNeedClientAuth(true);
					params.setSSLParameters(sslParameters);
				}
			});
			server.setExecutor(Executors.newCachedThreadPool());
			server.createContext("/", exchange -> {
				Map<String, String> form = new LinkedHashMap<>();
				// Each &-separated pair must contain "=", and values are decoded as ISO-8859-1.
				for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
					String[] kv = pair.split("=", 2);
					form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.ISO_8859_1));
				}
				// The peer principal's name is the client certificate's subject, compared in
				// SendServiceTest with CN=sole-client-test.
				form.put("subject", ((HttpsExchange) exchange).getSSLSession().getPeerPrincipal().getName());
				requests.add(form);
				try {
					// The request is recorded before the delay, so a client that times out still
					// appears in requests.
					Thread.sleep(delayMs);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				// For HttpServer, a length of -1 means no response body, which is needed when body
				// is empty; otherwise the exact length is sent.
				exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			});
			server.start();
		}
		return "https://localhost:" + server.getAddress().getPort() + "/sole";
	}

	/**
	 * A URL on a port where nothing listens: a send there has no line.
	 */
	static String closedUrl() throws Exception {
		// The socket is closed on return, so nothing listens on that port afterwards.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "https://localhost:" + socket.getLocalPort() + "/sole";
		}
	}
}
