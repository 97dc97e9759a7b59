/*
 * SmartcardInitException subtype that, unlike its message-less siblings, always carries a message
 * and optionally a cause.
 */
package sole.client.transport.smartcard;

public final class ErroreSmartcardException extends SmartcardInitException {

	private static final long serialVersionUID = 1L;

	public ErroreSmartcardException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public ErroreSmartcardException(final String message) {
		super(message);
	}
}
