/*
 * Holds the stage-play check and the helpers other tests import: toGame, state and onGame.
 * aimLaunchMoveAndEat launches the ball, drags the shovel far left, then relaunches whenever the
 * ball is back in aim until points appear. state parses GameForm's toString. onGame posts code
 * through FormManager's private post, so it runs on the game thread, and any failure there is
 * passed back to the test thread.
 */
package net.pelratra.android.pakukai_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import form.FormManager;
import form.GameForm;
import form.TitleForm;

/** Job: play a stage. Drag from the ball to aim, release to launch (straight up eats 1-1's food block); the shovel follows the finger. */
@RunWith(RobolectricTestRunner.class)
public class PlayStageTest {

  @Test
  public void aimLaunchMoveAndEat() throws Exception {
    Player p = new Player();
    p.start();
    GameForm game = toGame(p);
    assertEquals(0, state(game));
    p.step("drag 160 367 160 440");
    assertEquals(1, state(game));
    p.step("drag 160 400 60 400");
    // A drag 100 px to the left from x 160 must leave the shovel below x 20.
    assertTrue(game.paddlePos[0] < 20);
    // Up to 300 rounds of 100 ms, relaunching after each lost ball.
    for (int i = 0; i < 300 && game.displayPoints == 0; ++i) {
      if (state(game) == 0) {
        p.step("drag 160 367 160 440");
      }
      p.idle(100);
    }
    assertTrue(game + " " + GameForm.blocks.size(), game.displayPoints > 0);
    p.stop();
  }

  /** Title, 开始游戏, then taps through the opening into stage 1-1. */
  static GameForm toGame(Player p) throws Exception {
    assertTrue(p.waitForm(TitleForm.class, 20000));
    // The tap at y 313 starts the game, and the loop taps through the opening at most 80 times.
    p.step("tap 160 313");
    for (int i = 0; i < 80 && !(FormManager.getInstance().getCurrentForm() instanceof GameForm); ++i) {
      p.step("tap 160 240");
    }
    assertTrue(p.waitForm(GameForm.class, 5000));
    // One more second for the stage to settle before it is returned.
    p.idle(1000);
    return (GameForm) FormManager.getInstance().getCurrentForm();
  }

  /** GameForm's state: 0 aim, 1 play, 2 clear, 3 game over, 4 result. */
  static int state(GameForm game) {
    String s = game.toString();
    // Reads the integer between the first ':' and the first ','; for example, a toString of
    // name:1,rest gives 1.
    return Integer.parseInt(s.substring(s.indexOf(':') + 1, s.indexOf(',')));
  }

  /** Runs r on the game thread between two frames and waits for it. */
  static void onGame(Runnable r) throws Exception {
    CountDownLatch done = new CountDownLatch(1);
    Throwable[] failed = new Throwable[1];
    // post is declared on the library's FormManager class, and getDeclaredMethod only sees that
    // class's own methods, so the lookup is made there.
    Method post = ralrarex.android.form.FormManager.class.getDeclaredMethod("post", Runnable.class);
    post.setAccessible(true);
    post.invoke(FormManager.getInstance(), (Runnable) () -> {
      try {
        r.run();
      } catch (Throwable t) {
        // Errors thrown on the game thread are caught, so they reach the test thread instead of
        // being lost.
        failed[0] = t;
      } finally {
        done.countDown();
      }
    });
    // If no frame runs the task within 10 seconds, the test fails instead of hanging.
    assertTrue(done.await(10, TimeUnit.SECONDS));
    if (failed[0] != null) {
      // The cause is wrapped, so the failure shows the game thread's stack.
      throw new AssertionError(failed[0]);
    }
  }
}
