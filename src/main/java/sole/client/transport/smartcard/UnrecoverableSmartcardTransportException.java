/*
 * A pass-through transport exception for smartcard failures after which sendMessage stops using
 * the smartcard.
 */
package sole.client.transport.smartcard;

import sole.client.transport.TransportPassThroughException;

public final class UnrecoverableSmartcardTransportException extends TransportPassThroughException {
	
	private static final long serialVersionUID = 1L;

	public UnrecoverableSmartcardTransportException(final Throwable cause) {
		super(cause);
	}
}
