/*
 * Tests, sets and clears bits in an int; clear(0b1011, 0b0010) gives 0b1001.
 */
package ralrarex.android.util;

/** Flag tests and changes with bit masks. */
public class BitUtil {

  private BitUtil() {
  }

  public static boolean isSet(int value, int mask) {
    return (value & mask) != 0;
  }

  public static int set(int value, int mask) {
    return value | mask;
  }

  public static int clear(int value, int mask) {
    return value & ~mask;
  }
}
