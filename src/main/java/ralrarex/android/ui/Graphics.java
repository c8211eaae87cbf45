/*
 * Wraps an android.graphics.Canvas over one bitmap and keeps its own drawing state: colour,
 * origin, clip, blend, tiling and a one-shot squeeze width. Coordinates pass through two layers:
 * setSurface puts a translate and scale into the canvas matrix, and every draw adds the tx/ty
 * origin. Each draw takes the shared Paint through paint(), which applies colour, blend alpha and
 * the add mode. Text goes through parse into lines of colour markers and runs, and drawText then
 * places them by anchor.
 */
package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws on a Bitmap (the Canvas back buffer or an Image) through an android.graphics.Canvas.
 * Colours are packed 0xFFRRGGBB. Anchors: 1 left, 2 horizontal centre, 4 right, 16 top,
 * 32 vertical centre (no vertical bit: y is the text top). Text may hold markup: `<br>` or `\n`
 * breaks the line, `<co=RRGGBB>` or `<co=r,g,b>` ... `</co>` colours a part.
 */
public class Graphics {

  private static final PorterDuffXfermode ADD = new PorterDuffXfermode(PorterDuff.Mode.ADD);

  private final Bitmap bitmap;
  /**
   * Set to null by release.
   */
  private android.graphics.Canvas canvas;
  /**
   * One Paint reused by every draw; paint() resets style, colour, alpha and xfermode, and each
   * draw sets the stroke width or shader it needs.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  final Font font = new Font();
  int color = 0xFF000000;
  /**
   * Origin in logical units, added to every coordinate before the canvas matrix applies.
   */
  private float tx, ty;
  /** Px per logical unit of the surface drawn on (setSurface). */
  private float scale = 1;
  /**
   * Whether a canvas save is open that clearClip has to restore.
   */
  private boolean clipped;
  private int blendMode, blendSrc = 255, blendDst;
  private boolean tiling;
  /** Width the next string is squeezed into (setSpan); 0 for none. */
  private float fitWidth;

  public Graphics(Bitmap bitmap) {
    this.bitmap = bitmap;
    this.canvas = new android.graphics.Canvas(bitmap);
  }

  /**
   * Maps later drawing onto a surface: logical (0, 0) at px (x, y), scale in percent (100 = 1 px
   * per unit). Clears the clip and the origin.
   */
  public void setSurface(float x, float y, int scale) {
    // The clip's save is restored first; a restore after the new matrix would bring the old matrix
    // back.
    clearClip();
    // For example scale 250 gives 2.5 px per unit.
    this.scale = scale / 100f;
    // Back to identity, so surfaces do not compound.
    canvas.setMatrix(null);
    canvas.translate(x, y);
    canvas.scale(this.scale, this.scale);
    translate(0, 0);
  }

  /** Packs an opaque colour from 0..255 components. */
  public static int rgb(int r, int g, int b) {
    // Each component is cut to 8 bits, so 300 becomes 44; alpha is always FF.
    return 0xFF000000 | (r & 255) << 16 | (g & 255) << 8 | (b & 255);
  }

  public void setColor(int color) {
    this.color = color;
  }

  public void setColor(int r, int g, int b) {
    setColor(rgb(r, g, b));
  }

  /** Paint in the given colour with the current blend. */
  private Paint paint(int c, Paint.Style style) {
    paint.setStyle(style);
    paint.setColor(c);
    // When blending, the colour's alpha is scaled by blendSrc: for example 0xFF alpha with
    // blendSrc 128 gives 255 * 128 / 255 = 128.
    paint.setAlpha((c >>> 24) * (blendMode == 0 ? 255 : blendSrc) / 255);
    // Mode 1 with dst weight 255 adds onto the screen; smaller dst weights fade over it.
    paint.setXfermode(blendMode != 0 && blendDst >= 255 ? ADD : null);
    return paint;
  }

  public void fillRect(float x, float y, float w, float h) {
    canvas.drawRect(x + tx, y + ty, x + tx + w, y + ty + h, paint(color, Paint.Style.FILL));
  }

  public void fillRoundRect(float x, float y, float w, float h, float r) {
    canvas.drawRoundRect(new RectF(x + tx, y + ty, x + tx + w, y + ty + h), r, r, paint(color, Paint.Style.FILL));
  }

  /** Outline covering x..x+w and y..y+h inclusive. */
  public void drawRect(float x, float y, float w, float h) {
    Paint p = paint(color, Paint.Style.STROKE);
    p.setStrokeWidth(1);
    // The half-pixel shift puts the 1 px stroke on pixel centres: x 0 and w 10 cover pixel columns
    // 0 through 10.
    canvas.drawRect(x + tx + 0.5f, y + ty + 0.5f, x + tx + w + 0.5f, y + ty + h + 0.5f, p);
  }

  public void drawLine(float x1, float y1, float x2, float y2) {
    Paint p = paint(color, Paint.Style.STROKE);
    p.setStrokeWidth(1);
    canvas.drawLine(x1 + tx + 0.5f, y1 + ty + 0.5f, x2 + tx + 0.5f, y2 + ty + 0.5f, p);
  }

