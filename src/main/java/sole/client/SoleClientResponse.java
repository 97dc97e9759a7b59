/*
 * Value object that a Transport returns for one send. It carries two outcome flags, an error
 * number and message, the server's XML reply, its ack code and an internal message. Only the two
 * flags can change after construction, through setStatusAndSend, which SendService uses to mark a
 * message as stored for later resend; toString prints every field for logs.
 */
package sole.client;

/**
 * Risposta del Client. Il codice di ack del server (AA, AE, AR) è da valutare soltanto se il send ha avuto esito
 * positivo.
 */
public class SoleClientResponse implements ISoleClientResponse {

  private boolean statusOk;
  private boolean sendOk;
  private final int errorNumber;
  private final String errorMessage;
  private final String xmlMessage;
  private final String ackCode;
  private final String internalMessage;

  /**
   * In the parameter list, xmlMessage comes before errorNumber, unlike the order of the fields.
   */
  public SoleClientResponse(final boolean statusOk, final boolean sendOk, final String xmlMessage, final int errorNumber, final String errorMessage, final String ackCode,
      final String internalMessage) {
    this.statusOk = statusOk;
    this.sendOk = sendOk;
    this.xmlMessage = xmlMessage;
    this.errorNumber = errorNumber;
    this.errorMessage = errorMessage;
    this.ackCode = ackCode;
    this.internalMessage = internalMessage;
  }

  public void setStatusAndSend(final boolean statusOk, final boolean sendOk) {
    this.statusOk = statusOk;
    this.sendOk = sendOk;
  }

  public String getAckCode() {
    return ackCode;
  }

  public boolean isStatusOk() {
    return statusOk;
  }

  public boolean isSendOk() {
    return sendOk;
  }

  public int getErrorNumber() {
    return errorNumber;
  }

  public String getXMLMessage() {
    return xmlMessage;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  @Override
  public String toString() {
    return "[statusOk=" + statusOk + ", sendOk=" + sendOk + ", errorNumber=" + errorNumber + ", errorMessage=" + errorMessage + ", ackCode=" + ackCode + ", xmlMessage="
        + xmlMessage + ", internalMessage=" + internalMessage + "]";
  }

}
