/*
 * Literal string helpers for delimited fields, numbered placeholders and the lines of a jar's text
 * entry.
 */
package ralrarex.android.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** String helpers. */
public class StringUtil {

  private StringUtil() {
  }

  /** Splits at every literal delim, keeping empty fields: "a||b" on "|" gives a, "", b. */
  public static String[] split(String s, String delim) {
    List<String> parts = new ArrayList<>();
    int start = 0;
    for (int i = s.indexOf(delim); i != -1; i = s.indexOf(delim, start)) {
      parts.add(s.substring(start, i));
      start = i + delim.length();
    }
    // The piece after the last delimiter is always added: no delimiter gives the whole string, ""
    // gives one empty field, and a trailing delimiter gives a trailing "".
    parts.add(s.substring(start));
    return parts.toArray(new String[0]);
  }

  /** Replaces every occurrence of from, literally. */
  public static String replace(String s, String from, String to) {
    return s.replace(from, to);
  }

  /** Puts the n-th tab-separated field of args in place of each "<n>" in pattern. */
  public static String format(String pattern, String args) {
    String[] values = split(args, "\t");
    for (int i = 0; i < values.length; i++) {
      // Replaces in index order, so a value that contains "<1>" is itself replaced on the next
      // pass, and markers past the last field stay. "<0> has <1>" with args "x", tab, "3" gives "x
      // has 3".
      pattern = replace(pattern, "<" + i + ">", values[i]);
    }
    return pattern;
  }

  /** Lines of a UTF-8 text entry of jar, without line ends; null if the entry is absent. */
  public static String[] readLines(JarInflater jar, String name) {
    byte[] data = jar.getData(name);
    if (data == null) {
      return null;
    }
    String text = replace(new String(data, StandardCharsets.UTF_8), "\r", "");
    // Only one final line end is dropped: "a\nb\n" gives a and b, while "a\n\n" gives a and one
    // empty line.
    if (text.endsWith("\n")) {
      text = text.substring(0, text.length() - 1);
    }
    return split(text, "\n");
  }

  /** Pads a number to two digits: "5" gives "05". */
  public static String zeroPad(String s) {
    // Adds only one zero, so "" gives "0".
    return s.length() < 2 ? "0" + s : s;
  }

}
