/*
 * Builds a TLS socket factory from a PKCS12 key store and a JKS trust store whose file paths and
 * passwords come from ClientConfig. The constructor then passes it to initHttpClientMap, which
 * makes the inherited sendMessage usable.
 */
package sole.client.transport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.log4j.Logger;

import sole.client.ClientConfig;

public class HttpTransport extends AbstractHttpTransport {
	private static final Logger logger = Logger.getLogger(HttpTransport.class);

	public enum CertificateFormat {
		JKS, PKCS12;
	}

	/**
	 * Any failure loading either store or building the context is rethrown as a RuntimeException
	 * with the same message, so the constructor fails unchecked; host names are checked by the
	 * library's default verifier.
	 */
	public static SSLConnectionSocketFactory build(final String ks, final char[] ksPw, final String ts, final char[] tsPw) {
		try {
			return new SSLConnectionSocketFactory(new SSLContextBuilder().loadKeyMaterial(createKeyStore(ks, ksPw, CertificateFormat.PKCS12), ksPw)
					.loadTrustMaterial(createKeyStore(ts, tsPw, CertificateFormat.JKS), null).build(), SSLConnectionSocketFactory.getDefaultHostnameVerifier());

		} catch (final Exception e) {
			throw new RuntimeException(
					e.getMessage(),
					e);
		}
	}

	private static KeyStore createKeyStore(final String file, final char[] password, CertificateFormat keyStoreType) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		// The enum constant's name is used directly as the KeyStore type.
		final KeyStore keystore = KeyStore.getInstance(keyStoreType.name());
		// The path goes through a file URL; the stream is closed in finally even when load fails.
		final InputStream is = new File(file).toURI().toURL().openStream();
		try {
			keystore.load(is, password);
		} finally {
			is.close();
		}
		return keystore;
	}

	public HttpTransport() {
		logger.debug("initHttpClientMap....");
		final ClientConfig cfg = ClientConfig.getInstance();
		logger.debug("getKeyStore=" + cfg.getKeyStore());
		logger.debug("getKeyStorePassword=*****");
		logger.debug("getTrustStore=" + cfg.getTrustStore());
		logger.debug("getTrustStorePassword=*****");
		// The configured password strings are converted to char arrays, as the KeyStore and
		// SSLContextBuilder calls require.
		initHttpClientMap(build(cfg.getKeyStore(), cfg.getKeyStorePassword().toCharArray(), cfg.getTrustStore(), cfg.getTrustStorePassword().toCharArray()));
	}
}
