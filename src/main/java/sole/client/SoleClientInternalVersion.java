package sole.client;

/**
 * Classe che contiene il numero di versione interno alla dll e ai jar di Sole.
 * Inserire sempre la data di modifica nella stessa riga.
 */
public final class SoleClientInternalVersion {

  private SoleClientInternalVersion() {
  }

  /**
   * Version and change date in one string, logged by SendService on construction and in startSole.
   */
  private static final String INTERNAL_VERSION = "5.0.0L - 01/04/2020";

  public static String get() {
    return INTERNAL_VERSION;
  }
}
