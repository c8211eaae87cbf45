/*
 * Reads a whole asset file into memory through the running application's asset manager, closing
 * the stream afterwards.
 */
package ralrarex.android.io;

import android.app.ActivityThread;

import java.io.IOException;
import java.io.InputStream;

/** Files bundled with the app (assets). */
public class Storage {

  private Storage() {
  }

  /** The whole bundled file name. */
  public static byte[] readFile(String name) throws IOException {
    try (InputStream in = ActivityThread.currentApplication().getAssets().open(name)) {
      return in.readAllBytes();
    }
  }

}
