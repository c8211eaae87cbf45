/*
 * Holds the images and Sebs of one resource pack and draws them by index. load reads the whole
 * archive into memory and builds every image and Seb before it replaces the two arrays, so an
 * archive that fails to parse leaves the previous pack in place. release disposes the images and
 * empties both arrays. draw and drawFrame hand the shared images array to a Seb, whose frames
 * refer to images by index.
 */
package ralrarex.android.ui;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ralrarex.android.io.Storage;
import ralrarex.android.util.JarInflater;

/**
 * A resource pack of images and sprites (Seb). The archive is a zip: `img/<i>.png` is image i
 * (a missing index leaves null), and line i of `seb.txt` is Seb i: frames separated by `|`, each
 * frame `sx,sy,ox,oy,w,h,img` = the part (sx, sy, w, h) of image img drawn at (x + ox, y + oy)
 * from the draw point. An empty line is a Seb with no frames.
 */
public class ResourceManager {

  public Image[] images = new Image[0];
  public Seb[] animations = new Seb[0];

  /** Empties the pack; returns this. */
  public ResourceManager initialize() {
    release();
    return this;
  }

  /** Loads the archive in the bundled file of that name. */
  public void load(String name) throws IOException {
    load(Storage.readFile(name));
  }

  public void load(byte[] archive) throws IOException {
    JarInflater jar = new JarInflater(archive);
    try {
      List<Image> found = new ArrayList<>();
      for (String name : jar.getNames()) {
        if (name.startsWith("img/") && name.endsWith(".png")) {
          // The text between "img/" and ".png" must be a plain integer, or parseInt throws and the
          // load stops.
          int i = Integer.parseInt(name.substring(4, name.length() - 4));
          // Pads with nulls up to the index: if "img/3.png" is read first into an empty list, the
          // list gets four slots and only slot 3 is set.
          while (found.size() <= i) {
            found.add(null);
          }
          found.set(i, Image.createImage(jar.getData(name)));
        }
      }
      byte[] text = jar.getData("seb.txt");
      // String.split drops trailing empty strings, so blank lines at the end make no Seb, but
      // blank lines between other lines each make an empty one.
      String[] lines = text == null ? new String[0] : new String(text, StandardCharsets.UTF_8).split("\r?\n");
      Seb[] list = new Seb[lines.length];
      for (int i = 0; i < lines.length; i++) {
        String[] cells = lines[i].trim().isEmpty() ? new String[0] : lines[i].trim().split("\\|");
        int[][] data = new int[cells.length][7];
        for (int f = 0; f < cells.length; f++) {
          String[] v = cells[f].split(",");
          for (int k = 0; k < 7; k++) {
            // A frame with fewer than seven values throws, and values after the seventh are
            // ignored.
            data[f][k] = Integer.parseInt(v[k].trim());
          }
        }
        list[i] = new Seb(data);
      }
      images = found.toArray(new Image[0]);
      animations = list;
    } finally {
      jar.close();
    }
  }

  /** Frees the images. */
  public void release() {
    for (Image image : images) {
      if (image != null) {
        image.dispose();
      }
    }
    images = new Image[0];
    animations = new Seb[0];
  }

  /** Draws Seb seb at its current frame. */
  public void draw(Graphics g, float x, float y, int seb) {
    animations[seb].draw(g, x, y, images);
  }

  public void drawFrame(Graphics g, float x, float y, int seb, int frame) {
    animations[seb].drawFrame(g, x, y, images, frame);
  }

}
