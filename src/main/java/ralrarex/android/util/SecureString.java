/*
 * Stores text only as encoded chars and decodes a fresh String on each read; a null text gives an
 * object whose getValue returns null.
 */
package ralrarex.android.util;

/** A string kept XOR-encoded in memory; a null text stays null. */
public class SecureString {

  private static final char KEY = 0xA5C3;

  private final char[] encoded;

  public SecureString(String text) {
    encoded = text == null ? null : text.toCharArray();
    if (encoded != null) {
      for (int i = 0; i < encoded.length; i++) {
        encoded[i] ^= KEY;
      }
    }
  }

  /** null for null. */
  public static SecureString of(String text) {
    // Unlike the constructor, returns no object at all for null.
    return text == null ? null : new SecureString(text);
  }

  /** Plain text; null for null. */
  public static String stringOf(SecureString s) {
    return s == null ? null : s.getValue();
  }

  public String getValue() {
    if (encoded == null) {
      return null;
    }
    char[] plain = new char[encoded.length];
    for (int i = 0; i < plain.length; i++) {
      plain[i] = (char) (encoded[i] ^ KEY);
    }
    return new String(plain);
  }

  @Override
  public String toString() {
    // Unlike getValue, a null text reads as "" here, so indexOf then gives -1.
    return encoded == null ? "" : getValue();
  }

  public int length() {
    return encoded == null ? 0 : encoded.length;
  }

  public int indexOf(int ch) {
    return toString().indexOf(ch);
  }

  /** Whether the plain text equals text. */
  public boolean matches(String text) {
    // False for a null text, even when text is also null.
    return encoded != null && getValue().equals(text);
  }

  public boolean sameAs(SecureString other) {
    // Two null texts count as the same, but a null other never does.
    return other != null && (encoded == null ? other.encoded == null : matches(other.getValue()));
  }

}
