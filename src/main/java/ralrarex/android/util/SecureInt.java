/*
 * Stores an int only in encoded form and decodes it on each getValue. The copy constructor copies
 * the encoded form directly.
 */
package ralrarex.android.util;

/** An int kept XOR-encoded in memory. */
public class SecureInt {

  private static final int KEY = 0x5A3C96E1;

  private final int encoded;

  public SecureInt() {
    this(0);
  }

  public SecureInt(int value) {
    encoded = value ^ KEY;
  }

  public SecureInt(SecureInt other) {
    encoded = other.encoded;
  }

  public int getValue() {
    return encoded ^ KEY;
  }

}
