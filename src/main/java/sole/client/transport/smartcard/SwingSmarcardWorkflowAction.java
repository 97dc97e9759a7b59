/*
 * Implements the smartcard prompts with Swing dialogs built by JDialogFactory. PIN entry repeats
 * until StringUtils.hasText accepts the input or the user cancels. Each other method shows an
 * error message, or an OK/Cancel prompt whose Cancel throws.
 */
package sole.client.transport.smartcard;

import it.cup2000.utils.StringUtils;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class SwingSmarcardWorkflowAction implements SmartcardWorkflowAction {

	/**
	 * A JPasswordField is placed in the message array and read back after the dialog closes. Only
	 * CANCEL_OPTION throws, so any other return value returns the field's contents.
	 */
	private static String richiediInserimentoPIN() throws AnnullaRichiestaPinException {
		
		Object[] message=new Object[]{"Inserire il PIN:",new JPasswordField()};
		
		int ret=JDialogFactory.build_OK_CANCEL(message, "PIN Smartcard", JOptionPane.PLAIN_MESSAGE);
		if(ret==JOptionPane.CANCEL_OPTION) throw new AnnullaRichiestaPinException();
		
		// The PIN is trimmed, so " 1234 " becomes "1234" and input of only spaces becomes an empty
		// string.
		return new String(((JPasswordField)message[1]).getPassword()).trim();
	}
	
	@Override
	public String getPin() throws AnnullaRichiestaPinException {
        String userPIN=richiediInserimentoPIN();
        
        // PIN vuoto: lo richiedo di nuovo
        while(!StringUtils.hasText(userPIN)) {
        	JDialogFactory.build_ERROR_MESSAGE("Attenzione, digitare il PIN!", "Error Message");
        	userPIN=richiediInserimentoPIN();
        }
        
        return userPIN;
	}
	
	@Override
    public void notificaPinBloccato() {
    	JDialogFactory.build_ERROR_MESSAGE("Attenzione, PIN Bloccato!", "Messaggio di errore");
	}
	
	@Override
    public void notificaPinErrato() {
    	JDialogFactory.build_ERROR_MESSAGE("Attenzione, PIN errato!", "Messaggio di errore");
	}
	
	@Override
    public void richiediInserimentoSmarcard() throws AnnullaRichiestaSmartcardException {
    	int ret = JDialogFactory.build_OK_CANCEL("Verificare il collegamento del lettore \n o inserire Smartcard e premere OK", "Smartcard non presente", JOptionPane.ERROR_MESSAGE);
    	// Cancel throws AnnullaRichiestaSmartcardException, which ends the terminal scan in
    	// SmartcardTransport.
    	if(ret==JOptionPane.CANCEL_OPTION) throw new AnnullaRichiestaSmartcardException();
	}
	
	@Override
    public void notificaFileMancante() {
        JDialogFactory.build_ERROR_MESSAGE("Attenzione, DLL smartcard non trovato.", "Messaggio di errore");
	}
}
