/*
 * Drives a Kairokun ball directly. reflectY must flip the vertical velocity while keeping the
 * speed. A ball given startFall holds its place for 19 updates, then sinks once startBurst is also
 * called each round.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ball: a bounce keeps its speed; a dead ball (time out, broken shovel) drops off after a pause. */
@RunWith(RobolectricTestRunner.class)
public class KairokunRulesTest {

  @Test
  public void bounceKeepsSpeed() {
    Kairokun k = new Kairokun(120, 200, 3, -4, 8, 5, 0, false, false);
    k.reflectY();
    // Speed is taken as the hypotenuse of the two velocity parts and must still be 5 within 0.01,
    // with y velocity now positive.
    assertEquals(5f, (float) Math.hypot(k.velocity[0], k.velocity[1]), 0.01f);
    assertTrue(k.velocity[1] > 0);
  }

  @Test
  public void deadBallFallsAfterAPause() {
    Kairokun k = new Kairokun(120, 200, 3, -4, 8, 7, 0, false, false);
    for (int i = 0; i < 19; ++i) {
      k.startFall();
      k.update();
    }
    // After 19 rounds y is still exactly the starting 200.
    assertEquals(200f, k.position[1], 0f);
    for (int i = 0; i < 30; ++i) {
      k.startBurst();
      k.startFall();
      k.update();
    }
    // Thirty more rounds with startBurst added must carry it more than 40 below its start.
    assertTrue(k.position[1] > 240);
  }
}
