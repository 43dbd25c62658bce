package checkproject;

/**
 * Fehler, der die Anwendung mit einem eigenen Rückgabewert beendet.
 */
public class CheckProjectException extends Exception {

  private final int retCode;

  /**
   * @param retCode Rückgabewert der Anwendung
   * @param message Fehlermeldung
   */
  public CheckProjectException(int retCode, String message) {
    super(message);
    // Kept apart from the message so the application can end with this exit status.
    this.retCode = retCode;
  }

  public int getRetCode() {
    return retCode;
  }
}
