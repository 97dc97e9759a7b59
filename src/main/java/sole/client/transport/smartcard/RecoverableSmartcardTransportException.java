/*
 * As a pass-through exception, sendMessage rethrows it to the caller rather than folding it into
 * an error response; it carries either a message or a cause.
 */
package sole.client.transport.smartcard;

import sole.client.transport.TransportPassThroughException;

public final class RecoverableSmartcardTransportException extends TransportPassThroughException {
	/**
	 * <code>serialVersionUID</code> field.
	 */
	private final static long serialVersionUID = 1L;

	public RecoverableSmartcardTransportException(final String message) {
		super(message);
	}

	public RecoverableSmartcardTransportException(final Throwable cause) {
		super(cause);
	}
}
