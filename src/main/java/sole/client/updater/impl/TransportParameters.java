package sole.client.updater.impl;

/**
 * Parametri per la creazione di un client HTTP. This library gives only the timeout; the proxy and
 * agent arguments are accepted as null, 0 or false and not used.
 */
public class TransportParameters {

	private final int timeoutMs;

	public TransportParameters(int timeoutMs, String proxyHost, int proxyPort, String proxyUsername, String proxyPassword,
			String proxyDomain, String proxyWorkstation, String userAgent, boolean useSystemProperties) {
		this.timeoutMs = timeoutMs;
	}

	public int getTimeoutMs() {
		return timeoutMs;
	}
}
