/*
 * Unchecked base for errors that sendMessage rethrows to its caller instead of converting into an
 * error response; being abstract, only subclasses are thrown.
 */
package sole.client.transport;

public abstract class TransportPassThroughException extends java.lang.RuntimeException {

	private static final long serialVersionUID = 1L;

	public TransportPassThroughException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public TransportPassThroughException(final String message) {
		super(message);
	}

	public TransportPassThroughException(final Throwable cause) {
		super(cause);
	}

}
