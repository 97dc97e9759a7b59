/*
 * Message-less SmartcardInitException subtype, identified only by its class.
 */
package sole.client.transport.smartcard;

public final class ErrorePinBloccatoException extends SmartcardInitException {

	private static final long serialVersionUID = 1L;

}
