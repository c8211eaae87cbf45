/*
 * Holds one text box. wrap parses the text and breaks it into lines of strings and colour markers,
 * which stay cached until setText or setSize clears them, and layout counts the characters to
 * reveal. update raises the revealed count by one up to that total, draw passes it to
 * Graphics.drawText, and isPageComplete reports when everything is shown. The static methods draw
 * one-off text without a layout, and every draw restores the Graphics colour it changes.
 */
package ralrarex.android.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * A box of markup text (see Graphics) wrapped to its width, revealed one character per update.
 */
public class TextLayout {

  /** Measures wrapping in the size Graphics draws text. */
  private static final Font FONT = new Font();

  private float width;
  private int color;
  private int spacing;
  private String text;
  /**
   * Null after the text or width changes; draw, update and isPageComplete lay the text out again
   * on demand.
   */
  private List<List<Object>> lines;
  /**
   * Counts characters in the String runs only; colour markers do not count.
   */
  private int length;
  /**
   * Can exceed length after showAll, which still counts as complete.
   */
  private int shown;

  public TextLayout() {
    initialize();
  }

  public void setSize(float w, float h) {
    width = w;
    // The reveal count is kept; only the wrapping is redone.
    lines = null;
  }

  /** Back to black text, no line spacing and no text. */
  public void initialize() {
    color = 0xFF000000;
    spacing = 0;
    setText("");
  }

  public void setColor(int color) {
    this.color = color;
  }

  /** Px between lines beyond the font height. */
  public void setLineSpacing(int spacing) {
    this.spacing = spacing;
  }

  /** Sets the text and starts its reveal over. */
  public void setText(String text) {
    this.text = text;
    lines = null;
    shown = 0;
  }

  public String getText() {
    return text;
  }

  public void layout() {
    lines = wrap(text, width);
    length = 0;
    for (List<Object> line : lines) {
      for (Object o : line) {
        if (o instanceof String) {
          length += ((String) o).length();
        }
      }
    }
  }

  /** Lays out and shows the whole text at once (FriendForm's help and message boxes). */
  public void build() { layout(); showAll(); }

  /** Draws the revealed text with its top left at (x, y). */
  public void draw(Graphics g, float x, float y) {
    if (lines == null) {
      layout();
    }
    int saved = g.color;
    g.color = color;
    g.drawText(lines, x, y, 1 | 16, 0, spacing, shown);
    g.color = saved;
  }

  /** Reveals one more character. */
  public void update() {
    if (lines == null) {
      layout();
    }
    if (shown < length) {
      shown++;
    }
  }

  public boolean isPageComplete() {
    if (lines == null) {
      layout();
    }
    return shown >= length;
  }

  public void showAll() {
    // Uses MAX_VALUE rather than length, so it works even before layout has counted the
    // characters.
    shown = Integer.MAX_VALUE;
  }

  /** Layouts share nothing here, so there is nothing to reset. */
  public static void resetAll() {
  }

  /** Markup text wrapped into the box (x, y, w, h), lines `spacing` px apart, placed by anchor. */
  public static void drawText(Graphics g, String s, float x, float y, float w, float h, int color, int spacing, int anchor) {
    // Bit 2 anchors at the box's horizontal centre and bit 4 at its right edge, checked in that
    // order; x 10, w 100 and anchor 2 give 60.
    float ax = (anchor & 2) != 0 ? x + w / 2 : (anchor & 4) != 0 ? x + w : x;
    // Bit 32 anchors at the vertical centre; otherwise the text starts at the top.
    float ay = (anchor & 32) != 0 ? y + h / 2 : y;
    int saved = g.color;
    g.color = color;
    g.drawText(wrap(s, w), ax, ay, anchor, 0, spacing, Integer.MAX_VALUE);
    g.color = saved;
  }

  /** Markup text with its top left at (x, y). */
  public static void drawText(Graphics g, String s, float x, float y, int color) {
    int saved = g.color;
    g.color = color;
    g.drawString(s, x, y);
    g.color = saved;
  }

  public static void drawStyled(TextFormat format, Graphics g, String s, float x, float y, int color) {
    int saved = g.color;
    g.color = color;
    g.drawStyledText(format, s, x, y);
    g.color = saved;
  }

  /** Parses markup and breaks lines wider than width; a colour carries over a break. */
  static List<List<Object>> wrap(String s, float width) {
    List<List<Object>> out = new ArrayList<>();
    for (List<Object> line : Graphics.parse(s)) {
      List<Object> current = new ArrayList<>();
      // The colour restarts at 0 on each parsed line and is added again at the start of every
      // wrapped piece.
      int colour = 0;
      float w = 0;
      for (Object o : line) {
        if (o instanceof Integer) {
          colour = (Integer) o;
          current.add(o);
          continue;
        }
        String run = (String) o;
        int start = 0;
        for (int i = 0; i < run.length(); i++) {
          float cw = FONT.paint.measureText(run, i, i + 1);
          // w > 0 keeps at least one character on each line, so a character wider than the box
          // sits alone instead of looping; with 8 px characters and width 20, "abcd" splits into
          // "ab" and "cd".
          if (w > 0 && w + cw > width) {
            if (i > start) {
              current.add(run.substring(start, i));
            }
            out.add(current);
            current = new ArrayList<>();
            current.add(colour);
            start = i;
            w = 0;
          }
          w += cw;
        }
        if (start < run.length()) {
          current.add(run.substring(start));
        }
      }
      out.add(current);
    }
    return out;
  }
}
