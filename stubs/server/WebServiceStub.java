/*
 * Stand-in for the web service, which can't be had here: a small HTTPS server on localhost, JDK
 * classes only, that needs the client's certificate and answers each posted form with an HL7 v2 XML
 * acknowledgement. MSA.1 is AE when "message" is not well-formed XML, else AR when "service" is not
 * one of those given on the command line, else AA.
 *
 * Run from the project root: java stubs/server/WebServiceStub.java PORT SERVICE...
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class WebServiceStub {

	private static final char[] PASSWORD = "soletest".toCharArray();

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		List<String> services = Arrays.asList(args).subList(1, args.length);

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load("stubs/certs/server.p12"), PASSWORD);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(load("stubs/certs/server-truststore.p12"));
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters sslParameters = getSSLContext().getDefaultSSLParameters();
				sslParameters.setNeedClientAuth(true);
				params.setSSLParameters(sslParameters);
			}
		});
		server.createContext("/", exchange -> {
			String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			Charset charset = contentType.contains("charset=")
					? Charset.forName(contentType.substring(contentType.indexOf("charset=") + 8).trim())
					: StandardCharsets.ISO_8859_1;
			Map<String, String> form = new LinkedHashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), charset).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
				}
			}
			X509Certificate cert = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
			System.out.println("richiesta da " + cert.getSubjectX500Principal() + ": " + form);

			String ack = !wellFormed(form.get("message")) ? "AE" : services.contains(form.get("service")) ? "AA" : "AR";
			byte[] body = ("<ACK xmlns=\"urn:hl7-org:v2xml\"><MSA><MSA.1>" + ack + "</MSA.1></MSA></ACK>").getBytes(StandardCharsets.UTF_8);
			System.out.println("risposta MSA.1=" + ack);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("WebServiceStub su https://localhost:" + port + "/ servizi " + services);
	}

	private static KeyStore load(String file) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, PASSWORD);
		}
		return ks;
	}

	private static boolean wellFormed(String xml) {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			builder.parse(new InputSource(new StringReader(xml)));
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
