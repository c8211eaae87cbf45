/*
 * Starts the app, taps the title into the opening, then either taps through it or presses Back,
 * and expects the game form either way. startOpening is shared, so both tests begin from the same
 * first-start state.
 */
package net.pelratra.android.pakukai_ja;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import form.FormManager;
import form.GameForm;
import form.OpeningForm;
import form.TitleForm;

/** Job: the opening on the first start. Taps go through its four scenes; Back skips it. Both lead into the game. */
@RunWith(RobolectricTestRunner.class)
public class OpeningTest {

  @Test
  public void tapsGoThroughTheScenesIntoTheGame() throws Exception {
    Player player = startOpening();
    // Each scene takes a tap once its "next" mark shows; the last one fades into the game.
    int taps = 0;
    // Bounded at 60 taps of about a second each, so a scene that never moves on fails the waitForm
    // below instead of looping.
    while (!(FormManager.getInstance().getCurrentForm() instanceof GameForm) && taps < 60) {
      player.step("tap 160 240");
      player.idle(700);
      taps++;
    }
    assertTrue(player.waitForm(GameForm.class, 3000));
    // At least one tap for each of the four scenes.
    assertTrue(taps >= 4);
    player.stop();
  }

  @Test
  public void backSkipsIntoTheGame() throws Exception {
    Player player = startOpening();
    player.step("back");
    assertTrue(player.waitForm(GameForm.class, 3000));
    player.stop();
  }

  static Player startOpening() throws Exception {
    Player player = new Player();
    player.start();
    assertTrue(player.waitForm(TitleForm.class, 30000));
    // The tap at y 320 on the title must bring up OpeningForm.
    player.step("tap 160 320");
    assertTrue(player.waitForm(OpeningForm.class, 5000));
    return player;
  }
}
