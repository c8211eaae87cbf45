/*
 * Plays the whole game from the title to the end. First, on the game thread, it hides every stage
 * except the first stage of area 0. Then it clears stage 1-1 and taps through the result screens
 * until EndingForm is on top, and then until TitleForm comes back. The flag and save values are
 * checked between those two tap loops. The stage hiding has to happen before toGame, while the
 * title is on top.
 */
package net.pelratra.android.pakukai_ja;

import static net.pelratra.android.pakukai_ja.PlayStageTest.onGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import form.EndingForm;
import form.FormManager;
import form.GameForm;
import form.TitleForm;
import game.Area;
import main.AppData;

/** Job: the ending. With every other stage cleared, clearing stage 1-1 plays the ending, then the title comes back. */
@RunWith(RobolectricTestRunner.class)
public class EndingTest {

  @Test
  public void lastClearPlaysEndingThenTitle() throws Exception {
    Player p = new Player();
    p.start();
    assertTrue(p.waitForm(TitleForm.class, 20000));
    AppData data = AppData.getInstance();
    onGame(() -> {
      for (Area area : data.areas) {
        for (int s = 0; s < area.stages.length; ++s) {
          // Only the first stage of the area with id 0 keeps visible true, and every other stage
          // of every area is set false. This runs inside onGame so that it does not race a frame
          // on the game thread.
          area.stages[s].visible = area.id == 0 && s == 0;
        }
      }
    });
    GameForm game = PlayStageTest.toGame(p);
    data.setFlag(256 | 512 | 1024);
    // A straight-up drag from the ball, the same launch that PlayStageTest uses.
    p.step("drag 160 367 160 440");
    ClearResultTest.toResult(p, game);
    // The loop stops after at most 100 taps, so a form that never changes fails the waitForm below
    // instead of hanging.
    for (int i = 0; i < 100 && !(FormManager.getInstance().getCurrentForm() instanceof EndingForm); ++i) {
      p.step("tap 160 240");
    }
    assertTrue(p.waitForm(EndingForm.class, 1000));
    assertTrue(data.hasFlag(4096));
    // 6 is 2 | 4, so both of those bits of save value 14 must be set, and its other bits are
    // ignored.
    assertEquals(6, data.saveData.values[14] & 6);
    for (int i = 0; i < 100 && !(FormManager.getInstance().getCurrentForm() instanceof TitleForm); ++i) {
      p.step("tap 160 240");
    }
    assertTrue(p.waitForm(TitleForm.class, 1000));
    assertEquals(1, data.saveData.values[9]);
    p.stop();
  }
}
