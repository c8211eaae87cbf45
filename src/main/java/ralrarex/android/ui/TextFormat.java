/*
 * Parses a comma-separated spec into three ints, where a missing or empty field becomes 0 and a
 * leading plus sign is dropped.
 */
package ralrarex.android.ui;

/**
 * Text style from a spec "size,width,dx": text size in px, the width the text is squeezed into,
 * and an x shift. Each field may be empty (kept as it is) or signed.
 */
public class TextFormat {

  final int size;
  final int width;
  final int dx;

  private TextFormat(int size, int width, int dx) {
    this.size = size;
    this.width = width;
    this.dx = dx;
  }

  public static TextFormat parse(String spec) {
    // The appended commas and limit -1 keep empty fields, so even "12" gives three fields (size
    // 12, width 0, dx 0), and "12,,+3" gives dx 3.
    String[] f = (spec + ",,").split(",", -1);
    return new TextFormat(field(f[0]), field(f[1]), field(f[2]));
  }

  private static int field(String s) {
    s = s.trim();
    return s.isEmpty() ? 0 : Integer.parseInt(s.startsWith("+") ? s.substring(1) : s);
  }
}
