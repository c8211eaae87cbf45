/*
 * An IOException for failed requests that also records its detail in a static field, so an error
 * report can read the latest one.
 */
package ralrarex.android.io;

import java.io.IOException;

/** A request that got no answer or an answer other than 200. */
public class ConnectionException extends IOException {

  private static String lastDetail;

  public ConnectionException(String detail) {
    super(detail);
    // Every construction overwrites it, from any thread, so it holds whichever detail was made
    // last.
    lastDetail = detail;
  }

  /** Detail of the last ConnectionException made, for the error report. */
  public static String getLastDetail() {
    return lastDetail;
  }
}
