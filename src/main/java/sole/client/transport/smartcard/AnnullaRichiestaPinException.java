/*
 * SmartcardInitException subtype with only the implicit no-argument constructor, so callers tell
 * it apart by class alone.
 */
package sole.client.transport.smartcard;

public final class AnnullaRichiestaPinException extends SmartcardInitException {
	/**
	 * <code>serialVersionUID</code> field.
	 */
	private final static long serialVersionUID = 229688915818886995L;
}
