/*
 * Carries one touch action to a surface's onTouch, with coordinates already converted to that
 * surface's content units.
 */
package ralrarex.android.surface;

/**
 * A touch on a component. Actions: 0 down, 7 move (dx, dy since the last one) to the pressed
 * component, 13 to the component under the finger while it moves; on lifting, 6 (on the pressed
 * component) and 5 (click) or 10 (lifted outside it), then 1; 3 cancelled.
 */
public class TouchEvent {

  public int action;

  /** Position and movement in the surface's units. */
  public float x, y, dx, dy;

  /**
   * Both refer to the same component; the manager sets them together.
   */
  public TouchComponent component, i;

  public TouchOption option;
}
