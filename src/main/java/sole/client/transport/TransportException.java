/*
 * Checked exception for a failed send, tagged with the ResponseErrors category that sendMessage
 * turns into the caller's response through getResponseError.
 */
package sole.client.transport;

import sole.client.ResponseErrors;

public final class TransportException extends java.lang.Exception {

	private final static long serialVersionUID = 1L;
	/**
	 * Chosen where the exception is thrown and fixed for its lifetime.
	 */
	private final ResponseErrors responseError;

	public ResponseErrors getResponseError() {
		return responseError;
	}

	public TransportException(final String message, final ResponseErrors responseError) {
		super(message);
		this.responseError = responseError;
	}

	public TransportException(final String message, final Throwable cause, final ResponseErrors responseError) {
		super(message, cause);
		this.responseError = responseError;
	}

	public TransportException(final Throwable cause, final ResponseErrors responseError) {
		super(cause);
		this.responseError = responseError;
	}
}
