/*
 * Unpacks the whole zip archive into memory in the constructor, keyed by entry name in archive
 * order, so later lookups are map reads and touch no stream.
 */
package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The entries of a zip/jar archive held in bytes. */
public class JarInflater {

  private final Map<String, byte[]> entries = new LinkedHashMap<>();

  public JarInflater(byte[] archive) throws IOException {
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
      for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
        // Skips directory entries. A repeated name replaces the bytes but keeps its first position
        // in the order.
        if (!e.isDirectory()) {
          entries.put(e.getName(), zip.readAllBytes());
        }
      }
    }
  }

  /** Bytes of an entry, null if absent. */
  public byte[] getData(String name) {
    return entries.get(name);
  }

  /** Size of an entry, -1 if absent. */
  public int getSize(String name) {
    byte[] data = entries.get(name);
    return data == null ? -1 : data.length;
  }

  /** Entry names in archive order. */
  public String[] getNames() {
    return entries.keySet().toArray(new String[0]);
  }

  public void close() {
    // Frees the bytes; afterwards getData gives null and getNames an empty array.
    entries.clear();
  }
}
