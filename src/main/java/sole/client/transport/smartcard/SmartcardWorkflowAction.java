/*
 * Callbacks the smartcard transport uses to get the PIN, ask for card insertion and report PIN or
 * library problems.
 */
package sole.client.transport.smartcard;

public interface SmartcardWorkflowAction {
	public String getPin() throws AnnullaRichiestaPinException;

    public void notificaPinErrato();

    public void notificaPinBloccato();

    public void richiediInserimentoSmarcard() throws AnnullaRichiestaSmartcardException;

    public void notificaFileMancante();
}
