/*
 * Sends a client message to the configured web service as a form-encoded HTTP POST and turns the
 * outcome into a SoleClientResponse. A subclass must call initHttpClientMap first: it builds one
 * HTTP client per service from the configured per-service timeouts, plus a default one.
 * sendMessage times rawSendServiceRequest, rejects an answer without text and optionally extracts
 * an ack code. It maps every failure to a ResponseErrors category, except pass-through exceptions,
 * which it rethrows. rawSendServiceRequest builds the form, picks the client by service name and
 * turns non-200 statuses and I/O errors into TransportException.
 */
package sole.client.transport;

import it.cup2000.utils.StringUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

import sole.client.ClientConfig;
import sole.client.ClientFactory;
import sole.client.ClientMessage;
import sole.client.HashMapWithDefault;
import sole.client.ResponseErrors;
import sole.client.SoleClientResponse;
import sole.client.Transport;
import sole.client.updater.impl.ClientTransportUtilities;
import sole.client.updater.impl.TransportParameters;

public abstract class AbstractHttpTransport implements Transport {

	/**
	 * Keeps each client together with the timeout it was built from, so sendMessage can log the
	 * configured timeout next to the elapsed time.
	 */
	private static final class HttpClientWithTimeout {
		private final CloseableHttpClient httpClient;
		private final long timeout;

		public HttpClientWithTimeout(final CloseableHttpClient httpClient, final long timeout) {
			this.httpClient = httpClient;
			this.timeout = timeout;
		}

		public CloseableHttpClient getHttpClient() {
			return httpClient;
		}

		public long getTimeout() {
			return timeout;
		}

	}

	private final Logger logger = Logger.getLogger(getClass());


	/**
	 * Null until initHttpClientMap runs; both send methods call get(service) on it, so they depend
	 * on that call having happened.
	 */
	protected HashMapWithDefault<String, HttpClientWithTimeout> httpClientForServicesMap;

	protected void initHttpClientMap(final SSLConnectionSocketFactory protocol) {
		logger.debug("initHttpClientMap...");
		final ClientConfig cfg = ClientConfig.getInstance();
		// Filled in a local variable and assigned to the field only at the end, so the field never
		// holds a half-built map.
		HashMapWithDefault<String, HttpClientWithTimeout> httpClientForServicesLocal = new HashMapWithDefault<String, HttpClientWithTimeout>();
		HashMapWithDefault<String, Integer> tmap = cfg.getTimeoutMsForServices();
		for (Map.Entry<String, Integer> serviceTimeout : tmap.entrySet()) {
			// The same configured value builds the client's TransportParameters and is stored as
			// its logged timeout.
			httpClientForServicesLocal.put(serviceTimeout.getKey(),
					new HttpClientWithTimeout(ClientTransportUtilities.createHttpClient(new TransportParameters(
							serviceTimeout.getValue().intValue(), null, 0, null, null, null, null, null, false), protocol), serviceTimeout.getValue().intValue()));
			// Integer division logs whole seconds, e.g. 2500 ms logs as 2.
			logger.debug("Configurazione HTTPCLIENT: servizio '" + serviceTimeout.getKey() + "', url='"
					+ cfg.getWebserviceurl() + "', timeout=" + serviceTimeout.getValue().intValue() / 1000);
		}

		// A client built from the timeout map's own default value becomes the default value of the
		// client map.
		httpClientForServicesLocal.setDefaultValue(new HttpClientWithTimeout(ClientTransportUtilities.createHttpClient(new TransportParameters(tmap.getDefaultValue()
				.intValue(), null, 0, null, null, null, null, null, false), protocol), tmap.getDefaultValue().intValue()));
		logger.debug("Configurazione HTTPCLIENT default: " + tmap.getDefaultValue().intValue() / 1000);
		httpClientForServicesMap = httpClientForServicesLocal;

	}

