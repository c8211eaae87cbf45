/*
 * Computes an eased integer between two values for animation. Time becomes a 0..1 progress, which
 * is bent toward a quadratic curve and then scales the span.
 */
package ralrarex.android.graph;

/** Tweening between two values. */
public final class Graph {

  private Graph() {
  }

  /**
   * The value at time t of a move from `from` to `to` over `duration`; t is clamped to 0..duration.
   * easing 0 is linear, positive eases out (fast start), negative eases in, by |easing| percent.
   */
  public static int interpolate(int from, int to, int duration, int t, int easing) {
    if (duration <= 0 || t >= duration) {
      return to;
    }
    float p = Math.max(t, 0) / (float) duration;
    float curve = easing > 0 ? 1 - (1 - p) * (1 - p) : p * p;
    // Blends linear progress toward the curve by the easing percent, capped at 100. Example: from
    // 0 to 100, duration 10, t 5, easing 50 gives p 0.5, curve 0.75, p 0.625 and result 63.
    p += (curve - p) * Math.min(Math.abs(easing), 100) / 100f;
    return from + Math.round((to - from) * p);
  }

}
