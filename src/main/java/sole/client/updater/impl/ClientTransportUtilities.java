package sole.client.updater.impl;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Creazione dei client HTTP usati dai trasporti.
 */
public final class ClientTransportUtilities {

	private ClientTransportUtilities() {
	}

	/**
	 * The timeout (ms) applies to connecting, to reading and to waiting for a pooled connection, so
	 * a slow answer ends in a SocketTimeoutException.
	 */
	public static CloseableHttpClient createHttpClient(TransportParameters parameters, SSLConnectionSocketFactory sslSocketFactory) {
		final int timeoutMs = parameters.getTimeoutMs();
		final RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(timeoutMs).setSocketTimeout(timeoutMs)
				.setConnectionRequestTimeout(timeoutMs).build();
		return HttpClients.custom().setSSLSocketFactory(sslSocketFactory).setDefaultRequestConfig(requestConfig).build();
	}
}
