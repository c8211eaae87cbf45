/*
 * Extends the JDK byte-array stream with synchronized reads of its count and copies of ranges of
 * its internal array.
 */
package ralrarex.android.io;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** Growable output buffer whose bytes can be taken out in ranges (upload chunks). */
public class ByteListOutputStream extends ByteArrayOutputStream {

  /** Number of bytes written so far. */
  public synchronized int length() {
    return count;
  }

  /** Copy of len bytes from offset. */
  public synchronized byte[] getBytes(int offset, int len) {
    // Copies from the internal array without bounding by count. An offset past the array length
    // throws, and a range running past its end is zero-padded.
    return Arrays.copyOfRange(buf, offset, offset + len);
  }
}
