/*
 * Checks Fallingobject drops. One round of the three update calls moves a fresh drop down by 5.
 * Once vanish is called, each kind answers true on one of the three calls after a fixed number of
 * rounds: kinds 0, 10 and 8 answer caught, bonus and harmful. Kind 7 without vanish never answers
 * caught.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Drops: falling speed, and which of GameForm's checks a caught drop answers (caught, bonus, harmful). */
@RunWith(RobolectricTestRunner.class)
public class FallingobjectRulesTest {

  @Test
  public void dropsFallFiveAndAnswerTheirCheck() {
    Fallingobject food = new Fallingobject(100, 100, 0);
    food.updateFast();
    food.updateSlow();
    food.update();
    // Starting at y 100, one round of fast, slow and normal updates leaves it at 105.
    assertEquals(105f, food.posY, 0f);
    food.vanish();
    assertEquals(8, caughtAfter(food, 0));
    Fallingobject bonus = new Fallingobject(100, 100, 10);
    bonus.vanish();
    assertEquals(9, caughtAfter(bonus, 1));
    Fallingobject bomb = new Fallingobject(100, 100, 8);
    bomb.vanish();
    assertEquals(6, caughtAfter(bomb, 2));
    Fallingobject falling = new Fallingobject(100, 100, 7);
    assertTrue(caughtAfter(falling, 0) < 0);
  }

  /** Updates until GameForm's check (0 caught, 1 bonus, 2 harmful) answers true; -1 if never. */
  static int caughtAfter(Fallingobject f, int which) {
    for (int i = 1; i <= 20; ++i) {
      // All three calls run every round, in this order, even though only one result is checked;
      // which picks the result that counts.
      boolean[] r = {f.updateFast(), f.updateSlow(), f.update()};
      if (r[which]) {
        return i;
      }
    }
    return -1;
  }
}
