/*
 * Builds, once, the shared client components: an HL7 ack-code extractor, the message DAO, and the
 * main and test transports. The constructor first obtains ClientConfig, so the configuration is
 * loaded before the factory. It then creates the DAO and both transports by reflection from the
 * class names the configuration supplies, each through a public no-argument constructor. Any
 * failure is wrapped in a RuntimeException, so no partially built factory is ever returned.
 */
package sole.client;

import java.io.StringReader;
import java.util.List;

import javax.xml.xpath.XPathException;

import jlibs.xml.DefaultNamespaceContext;
import jlibs.xml.sax.dog.NodeItem;
import jlibs.xml.sax.dog.XMLDog;
import jlibs.xml.sax.dog.expr.Expression;

import org.apache.log4j.Logger;
import org.jaxen.saxpath.SAXPathException;
import org.xml.sax.InputSource;

import sole.client.dao.MessageDAO;

/**
 * Factory statica dei componenti di Sole.
 * 
 */
public class ClientFactory {

	// logger
	private static final Logger logger = Logger.getLogger(ClientFactory.class
			.getName());

	/**
	 * Interfaccia per l'estrazione del codice di ack dai messaggi.
	 */
	public interface AckExtractor {
		/**
		 * recupera il codice di ack dal messaggio
		 * 
		 * @param message
		 *            messaggio da analizzare
		 * @return codice di ack presente nel messaggio se presente,
		 *         altrimenti null
		 */
		String getAck(String message);
	}

	/**
	 * Instance Holder per renderle thread-safe
	 */
	private static final class InstanceHolder {
		/**
		 * Same lazy holder pattern as ClientConfig: the constructor runs only on the first
		 * getInstance call.
		 */
		private static final ClientFactory INSTANCE = new ClientFactory();
	}

	// fields
	private final MessageDAO messageDAO;

	private final Transport transport;

	private final Transport testTransport;

	private final AckExtractor ackExtractor;

	// accessor

	public static ClientFactory getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Implementazione di AckExtractor basata su XPath
	 */
	public final static class XMLDogAckExtractor implements AckExtractor {

		private final XMLDog xmldog;
		private final Expression expr;

		/**
		 * The hl7 prefix is bound to the namespace used in ACK_CODE, and the expression is
		 * compiled once here and reused by every getAck call. ACK_CODE is a compile-time constant,
		 * so declaring it after this class is fine.
		 */
		public XMLDogAckExtractor() throws SAXPathException {
			DefaultNamespaceContext nsContext = new DefaultNamespaceContext();
			nsContext.declarePrefix("hl7", "urn:hl7-org:v2xml");
			xmldog = new XMLDog(nsContext);
			expr = xmldog.addXPath(ACK_CODE);
		}

		@Override
		public String getAck(String message) {
			// Each call parses the whole message string and reads the text of the first MSA.1
			// element in that namespace; for example, the text " AA " yields "AA". No match
			// returns null, and a parse failure is rethrown unchecked.
			try {
				@SuppressWarnings("unchecked")
				List<NodeItem> list = (List<NodeItem>) xmldog.sniff(
						new InputSource(new StringReader(message)))
						.getResult(expr);
				if (list.isEmpty()) {
					return null;
				}
				String ret = list.get(0).value;
				if (ret != null) {
					ret = ret.trim();
				}
				return ret;
			} catch (XPathException e) {
				throw new RuntimeException("Errore durante getAck", e);
			}
		}
	}

	// costanti
	private static final String ACK_CODE = "//hl7:MSA.1/text()";

	// costruttore

	/**
	 * Costruisce un nuovo ClientFactory.
	 */
	private ClientFactory() {
		long start = System.currentTimeMillis();
		logger.warn("ClientFactory: inizio costruzione");
		try {
			ClientConfig clientConfig = ClientConfig.getInstance();
			long startAE = System.currentTimeMillis();
			try {
				// Built before the reflective steps, so if it fails nothing else is created.
				ackExtractor = new XMLDogAckExtractor();
			} catch (Exception e) {
				throw new RuntimeException(
						"Impossibile istanziare la AckExtractor", e);
			} finally {
				// Each step logs its elapsed time in a finally block, so the timing appears even
				// when the step throws.
				logger.warn("AckExtractor: costruzione ela="
						+ (System.currentTimeMillis() - startAE));

			}
			long startDAO = System.currentTimeMillis();
			String daoClassName = clientConfig.getDaoClass();
			try {
				// If the configured class does not implement MessageDAO, the cast throws
				// ClassCastException, which is also wrapped below.
				messageDAO = (MessageDAO) Class.forName(daoClassName)
						.newInstance();
			} catch (Exception e) {
				throw new RuntimeException(
						"Errore durante il recupero dell'istanza del DAO: "
								+ daoClassName, e);
			} finally {
				logger.warn("MessageDAO: costruzione ela="
						+ (System.currentTimeMillis() - startDAO));
			}
			long startTC = System.currentTimeMillis();
			String transportClassName = clientConfig.getTransportClass();
			try {
				transport = (Transport) Class.forName(transportClassName)
						.newInstance();
			} catch (Exception e) {
				throw new RuntimeException(
						"Errore durante il recupero dell'istanza del Transport: "
								+ transportClassName, e);
			} finally {
				logger.warn("TransportClass: costruzione ela="
						+ (System.currentTimeMillis() - startTC));
			}
			long startTTC = System.currentTimeMillis();
			String testTransportClassName = clientConfig.getTestTransportClass();
			try {
				testTransport = (Transport) Class.forName(
						testTransportClassName).newInstance();
			} catch (Exception e) {
				throw new RuntimeException(
						"Errore durante il recupero dell'istanza del Test Transport: "
								+ testTransportClassName, e);
			} finally {
				logger.warn("TestTransportClass: costruzione ela="
						+ (System.currentTimeMillis() - startTTC));
			}
		} finally {
			long end = System.currentTimeMillis();
			logger.warn("ClientFactory: fine costruzione, ela=" + (end - start));
		}
	}

	// public methods

	public Transport getTransport() {
		return transport;
	}

	public Transport getTestTransport() {
		return testTransport;
	}

	public AckExtractor getAckExtractor() {
		return ackExtractor;
	}

	public MessageDAO getMessageDao() {
		return messageDAO;
	}

}
