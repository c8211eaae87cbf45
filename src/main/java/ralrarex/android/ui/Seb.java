/*
 * Keeps a Seb's frames and its own tick counter. draw shows the frame for the current tick and
 * update advances the tick, while drawFrame picks any frame by index.
 */
package ralrarex.android.ui;

/**
 * One sprite or animation of a ResourceManager: a list of frames, each the part (sx, sy, w, h)
 * of image img drawn at (x + ox, y + oy). A frame index beyond the count wraps.
 */
public class Seb {

  /** Per frame: sx, sy, ox, oy, w, h, img. */
  private final int[][] frames;
  private int tick;

  public Seb(int[][] frames) {
    this.frames = frames;
  }

  /** Draws the current frame of the animation. */
  public void draw(Graphics g, float x, float y, Image[] images) {
    drawFrame(g, x, y, images, tick);
  }

  public void drawFrame(Graphics g, float x, float y, Image[] images, int frame) {
    if (frames.length == 0) {
      return;
    }
    // floorMod maps any index into range, negative ones included: with 3 frames, index 7 gives
    // frame 1 and -1 gives frame 2.
    int[] f = frames[Math.floorMod(frame, frames.length)];
    // The source part and the drawn size are both w by h, so the frame is drawn unscaled.
    g.drawScaledImage(images[f[6]], x + f[2], y + f[3], f[4], f[5], f[0], f[1], f[4], f[5]);
  }

  /** Advances the animation one tick. */
  public void update() {
    // Wrapping at Integer.MAX_VALUE keeps tick non-negative.
    tick = (tick + 1) % Integer.MAX_VALUE;
  }

  public int getFrameCount() {
    return frames.length;
  }

  /** The frame's sx, sy, ox, oy, w, h, img. A frame has one part here, so part is 0. */
  public int[] getFrameData(int frame, int part) {
    // Needs at least one frame, since floorMod by zero throws; part is never read.
    return frames[Math.floorMod(frame, frames.length)];
  }

  /** {ox, oy, w, h} of frame i. */
  public short[] getRect(int i) {
    int[] f = getFrameData(i, 0);
    return new short[] {(short) f[2], (short) f[3], (short) f[4], (short) f[5]};
  }
}
