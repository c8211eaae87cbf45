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

  public static byte[] read(String name) throws IOException { return readFile(name); }
  public static byte[] load(String name) throws IOException { return readFile(name); }
  public static byte[] open(String name) throws IOException { return readFile(name); }
  public static byte[] openResource(String name) throws IOException { return readFile(name); }
}
