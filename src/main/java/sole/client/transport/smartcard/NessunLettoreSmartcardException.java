/*
 * Message-less SmartcardInitException subtype, told apart by its class alone.
 */
package sole.client.transport.smartcard;

public final class NessunLettoreSmartcardException extends SmartcardInitException {
	/**
	 * <code>serialVersionUID</code> field.
	 */
	private final static long serialVersionUID = 1L;

}
