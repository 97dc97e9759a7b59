/*
 * Unchecked base for smartcard setup errors; its no-argument constructor lets the message-less
 * subclasses be created.
 */
package sole.client.transport.smartcard;

public class SmartcardInitException extends java.lang.RuntimeException {
	private final static long serialVersionUID = 1L;

	public SmartcardInitException() {
		super();
	}

	public SmartcardInitException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public SmartcardInitException(final String message) {
		super(message);
	}

	public SmartcardInitException(final Throwable cause) {
		super(cause);
	}
}
