/*
 * Holds a tree of typed values that saves to a flat byte record and loads it back. save writes
 * five sections in a fixed order (children, ints, longs, strings, blocks), each a count followed
 * by its items, and saves each child recursively as a length-prefixed block. load reads in the
 * same order, so a record from a set with more or fewer items still lines up.
 */
package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A set of values of fixed kinds (child sets, ints, longs, strings, byte blocks) that saves to and
 * loads from bytes. The arrays given to the constructor are the defaults and fix the counts.
 */
public class SecureProperty {

  public SecureProperty[] children;
  public SecureInt[] secureInts;
  /** Other names of secureInts and secureStrings (the same arrays). */
  public SecureInt[] ints, values;
  public long[] longs;
  public SecureString[] secureStrings;
  public SecureString[] strings, texts;
  public byte[][] bytes;

  public SecureProperty(SecureProperty[] children, int[] ints, long[] longs, String[] strings,
      byte[][] bytes) {
    // Copies the array only; the child sets themselves are shared with the caller.
    this.children = children.clone();
    secureInts = new SecureInt[ints.length];
    for (int i = 0; i < ints.length; i++) {
      secureInts[i] = new SecureInt(ints[i]);
    }
    this.longs = longs.clone();
    secureStrings = new SecureString[strings.length];
    for (int i = 0; i < strings.length; i++) {
      secureStrings[i] = new SecureString(strings[i]);
    }
    // Each group of names points to one array, and load assigns into these arrays rather than
    // replacing them, so the aliases stay the same array.
    this.ints = values = secureInts;
    this.strings = texts = secureStrings;
    this.bytes = new byte[bytes.length][];
    for (int i = 0; i < bytes.length; i++) {
      // Each default block is copied, so later changes to the caller's blocks do not reach this
      // set.
      this.bytes[i] = bytes[i].clone();
    }
  }

  /** Reads what save wrote; values past this set's counts are skipped, missing ones stay. */
  public void load(byte[] data) throws IOException {
    // Data that ends early throws partway through, and the values read up to that point are
    // already applied.
    ByteArrayInputStream in = new ByteArrayInputStream(data);
    int n = StreamUtil.readInt(in);
    for (int i = 0; i < n; i++) {
      // Read even when there is no child for it, so the stream stays aligned for the next section.
      byte[] child = StreamUtil.readBytes(in);
      if (i < children.length) {
        children[i].load(child);
      }
    }
    n = StreamUtil.readInt(in);
    for (int i = 0; i < n; i++) {
      int v = StreamUtil.readInt(in);
      if (i < secureInts.length) {
        secureInts[i] = new SecureInt(v);
      }
    }
    n = StreamUtil.readInt(in);
    for (int i = 0; i < n; i++) {
      long v = StreamUtil.readLong(in);
      if (i < longs.length) {
        longs[i] = v;
      }
    }
    n = StreamUtil.readInt(in);
    for (int i = 0; i < n; i++) {
      String v = StreamUtil.readString(in);
      if (i < secureStrings.length) {
        secureStrings[i] = new SecureString(v);
      }
    }
    n = StreamUtil.readInt(in);
    for (int i = 0; i < n; i++) {
      byte[] v = StreamUtil.readBytes(in);
      if (i < bytes.length) {
        bytes[i] = v;
      }
    }
  }

  /**
   * A set with no children, ints {5}, no longs, strings {"a"} and no blocks saves as: count 0;
   * count 1 and 5; count 0; count 1, length 1 and 0x61; count 0. Every int is four bytes,
   * big-endian.
   */
  public byte[] save() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    StreamUtil.writeInt(out, children.length);
    for (SecureProperty child : children) {
      StreamUtil.writeBytes(out, child.save(), true);
    }
    StreamUtil.writeInt(out, secureInts.length);
    for (SecureInt v : secureInts) {
      StreamUtil.writeInt(out, v.getValue());
    }
    StreamUtil.writeInt(out, longs.length);
    for (long v : longs) {
      StreamUtil.writeLong(out, v);
    }
    StreamUtil.writeInt(out, secureStrings.length);
    for (SecureString v : secureStrings) {
      StreamUtil.writeString(out, SecureString.stringOf(v));
    }
    StreamUtil.writeInt(out, bytes.length);
    for (byte[] v : bytes) {
      StreamUtil.writeBytes(out, v, true);
    }
    return out.toByteArray();
  }
}
