/*
 * Message-less SmartcardInitException subtype that callers tell apart by its class, not its text.
 */
package sole.client.transport.smartcard;

public final class AnnullaRichiestaSmartcardException extends SmartcardInitException {

	/**
	 * <code>serialVersionUID</code> field.
	 */
	private final static long serialVersionUID = 3154892190281852763L;

}
