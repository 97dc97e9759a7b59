package sole.client.dao;

import java.util.List;

import sole.client.ClientMessage;

/**
 * Messages are keyed by a numeric id, and that id is also the paging key for loadUnsent.
 */
public interface MessageDAO {
	/**
	 * Sets the generated id on the message passed in.
	 */
	void insert(ClientMessage message);

	int count();

	/**
	 * identifica il messaggio dato il suo messageId
	 * 
	 * @param message_id
	 * @return il messaggio, null se non trovato
	 */
	ClientMessage load(long message_id);

	/**
	 * Removes the message with this id. An unknown id raises no error.
	 */
	void delete(long message_id);
	
	/**
	 * individua i messaggi non ancora inviato al POA
	 * @param maxResult massimo numero di messaggi da ottenere
	 * @param idGreaterThan restituisce i messaggi con id > di idGreaterThan
	 * @return massino [maxResult] messaggi ordinati
	 */
	List<ClientMessage> loadUnsent(int maxResult,long idGreaterThan);

	
	/**
	 * elimina la sequenza e la tabella degli archivi
	 */
	void cleanArchives();


	/**
	 * resetta la tabella degli archivi
	 */
	void resetArchives();


	/**
	 * inizializza DB
	 */
	void start();

	/**
	 * invocato all'arresto
	 */
	void stop(); 
	
	void updateSendDate(long message_id);
}
