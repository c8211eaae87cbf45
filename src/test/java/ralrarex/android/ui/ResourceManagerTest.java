/*
 * Builds a zip archive in memory with one PNG and a seb.txt animation table. It loads the archive
 * into a ResourceManager and draws one animation frame onto a bitmap, then checks which pixels the
 * frame covers.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics makes Robolectric really encode, decode and draw pixels, which the PNG round
 * trip and the getPixel checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourceManagerTest {

  /** An archive: image 1 is 4x2, left half red, right half blue; Seb 1 frame 1 is its right half. */
  private static byte[] archive() throws Exception {
    // Columns 2 and 3 are set blue below, leaving columns 0 and 1 red.
    Bitmap png = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
    png.eraseColor(Color.RED);
    png.setPixel(2, 0, Color.BLUE);
    png.setPixel(3, 0, Color.BLUE);
    png.setPixel(2, 1, Color.BLUE);
    png.setPixel(3, 1, Color.BLUE);
    ByteArrayOutputStream image = new ByteArrayOutputStream();
    png.compress(Bitmap.CompressFormat.PNG, 100, image);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      zip.putNextEntry(new ZipEntry("img/1.png"));
      zip.write(image.toByteArray());
      zip.putNextEntry(new ZipEntry("seb.txt"));
      // An empty first line comes before one line of two '|'-separated frames. The asserts expect
      // that line as animations[1], so the empty line takes index 0.
      zip.write("\n0,0,0,0,2,2,1|2,0,1,1,2,2,1\n".getBytes("UTF-8"));
    }
    return out.toByteArray();
  }

  @Test
  public void drawsAFrameOfALoadedArchive() throws Exception {
    ResourceManager resources = new ResourceManager().initialize();
    resources.load(archive());
    // The single img/1.png gives two slots, with the image kept at index 1.
    assertEquals(2, resources.images.length);
    assertEquals(2, resources.animations[1].getFrameCount());

    // A new ARGB_8888 bitmap starts fully transparent, so any pixel that is not drawn reads 0.
    Bitmap buffer = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    Graphics g = new Graphics(buffer);
    g.translate(3, 3);
    // Frame 3 wraps to frame 1: the blue half, drawn 1 px right and down of (3, 3).
    resources.drawFrame(g, 0, 0, 1, 3);
    // Nothing is drawn at (3, 3) or (6, 6), which also shows that the frame covers only its
    // 2-pixel-wide half.
    assertEquals(Color.BLUE, buffer.getPixel(4, 4));
    assertEquals(Color.BLUE, buffer.getPixel(5, 5));
    assertEquals(0, buffer.getPixel(3, 3));
    assertEquals(0, buffer.getPixel(6, 6));
  }
}
