/*
 * Reads and writes fixed-width big-endian numbers and length-prefixed blocks. All numbers pass
 * through readNumber and writeNumber, which work on the low n bytes of a long. Strings travel as
 * UTF-8 blocks.
 */
package ralrarex.android.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Big-endian binary values on streams: long 8 bytes, int 4, byte and boolean 1; strings and
 * byte blocks carry an int length first (-1 for null). A short stream makes the readers throw
 * UncheckedIOException.
 */
public class StreamUtil {

  private StreamUtil() {
  }

  private static byte[] readFully(InputStream in, int n) throws IOException {
    byte[] b = in.readNBytes(n);
    // readNBytes returns fewer than n bytes only at the end of the stream.
    if (b.length < n) {
      throw new EOFException();
    }
    return b;
  }

  private static long readNumber(InputStream in, int n) {
    try {
      long v = 0;
      for (byte b : readFully(in, n)) {
        // Builds an unsigned value, highest byte first: FF FF FF FE reads as 0xFFFFFFFE, which the
        // cast in readInt turns into -2.
        v = (v << 8) | (b & 0xFF);
      }
      return v;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static void writeNumber(OutputStream out, long v, int n) throws IOException {
    for (int i = n - 1; i >= 0; i--) {
      // write keeps only the low eight bits, so each pass emits one byte, highest first.
      out.write((int) (v >>> (i * 8)));
    }
  }

  public static long readLong(InputStream in) {
    return readNumber(in, 8);
  }

  public static int readInt(InputStream in) {
    return (int) readNumber(in, 4);
  }

  public static boolean readBoolean(InputStream in) {
    // Any non-zero byte reads as true.
    return readNumber(in, 1) != 0;
  }

  public static byte readByte(InputStream in) {
    return (byte) readNumber(in, 1);
  }

  /** A string written by writeString; null for null. */
  public static String readString(InputStream in) {
    try {
      byte[] b = readBytes(in);
      return b == null ? null : new String(b, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** A block written by writeBytes with its length; null for null. */
  public static byte[] readBytes(InputStream in) throws IOException {
    int n = readInt(in);
    // Any negative length means null. A short length throws UncheckedIOException from readInt,
    // while a short body throws EOFException, which readString wraps.
    return n < 0 ? null : readFully(in, n);
  }

  public static void writeLong(OutputStream out, long v) throws IOException {
    writeNumber(out, v, 8);
  }

  public static void writeInt(OutputStream out, int v) throws IOException {
    writeNumber(out, v, 4);
  }

  public static void writeBoolean(OutputStream out, boolean v) throws IOException {
    out.write(v ? 1 : 0);
  }

  public static void writeByte(OutputStream out, byte v) throws IOException {
    out.write(v);
  }

  public static void writeString(OutputStream out, String s) throws IOException {
    writeBytes(out, s == null ? null : s.getBytes(StandardCharsets.UTF_8), true);
  }

  /** Writes a block; withLength puts its length (-1 for null) first so readBytes can read it. */
  public static void writeBytes(OutputStream out, byte[] b, boolean withLength) throws IOException {
    if (withLength) {
      writeInt(out, b == null ? -1 : b.length);
    }
    // Without the length prefix, readBytes cannot read the block back, because it expects one.
    if (b != null) {
      out.write(b);
    }
  }

}
