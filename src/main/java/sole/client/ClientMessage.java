package sole.client;

import java.util.Date;

/**
 * Bean che rappresenta un record della banca dati.
 * 
 */
public final class ClientMessage {

	// fields
	/**
	 * id is the only mutable field. New messages carry -1 until setId.
	 */
	private long id;
	private final String service;
	private final String sender;
	private final String content;
	private final String digest;
	private final Date sendDate;
	private final Date insertDate;

	/**
	 * Crea un nuovo ClientMessage
	 * 
	 * @param service
	 *            nome del servizio
	 * @param sender
	 *            mittente
	 * @param content
	 *            contenuto
	 * @param digest
	 *            digest del messaggio
	 */
	public ClientMessage(String service, String sender, String content, String digest) {
		// sendDate and insertDate get the same Date instance, so changing one through its getter
		// changes the other.
		this(-1, service, sender, content, digest, new Date());
	}

	private ClientMessage(long id, String service, String sender,
			String content, String digest, Date commonDate) {
		this(id, service, sender, content, digest, commonDate, commonDate);
	}

	/**
	 * The Date arguments are stored as given, not copied.
	 */
	public ClientMessage(long id, String service, String sender,
			String content, String digest, Date sendDate, Date insertDate) {
		this.id = id;
		this.service = service;
		this.sender = sender;
		this.content = content;
		this.digest = digest;
		this.sendDate = sendDate;
		this.insertDate = insertDate;
	}

	// accessors

	public long getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public String getSender() {
		return sender;
	}

	public String getService() {
		return service;
	}

	public String getDigest() {
		return digest;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Date getInsertDate() {
		return insertDate;
	}

	public Date getSendDate() {
		return sendDate;
	}

}