	@Override
	public final SoleClientResponse sendMessage(final ClientMessage message, final String clientId, final String version, boolean extractACK)
			throws TransportPassThroughException {
		// Besides pass-through exceptions, every failure below becomes a returned error response
		// rather than a thrown exception.
		try {

			long start = System.currentTimeMillis();
			String bodyResponse;
			try {
				bodyResponse = rawSendServiceRequest(message, clientId, version);
			} finally {
				long end = System.currentTimeMillis();
				logger.debug("Tempo impiegato in rawSendServiceRequest (ms): " + (end - start) + ". Timeout config a "
						+ httpClientForServicesMap.get(message.getService()).getTimeout() + "ms. Url: " + ClientConfig.getInstance().getWebserviceurl());
			}
			// An HTTP 200 without body text is reported as ERROR_RETURN, not as success.
			if (!StringUtils.hasText(bodyResponse)) {
				logger.error("SOLE ha risposto senza body");
				return ResponseErrors.ERROR_RETURN.asSoleClientResponse("SOLE ha risposto senza body");
			}

			logger.debug("Dimensione del body di risposta: " + bodyResponse.length());

			String ackCode = null;
			// A failure while extracting the ack becomes an ERROR_RETURN response, not NO_LINE.
			try {
				if (extractACK)
					ackCode = extractAck(bodyResponse);
			} catch (Throwable t) {
				return ResponseErrors.ERROR_RETURN.asSoleClientResponse(t);
			}
			return new SoleClientResponse(true, true, bodyResponse, 0, "OK", ackCode, null);
		} catch (TransportPassThroughException transportPassThroughException) {
			throw transportPassThroughException;
		} catch (TransportException t) {
			logger.error("Errore nell'invio del messaggio", t);
			return t.getResponseError().asSoleClientResponse(t);
		} catch (Throwable t) {
			logger.error("Errore nell'invio del messaggio", t);
			return ResponseErrors.NO_LINE.asSoleClientResponse(t);
		}
	}

	/**
	 * Overridable hook; the default delegates to the extractor held by ClientFactory.
	 */
	protected String extractAck(String bodyResponse) {
		return ClientFactory.getInstance().getAckExtractor().getAck(bodyResponse);
	}

	protected String rawSendServiceRequest(final ClientMessage message, final String clientId, final String version) throws TransportPassThroughException,
			TransportException {
		ClientConfig config = ClientConfig.getInstance();
		logger.debug("build HTTP POST per url '" + config.getWebserviceurl() + "'");
		HttpPost httpPost = null;
		try {
			httpPost = new HttpPost(config.getWebserviceurl());
			final int numberOfParameters = 6;
			List<NameValuePair> httpParameters = new ArrayList<NameValuePair>(numberOfParameters);
			httpParameters.add(new BasicNameValuePair("service", message.getService()));
			httpParameters.add(new BasicNameValuePair("sender", message.getSender()));
			httpParameters.add(new BasicNameValuePair("role", config.getWsRole()));
			httpParameters.add(new BasicNameValuePair("invoker", config.getWsInvoker()));
			httpParameters.add(new BasicNameValuePair("message", message.getContent()));
			// For clientId "A1" and version "2.0" this sends "[clientId=A1;clientVer=2.0]".
			httpParameters.add(new BasicNameValuePair("clientInfo", "[clientId=" + clientId + ";clientVer=" + version + "]"));
			httpPost.setEntity(new UrlEncodedFormEntity(httpParameters));

			// The client is chosen by service name; try-with-resources closes the response on
			// every path.
			try (CloseableHttpResponse response = httpClientForServicesMap.get(message.getService()).getHttpClient().execute(httpPost)) {
				StatusLine status = response.getStatusLine();
				final int statusCode = status.getStatusCode();
				final String reasonPhrase = status.getReasonPhrase();
				/* Response body */
				HttpEntity entity = response.getEntity();
				// The body is read before the status check so that it can be put into the error
				// message.
				String responseString = EntityUtils.toString(entity);
				EntityUtils.consumeQuietly(entity);
				if (statusCode != org.apache.http.HttpStatus.SC_OK) {
					// 503 maps to TIMEOUT; any other non-200 status, e.g. 404 or 500, maps to
					// NO_LINE.
					ResponseErrors responseError = statusCode == org.apache.http.HttpStatus.SC_SERVICE_UNAVAILABLE ? ResponseErrors.TIMEOUT : ResponseErrors.NO_LINE;
					throw new TransportException("Il server '" + config.getWebserviceurl() + "' per service " + message.getService() + " e sender "
							+ message.getSender() + " ha risposto status code : " + statusCode + " - " + reasonPhrase + " - body:\n" + responseString,
							responseError);
				} else {
					return responseString;
				}
			}
		} catch (MalformedURLException malformedURLException) {
			logger.error("Errore su url " + config.getWebserviceurl());
			throw new TransportException("URL malformata", malformedURLException, ResponseErrors.NO_LINE);
		} catch (SocketTimeoutException e) {
			logger.error("Errore su url " + config.getWebserviceurl());
			throw new TransportException(e, ResponseErrors.TIMEOUT);
		} catch (IOException e) {
			logger.error("Errore su url " + config.getWebserviceurl());
			// una ConnectException con "timeout" nel messaggio viene trattata come timeout
			if (e instanceof ConnectException && e.getMessage().toUpperCase().contains("TIMEOUT"))
				throw new TransportException(e, ResponseErrors.TIMEOUT);
			else
				throw new TransportException(e, ResponseErrors.NO_LINE);
		} finally {
			// httpPost stays null only if its constructor failed; otherwise the connection is
			// released even after an error.
			if (httpPost != null)
				httpPost.releaseConnection();
		}
	}
}
