/*
 * Wraps an anti-aliased Paint whose text size Graphics uses to measure and draw text; sizes are
 * px, 12 at first, widths and line height rounded up.
 */
package ralrarex.android.ui;

import android.graphics.Paint;

/** Text size and metrics; Graphics draws its text in the size of its Font. */
public class Font {

  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public Font() {
    setSize(12);
  }

  /** Size in px. */
  public void setSize(int size) {
    paint.setTextSize(size);
  }

  public int stringWidth(String s) {
    return (int) Math.ceil(paint.measureText(s));
  }

  /** Height of a line of text. */
  public int getHeight() {
    return (int) Math.ceil(paint.getFontMetrics(null));
  }
}
