package sole.client;

/**
 * Servizio di invio dei messaggi usato dal programma ospite.
 */
public interface ISendService {

	/**
	 * Invio del messaggio con inserimento nel buffer in caso di invio fallito o di rifiuto
	 */
	ISoleClientResponse sendMessageA(String servizio, String mittente, String buffer);

	/**
	 * Invocazione senza passare per l'inserimento nel buffer
	 */
	ISoleClientResponse sendMessageS(String servizio, String mittente, String buffer);
}
