/*
 * Writes debug lines to logcat; a null text is logged as "null".
 */
package ralrarex.android.util;

/** Debug log lines (logcat tag "ralrarex"). */
public class Log {

  private static final String TAG = "ralrarex";

  private Log() {
  }

  public static void print(String text) {
    android.util.Log.d(TAG, String.valueOf(text));
  }

  /** Logs the name of the calling method. */
  public static void trace() {
    // Index 0 of the stack is trace itself, so index 1 is its caller.
    print(new Throwable().getStackTrace()[1].getMethodName());
  }
}
