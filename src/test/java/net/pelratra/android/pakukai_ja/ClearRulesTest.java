/*
 * Reuses one game of stage 1-1 for several clears. clearAs forces GameForm into state 2 through
 * reflection and sets the stage index, lives, stars and ticks. It runs a setup on the save, then
 * taps until resultTotal turns positive. Each clear is scored as stage s of area 0, covering rank,
 * stars, bests, coins, a star-gated stage and the last stage opening area 2. The steps build on
 * each other: stage 0's best and stars from the first clear are read by the second, and the star
 * total in values[8] carries into the gated-stage checks.
 */
package net.pelratra.android.pakukai_ja;

import static net.pelratra.android.pakukai_ja.PlayStageTest.onGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import form.FormManager;
import form.GameForm;
import form.SelectAreaForm;
import game.Area;
import game.Stage;
import main.AppData;

/**
 * GameForm's clear rules (state 2, on the tap): rank, stars, bests, coins, next stage / waiting for
 * stars / next area, and where the result leads. Stage 1-1's game is put in the clear state as
 * another stage of area 1.
 */
@RunWith(RobolectricTestRunner.class)
public class ClearRulesTest {

  Player p = new Player();
  GameForm game;
  AppData data;

  /** Clears as stage s with these lives left and stars, after setting the save up; returns the stage. */
  Stage clearAs(int s, int lives, int stars, Runnable save) throws Exception {
    onGame(() -> {
      try {
        // fadeState and setState are private, so reflection reaches them; state 2 is where the
        // clear waits for a tap.
        Field fade = GameForm.class.getDeclaredField("fadeState");
        fade.setAccessible(true);
        fade.setInt(game, -1);
        Method setState = GameForm.class.getDeclaredMethod("setState", int.class);
        setState.setAccessible(true);
        setState.invoke(game, 2);
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException(e);
      }
      // These are set inside the same onGame call as the state change, so the tap that scores the
      // clear sees them together.
      game.stageIndex = s;
      GameForm.lives = lives;
      game.lineCount = stars;
      game.stateTicks = 30;
      // The previous clear's pending score, total and record flag are cleared so they cannot pass
      // this clear's checks.
      game.pendingScore = 0;
      game.resultTotal = 0;
      game.newRecord = false;
      save.run();
    });
    // resultTotal turning positive shows the tap's clear scoring ran; 30 taps at most.
    for (int i = 0; i < 30 && game.resultTotal == 0; ++i) {
      p.step("tap 160 240");
    }
    assertTrue(game.resultTotal > 0);
    return data.areas[0].stages[s];
  }

  @Test
  public void rankStarsBestsAndUnlocks() throws Exception {
    p.start();
    game = PlayStageTest.toGame(p);
    data = AppData.getInstance();
    Area area = data.areas[0];
    // no life lost and 3 stars: rank 4; the stars join the total; a higher result is the new best
    Stage stage = clearAs(0, 2, 3, () -> area.stages[0].timeStamp = 1);
    assertEquals(4, game.rank);
    assertEquals(3, stage.cellY);
    // values[8] now holds 3, the stars added to the total.
    assertEquals(3, data.saveData.values[8]);
    assertTrue(game.newRecord);
    assertEquals(game.bonusScore + GameForm.timeLeft * 100 + 3 * 500, stage.timeStamp);
    assertEquals(5, game.coinBonus);
    // one life lost, a lower result: rank 2, the bests stay, a replay pays 1 coin
    clearAs(0, 1, 0, () -> area.stages[0].timeStamp = 1000000);
    assertEquals(2, game.rank);
    assertEquals(1000000, stage.timeStamp);
    assertFalse(game.newRecord);
    assertEquals(4, stage.bonus);
    assertEquals(3, stage.cellY);
    assertEquals(1, game.coinBonus);
    // stage 6 needs 3 stars: with 2, clearing stage 5 (two lives lost: rank 1) leaves it waiting
    clearAs(4, 0, 0, () -> data.saveData.values[8] = 2);
    assertEquals(1, game.rank);
    assertTrue(area.stages[5].locked);
    assertTrue(area.stages[5].enabled);
    // a star earned on another stage opens it
    clearAs(1, 2, 1, () -> { });
    assertFalse(area.stages[5].locked);
    assertFalse(area.stages[5].enabled);
    // stage 12 opens area 2; all cleared but the ending already seen: no ending, back to the areas
    clearAs(11, 2, 0, () -> {
      for (Area a : data.areas) {
        for (Stage st : a.stages) {
          st.visible = false;
        }
      }
      data.setFlag(4096);
    });
    assertFalse(data.areas[1].locked);
    assertFalse(data.areas[1].stages[0].enabled);
    for (int i = 0; i < 100 && !(FormManager.getInstance().getForm(0) instanceof SelectAreaForm); ++i) {
      p.step("tap 160 240");
    }
    assertTrue(FormManager.getInstance().getForm(0) instanceof SelectAreaForm);
    p.stop();
  }
}
