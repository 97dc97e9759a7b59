/*
 * Predefined SOLE response errors. Each pairs a numeric code and message with a status flag and is
 * turned into a SoleClientResponse for callers. Only ERROR_RETURN sets the flag to true.
 */
package sole.client;

import it.cup2000.Utilities;

/**
 * Enum degli errori di risposta predefiniti per il SOLE
 * 
 */
public enum ResponseErrors {

	NO_LINE(500, false, "Assenza di linea"), SENDING_ERROR(501, false,
			"Errore durante la spedizione"), TIMEOUT(503, false, "Timeout"), NO_BUFFERED(
			402, false, "Record non inserito nel Buffer"), NO_PARAM(300, false,
			"Parametri di spedizione mancanti"), ERROR_RETURN(507, true,
			"Risposta della PA errata");

	// fields
	private final int errorNumber;
	private final boolean statusOk;
	private final String errorMessage;

	// costruttore

	private ResponseErrors(int errorNumber, boolean statusOk, String message) {
		this.errorNumber = errorNumber;
		this.statusOk = statusOk;
		this.errorMessage = message;
	}

	// public methods

	public SoleClientResponse asSoleClientResponse(Throwable t) {
		// A throwable is sent as its stack-trace text; null gives a null detail.
		return asSoleClientResponse(t == null ? null : Utilities.getStackTrace(t));
	}

	/**
	 * Every response built from a constant carries its code, message and flag; only the detail
	 * text varies.
	 */
	public SoleClientResponse asSoleClientResponse(String m) {
		return new SoleClientResponse(statusOk, false, null, errorNumber,
				errorMessage, null, m);
	}

	public int getErrorNumber() {
		return errorNumber;
	}

}
