/*
 * Holds one hit rectangle with its ids, value and options. The manager sets and clears downTime
 * and tests points with contains.
 */
package ralrarex.android.surface;

/** A hit rectangle a surface registered for this frame, in the surface's units. */
public class TouchComponent {

  /** The id the surface gave it (for view areas, the area type). */
  public int id, type;

  public int value;

  /** Key number the pad sends for it. */
  public int keyCode;

  public int x, y, width, height;

  public TouchOption option;

  /** When the current touch went down on it, or 0. */
  long downTime;

  /** ms the current touch has been down on it; 0 when it is not pressed. */
  public long getDuration() {
    // Example: a press at 1000 ms queried at 1250 ms gives 250.
    return downTime == 0 ? 0 : System.currentTimeMillis() - downTime;
  }

  boolean contains(float px, float py) {
    TouchOption o = option;
    // Margins widen the rectangle, then bounds clips it. With x 10, width 20 and margins of 5 left
    // and right, px from 5 up to but not including 35 hits.
    boolean in = px >= x - o.left && px < x + width + o.right && py >= y - o.top && py < y + height + o.bottom;
    int[] b = o.bounds;
    return in && (b == null || px >= b[0] && px < b[0] + b[2] && py >= b[1] && py < b[1] + b[3]);
  }
}
