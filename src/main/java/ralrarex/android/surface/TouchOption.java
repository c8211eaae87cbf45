/*
 * Builds touch-area options through static factories that each set one aspect, and setters that
 * return the same object for chaining. SurfaceBase.addTouchComponent fills id when it is still 0,
 * and TouchComponent.contains reads the margins and bounds. One object may serve several areas,
 * and those areas then share every change made to it. The slider, track, group, flags and scroll
 * values are only stored here for the surfaces that read them.
 */
package ralrarex.android.surface;

/**
 * Options of a touch area, set in a chain: the id reported for it, a margin that widens the hit
 * rectangle, a rectangle that clips it, flags, and slider or scroll-bar data for the view that
 * reads them.
 */
public class TouchOption {

  /** The id reported for the area; 0 = the area's own id. */
  public int id;

  public int group;

  public int flags;

  /** Hit margins beyond the drawn rectangle. */
  public int left, right, top, bottom;

  /** {x, y, w, h} the hit rectangle is clipped to, or null. */
  public int[] bounds;

  public boolean slider;

  /** Slider track: absolute x, y and width. */
  public int trackX, trackY, trackWidth;

  /** Scroll bar {item count, visible rows, cursor key}, or null. */
  public int[] scroll;

  public static TouchOption create() {
    return new TouchOption();
  }

  public static TouchOption create(int flags) {
    TouchOption option = new TouchOption();
    option.flags = flags;
    return option;
  }

  /** A slider track at x, y, width px wide; use with setSlider(). */
  public static TouchOption create(int x, int y, int width) {
    TouchOption option = new TouchOption();
    option.trackX = x;
    option.trackY = y;
    option.trackWidth = width;
    return option;
  }

  public static TouchOption ofScroll(int[] spec) {
    TouchOption option = new TouchOption();
    // Keeps the given array itself, not a copy.
    option.scroll = spec;
    return option;
  }

  public TouchOption setSlider() {
    slider = true;
    return this;
  }

  public TouchOption setId(int id) {
    this.id = id;
    return this;
  }

  /**
   * Margins are added outside the drawn rectangle; negative values shrink the hit area.
   */
  public TouchOption setMargins(int left, int right, int top, int bottom) {
    this.left = left;
    this.right = right;
    this.top = top;
    this.bottom = bottom;
    return this;
  }

  public TouchOption bounds(int[] xywh) {
    // Keeps the array itself, so later changes to it move the clip rectangle.
    bounds = xywh;
    return this;
  }
}
