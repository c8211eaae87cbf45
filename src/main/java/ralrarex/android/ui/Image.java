/*
 * Wraps a Bitmap that is either made blank for drawing or decoded lazily from PNG bytes. Every
 * accessor goes through getBitmap, which calls prepare, so an image whose pixels were dropped by
 * setMode(1) is decoded again on its next use. An image made from a Bitmap has no bytes, so
 * setMode never drops it.
 */
package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A picture held in a Bitmap: made blank to draw into, or from PNG bytes, which are decoded by
 * prepare() or at the first use.
 */
public class Image {

  /**
   * Null until the PNG bytes are decoded, and null again after setMode(1) drops the decoded
   * pixels.
   */
  private Bitmap bitmap;
  /** PNG bytes, or null for a blank image. */
  private final byte[] data;

  public Image(Bitmap bitmap) {
    this(bitmap, null);
  }

  private Image(Bitmap bitmap, byte[] data) {
    this.bitmap = bitmap;
    this.data = data;
  }

  public static Image create(int w, int h) {
    return create(w, h, true, Bitmap.Config.ARGB_8888);
  }

  public static Image create(int w, int h, boolean hasAlpha, Bitmap.Config config) {
    return new Image(Bitmap.createBitmap(w, h, config, hasAlpha));
  }

  /** An image of PNG bytes. */
  public static Image createImage(byte[] data) {
    return new Image(null, data);
  }

  /** Decodes the PNG bytes now, unless done already. */
  public void prepare() {
    if (bitmap == null) {
      bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
    }
  }

  /** Mode 0 keeps the decoded picture; mode 1 drops it, so it is decoded again at its next use. */
  public void setMode(int mode) {
    // Only an image with PNG bytes is dropped, because prepare needs those bytes to rebuild it.
    if (mode == 1 && data != null && bitmap != null) {
      bitmap.recycle();
      bitmap = null;
    }
  }

  public Graphics getGraphics() {
    return new Graphics(getBitmap());
  }

  public int getWidth() {
    return getBitmap().getWidth();
  }

  public int getHeight() {
    return getBitmap().getHeight();
  }

  public Bitmap getBitmap() {
    prepare();
    return bitmap;
  }

  public void dispose() {
    if (bitmap != null) {
      bitmap.recycle();
    }
  }

}