  /** Blend: mode 0 draws normally; mode 1 gives out = src * src/255 + dst * dst/255 (dst 255 adds). */
  public void setBlend(int mode, int src, int dst) {
    blendMode = mode;
    blendSrc = src;
    blendDst = dst;
  }

  public void resetEffect() { setBlend(0, 255, 0); }

  /** Sets the origin (absolute, not added to the previous one). */
  public void translate(float x, float y) {
    tx = x;
    ty = y;
  }

  public int getTranslateX() {
    return (int) tx;
  }

  public int getTranslateY() {
    return (int) ty;
  }

  /** How far the view reaches below a 240-unit square: the view's height less 240. */
  public int getOffsetY() {
    // For example a 600 px high bitmap at scale 2 is 300 units high, giving 60; at 480 px it gives
    // 0.
    return (int) (bitmap.getHeight() / scale) - 240;
  }

  /** Back to the origin, no clip and normal blending. */
  public void reset() {
    translate(0, 0);
    clearClip();
    setBlend(0, 255, 0);
  }

  public void setClip(float x, float y, float w, float h) {
    clearClip();
    // Saved so clearClip's restore removes the clip; clearClip first makes sure only one save is
    // ever open.
    canvas.save();
    canvas.clipRect(x + tx, y + ty, x + tx + w, y + ty + h);
    clipped = true;
  }

  public void clearClip() {
    if (clipped) {
      canvas.restore();
      clipped = false;
    }
  }

  public Font getFont() {
    return font;
  }

  /** With tiling on, a scaled draw repeats the source part over the destination instead of stretching it. */
  public boolean isTiling() {
    return tiling;
  }

  public void setTiling(boolean tiling) {
    this.tiling = tiling;
  }

  /** Smooths images drawn scaled. */
  public void setFilterBitmap(boolean filter) {
    // Kept on the shared Paint, so it holds for every later draw until changed.
    paint.setFilterBitmap(filter);
  }

  /** The next string is squeezed to fit between left and right when it is wider. */
  public void setSpan(float left, float right) {
    // Only the next drawText reads it, and it clears it.
    fitWidth = right - left;
  }

  public void drawImage(Image image, float x, float y) {
    drawScaledImage(image, x, y, image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight());
  }

