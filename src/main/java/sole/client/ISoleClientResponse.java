package sole.client;

/**
 * Risposta del Client come la legge il chiamante di ISendService.
 */
public interface ISoleClientResponse {

	String getAckCode();

	boolean isStatusOk();

	boolean isSendOk();

	int getErrorNumber();

	String getXMLMessage();

	String getErrorMessage();
}
