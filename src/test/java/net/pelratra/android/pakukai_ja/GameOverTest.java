/*
 * Launches stage 1-1 and then runs up to 600 rounds of 100 ms. In each round it relaunches when
 * the game is back in aim state 0, and otherwise drags the shovel to the side away from the first
 * ball so every ball is lost. It expects game-over state 3 with no lives left, and a tap after the
 * end sequence must lead to a menu form.
 */
package net.pelratra.android.pakukai_ja;

import static net.pelratra.android.pakukai_ja.PlayStageTest.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import form.GameForm;
import form.SelectAreaForm;

/** Job: game over. Every ball is lost with the shovel kept away; a tap then returns to the menu. */
@RunWith(RobolectricTestRunner.class)
public class GameOverTest {

  @Test
  public void losingEveryBallEndsTheGame() throws Exception {
    Player p = new Player();
    p.start();
    GameForm game = PlayStageTest.toGame(p);
    for (int i = 0; i < 600 && state(game) != 3; ++i) {
      if (state(game) == 0) {
        p.step("drag 160 367 200 440");
      } else if (!game.kairokuns.isEmpty()) {
        // keep the shovel at the edge away from the ball
        boolean left = game.kairokuns.get(0).position[0] < 120;
        if (left == game.paddlePos[0] < 120) {
          // The 50 ms drag carries the shovel to the far edge of the other side: x 315 when the
          // ball is on the left, x 5 when it is on the right.
          p.step(left ? "drag 310 400 315 400 50" : "drag 10 400 5 400 50");
        }
      }
      p.idle(100);
    }
    assertEquals(3, state(game));
    assertEquals(0, GameForm.lives);
    p.idle(4000);
    p.step("tap 160 240");
    // Either the area select or a SubForm on top passes.
    assertTrue(p.waitForm(SelectAreaForm.class, 5000) || p.waitForm(form.SubForm.class, 100));
    p.stop();
  }
}