  /** Draws the source part (sx, sy, sw, sh) of the image into the destination rectangle. */
  public void drawScaledImage(Image image, float dx, float dy, float dw, float dh, int sx, int sy, int sw, int sh) {
    // Opaque black, so the image is drawn with just the blend alpha.
    Paint p = paint(0xFF000000, Paint.Style.FILL);
    RectF dst = new RectF(dx + tx, dy + ty, dx + tx + dw, dy + ty + dh);
    if (tiling) {
      // The source part alone is cut out for the shader, so the repeat tiles only it, at its own
      // size.
      BitmapShader shader = new BitmapShader(Bitmap.createBitmap(image.getBitmap(), sx, sy, sw, sh),
          Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
      Matrix m = new Matrix();
      // Starts the tiles at the destination's top left corner.
      m.setTranslate(dst.left, dst.top);
      shader.setLocalMatrix(m);
      p.setShader(shader);
      canvas.drawRect(dst, p);
      // Cleared so later draws with the shared Paint do not use the shader.
      p.setShader(null);
    } else {
      // Without tiling the source part is stretched to the destination.
      canvas.drawBitmap(image.getBitmap(), new Rect(sx, sy, sx + sw, sy + sh), dst, p);
    }
  }

  public void drawString(String s, float x, float y) {
    drawString(s, x, y, 1 | 16);
  }

  public void drawString(String s, float x, float y, int anchor) {
    drawText(parse(s), x, y, anchor, 0, 0, Integer.MAX_VALUE);
  }

  /** Text in the current colour with a one-pixel outline of the given colour. */
  public void drawOutlinedString(String s, float x, float y, int outline, int anchor) {
    drawText(parse(s), x, y, anchor, outline, 0, Integer.MAX_VALUE);
  }

  /** A line of markup centred across the view at y. */
  public void drawCenteredString(String s, float y) {
    // Half the view width in logical units, less the origin, which drawText adds back: a 480 px
    // bitmap at scale 2 gives 120, with tx 20 x is 100 and the text centres at 120.
    drawString(s, bitmap.getWidth() / scale / 2 - tx, y, 2);
  }

  /** Draws a number right-aligned at x. */
  public void drawValue(long value, float x, float y) {
    drawString(String.valueOf(value), x, y, 4);
  }

  /** Text styled by a TextFormat: its size, its width limit and its x shift. */
  public void drawStyledString(TextFormat format, String s, float x, float y, int anchor) {
    // The size is saved so the format's size only lasts for this string.
    float size = font.paint.getTextSize();
    if (format.size > 0) {
      font.setSize(format.size);
    }
    if (format.width > 0) {
      fitWidth = format.width;
    }
    drawString(s, x + format.dx, y, anchor);
    font.paint.setTextSize(size);
  }

  public void drawStyledText(TextFormat format, String s, float x, float y) {
    drawStyledString(format, s, x, y, 1 | 16);
  }

  /** Frees the drawing state; the bitmap stays with its owner. */
  public void release() {
    clearClip();
    canvas = null;
  }

  /** Splits markup into lines; a line holds Integer colours (0 = current colour) and String runs. */
  static List<List<Object>> parse(String s) {
    List<List<Object>> lines = new ArrayList<>();
    // The limit -1 keeps empty lines, so "a\n" gives two lines, the second empty.
    for (String text : s.replace("<br>", "\n").split("\n", -1)) {
      List<Object> line = new ArrayList<>();
      int i = 0;
      while (i < text.length()) {
        int open = text.indexOf("<co=", i);
        int close = text.indexOf("</co>", i);
        // The nearer tag of either kind, or -1 when there is none.
        int next = open < 0 ? close : close < 0 ? open : Math.min(open, close);
        if (next < 0) {
          next = text.length();
        }
        if (next > i) {
          line.add(text.substring(i, next));
        }
        if (next == open) {
          int end = text.indexOf('>', open);
          String spec = text.substring(open + 4, end);
          // A comma means decimal components, for example "255,0,0" gives 0xFFFF0000; otherwise
          // hex, "00FF00" gives 0xFF00FF00.
          if (spec.indexOf(',') >= 0) {
            String[] c = spec.split(",");
            line.add(rgb(Integer.parseInt(c[0].trim()), Integer.parseInt(c[1].trim()), Integer.parseInt(c[2].trim())));
          } else {
            line.add(0xFF000000 | Integer.parseInt(spec, 16));
          }
          i = end + 1;
        } else if (next == close) {
          // Marker 0 returns to the current colour.
          line.add(0);
          i = close + 5;
        } else {
          // No tag left: i reaches the end and the loop stops.
          i = next;
        }
      }
      lines.add(line);
    }
    return lines;
  }

  int lineWidth(List<Object> line) {
    float w = 0;
    for (Object o : line) {
      // Colour markers add no width.
      if (o instanceof String) {
        w += font.paint.measureText((String) o);
      }
    }
    return (int) Math.ceil(w);
  }

  /**
   * Draws parsed lines, each `spacing` px apart beyond the font height, showing at most `limit`
   * characters. outline 0 draws none.
   */
  void drawText(List<List<Object>> lines, float x, float y, int anchor, int outline, int spacing, int limit) {
    Paint.FontMetrics fm = font.paint.getFontMetrics();
    float lineHeight = font.getHeight() + spacing;
    // Centring on y: two lines of height 16 with spacing 0 make a 32 px block, so top is y - 16.
    float top = (anchor & 32) != 0 ? y - (lines.size() * lineHeight - spacing) / 2 : y;
    float fit = fitWidth;
    // Cleared before the loop, so the width is used up even when no line is wider.
    fitWidth = 0;
    for (List<Object> line : lines) {
      float width = lineWidth(line);
      // For example fit 100 and width 150 give a squeeze of about 0.667; narrower lines keep 1.
      float squeeze = fit > 0 && width > fit ? fit / width : 1;
      width *= squeeze;
      float left = (anchor & 2) != 0 ? x - width / 2 : (anchor & 4) != 0 ? x - width : x;
      // Ascent is negative, so the baseline sits below top by the ascent and the glyph tops land
      // at top.
      float base = top - fm.ascent + ty;
      int c = color;
      for (Object o : line) {
        if (o instanceof Integer) {
          c = (Integer) o == 0 ? color : (Integer) o;
          continue;
        }
        String run = (String) o;
        // The limit counts characters across all runs and lines: limit 5 with runs "abc" and
        // "defg" draws "abc" and "de", then stops.
        if (run.length() > limit) {
          run = run.substring(0, limit);
        }
        limit -= run.length();
        // The 2 px outline stroke is drawn first and reaches 1 px beyond the glyph edges; the fill
        // then covers its inner half.
        if (outline != 0) {
          Paint p = textPaint(outline, Paint.Style.STROKE, squeeze);
          p.setStrokeWidth(2);
          canvas.drawText(run, left + tx, base, p);
        }
        canvas.drawText(run, left + tx, base, textPaint(c, Paint.Style.FILL, squeeze));
        // The next run starts after the squeezed width of this one.
        left += font.paint.measureText(run) * squeeze;
        if (limit <= 0) {
          return;
        }
      }
      top += lineHeight;
    }
  }

  private Paint textPaint(int c, Paint.Style style, float squeeze) {
    Paint p = paint(c, style);
    p.setTextSize(font.paint.getTextSize());
    p.setTypeface(font.paint.getTypeface());
    // Scales the glyphs horizontally by the squeeze.
    p.setTextScaleX(squeeze);
    return p;
  }
}
