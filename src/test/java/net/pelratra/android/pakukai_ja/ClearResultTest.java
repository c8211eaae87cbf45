/*
 * Plays stage 1-1 to its clear through Player and checks the result. After PlayStageTest.toGame
 * starts the game, a drag from y 367 to 440 brings the clear. toResult taps through state 2, then
 * waits in state 4 until resultTotal is 0. The test checks the score formula, rank, coins and
 * best, and reads area 0's record straight from RecordStore to see the save. It then taps on until
 * the stage select is form 0, to see the best survive the screen change.
 */
package net.pelratra.android.pakukai_ja;

import static net.pelratra.android.pakukai_ja.PlayStageTest.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import form.FormManager;
import form.GameForm;
import form.SelectStageForm;
import game.Area;
import main.AppData;
import ralrarex.android.io.RecordStore;

/** Job: clear a stage. Stage 1-1's food block eaten: the result counts up, the best and coins are kept, stage 2 opens, all saved and still there on the stage select. */
@RunWith(RobolectricTestRunner.class)
public class ClearResultTest {

  @Test
  public void clearCountsUpKeepsBestAndOpensNextStage() throws Exception {
    Player p = new Player();
    p.start();
    GameForm game = PlayStageTest.toGame(p);
    AppData data = AppData.getInstance();
    data.setFlag(256 | 512 | 1024);
    // Coins are read before the drag so the reward can be measured below.
    int coins = data.saveData.values[0];
    p.step("drag 160 367 160 440");
    toResult(p, game);
    // For example, 200 bonus, 30 seconds left and 1 star give 200 + 3000 + 500 = 3700.
    assertEquals(game.bonusScore + GameForm.timeLeft * 100 + game.lineCount * 500, game.score);
    assertEquals(3, game.rank);
    // Coins grow by 5 plus itemTally.
    assertEquals(coins + 5 + game.itemTally, data.saveData.values[0]);
    assertEquals(game.score, data.areas[0].stages[0].timeStamp);
    assertFalse(data.areas[0].stages[1].enabled);
    // A fresh Area built from area 0's maps and cells, loaded from record (0, 0), shows what
    // reached storage rather than the in-memory copy.
    Area saved = new Area(0, AppData.stageMaps[0], AppData.stageCells[0]);
    saved.load(new ByteArrayInputStream(RecordStore.read(0, 0)));
    assertEquals(game.score, saved.stages[0].timeStamp);
    assertFalse(saved.stages[1].enabled);
    // Up to 100 taps; form 0 is checked because a dialog may sit over the stage select.
    for (int i = 0; i < 100 && !(FormManager.getInstance().getForm(0) instanceof SelectStageForm); ++i) {
      p.step("tap 160 240");
    }
    assertTrue(FormManager.getInstance().getForm(0) instanceof SelectStageForm);
    p.idle(1000);
    assertEquals(game.score, data.areas[0].stages[0].timeStamp);
    p.stop();
  }

  /** Waits for the clear, taps on to the result and waits until its total has counted up. */
  static void toResult(Player p, GameForm game) throws Exception {
    // Up to 300 passes: in state 2 a tap moves on, otherwise it idles 100 ms.
    for (int i = 0; i < 300 && state(game) != 4; ++i) {
      if (state(game) == 2) {
        p.step("tap 160 240");
      } else {
        p.idle(100);
      }
    }
    assertEquals(4, state(game));
    // resultTotal is back to 0 once the total has counted up, so this waits up to 30 s for that.
    for (int i = 0; i < 300 && game.resultTotal != 0; ++i) {
      p.idle(100);
    }
  }
}
