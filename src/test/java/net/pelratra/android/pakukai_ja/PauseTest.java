/*
 * Launches the ball in stage 1-1, taps the pause button and answers the quit prompt. It then
 * checks that the title is the only form left, that stamina equals the value read before the
 * launch, and that the abandoned game is still in play state 1.
 */
package net.pelratra.android.pakukai_ja;

import static net.pelratra.android.pakukai_ja.PlayStageTest.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import form.FormManager;
import form.GameForm;
import form.SubForm;
import form.TitleForm;
import main.AppData;

/** Job: pause, then quit to the menu through the yes/no prompt; stamina is not refunded. */
@RunWith(RobolectricTestRunner.class)
public class PauseTest {

  @Test
  public void pauseAndQuitToMenu() throws Exception {
    Player p = new Player();
    p.start();
    GameForm game = PlayStageTest.toGame(p);
    // Read after entering the game but before the launch, so the comparison covers both the launch
    // and the quit.
    int stamina = AppData.getInstance().saveData.values[2];
    p.step("drag 160 367 200 440");
    p.step("tap 265 15");
    assertTrue(GameForm.paused);
    p.step("tap 80 267");
    assertTrue(FormManager.getInstance().getCurrentForm() instanceof SubForm);
    p.step("tap 117 281");
    assertTrue(p.waitForm(TitleForm.class, 5000));
    p.idle(500);
    assertEquals(1, FormManager.getInstance().getFormCount());
    assertEquals(stamina, AppData.getInstance().saveData.values[2]);
    // The left-behind GameForm stays in state 1; quitting does not move it to game over.
    assertEquals(1, state(game));
    p.stop();
  }
}
