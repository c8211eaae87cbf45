/*
 * Carries a message about a failed frame and keeps the detail of the newest one in a static field.
 */
package ralrarex.android.ui;

/** A drawing or frame error: the game loop skips the rest of that frame. */
public class UIException extends RuntimeException {

  private static String lastDetail;

  public UIException(String detail) {
    super(detail);
    // Overwritten by every construction, even of an exception that is never thrown.
    lastDetail = detail;
  }

  /** Detail of the last UIException made, for the error report. */
  public static String getLastDetail() {
    return lastDetail;
  }
}
