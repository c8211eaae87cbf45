/*
 * Caches one byte block from scratchpad.dat in a static field. It is loaded on the first read and
 * written through to the file on every write.
 */
package ralrarex.android.io;

import android.app.ActivityThread;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** One persistent block of bytes beside the record stores, kept in the app's files. */
public class ScratchPad {

  private static byte[] data;

  private ScratchPad() {
  }

  private static File file() {
    return new File(ActivityThread.currentApplication().getFilesDir(), "scratchpad.dat");
  }

  /** Loads the pad; an unwritten pad is empty. */
  public static void open() throws IOException {
    File f = file();
    data = f.exists() ? Files.readAllBytes(f.toPath()) : new byte[0];
  }

  /** Content of the pad as last opened or written. */
  public static byte[] read() throws IOException {
    // Loads lazily so read works without an explicit open; a missing file gives an empty array.
    if (data == null) {
      open();
    }
    return data;
  }

  /** Replaces the pad's content; null empties it. */
  public static void write(byte[] bytes) throws IOException {
    // Keeps the caller's array itself, so changing that array afterwards changes what read
    // returns.
    data = bytes == null ? new byte[0] : bytes;
    Files.write(file().toPath(), data);
  }
}
