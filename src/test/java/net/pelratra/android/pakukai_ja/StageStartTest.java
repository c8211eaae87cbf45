/*
 * Brings a returning player to the stage grid of area 0, then checks the stage detail tab. Skills
 * are bought from the coin balance in values[0] and refunded, and a start is refused for lack of
 * stamina or for a locked stage. The helpers share the player and data fields, and toStages must
 * run first in each test because it starts the player and sets data.
 */
package net.pelratra.android.pakukai_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import form.FormManager;
import form.GameForm;
import form.SelectStageForm;
import form.SubForm;
import form.TitleForm;
import main.AppData;

/** Job: stage detail and start. Skills bought with coins and refunded; the start costs 1 stamina. */
@RunWith(RobolectricTestRunner.class)
public class StageStartTest {

  /**
   * JUnit builds a new instance for each test, so each test gets its own Player and a fresh
   * launch.
   */
  Player player = new Player();
  /**
   * Null until toStages has run.
   */
  AppData data;

  /** Title to the stage grid of area 0, as a returning player (opening seen). */
  void toStages() throws Exception {
    player.start();
    assertTrue(player.waitForm(TitleForm.class, 30000));
    data = AppData.getInstance();
    data.setFlag(1 | 128); // opening and metal-Kairo talk seen
    player.step("tap 160 320");
    assertTrue(player.waitForm(SubForm.class, 5000));
    player.readTalk();
    player.step("tap 160 150");
    assertTrue(player.waitForm(SubForm.class, 5000));
    player.readTalk();
  }

  /**
   * The current form's name and tab, for example "SelectStageForm:1" for the stage detail.
   */
  String tab() {
    return FormManager.getInstance().getCurrentForm().toString();
  }

  /** The talk shown by a tap, read away. */
  String talkAfter(String tap) throws Exception {
    player.step(tap);
    assertTrue(player.waitForm(SubForm.class, 5000));
    return player.readTalk().get(0);
  }

  @Test
  public void startStage() throws Exception {
    toStages();
    // Tapping the first stage cell opens tab 1, the detail.
    player.step("tap 50 195");
    assertEquals("SelectStageForm:1", tab());
    // The skill at x 262 costs 10 coins, so the balance goes from 100 to 90; starting the stage
    // keeps the 90 and leaves coin3Active on.
    player.step("tap 262 340");
    assertEquals(90, data.saveData.values[0]);
    player.step("tap 67 340");
    assertTrue(player.waitForm(GameForm.class, 5000));
    assertTrue(SelectStageForm.coin3Active);
    assertEquals(90, data.saveData.values[0]);
    assertEquals(4, data.getStamina());
    assertEquals(1, data.areas[0].coins);
    assertFalse(data.areas[0].stages[0].newMark);
    player.stop();
  }

  @Test
  public void skillsRefundAndStartChecks() throws Exception {
    toStages();
    player.step("tap 50 195");
    // The skill at x 138 costs 5 and the one at x 200 costs 10, giving 100 − 5 − 10 = 85; tapping
    // the first again refunds 5, giving 90.
    player.step("tap 138 340");
    player.step("tap 200 340");
    assertEquals(85, data.saveData.values[0]);
    player.step("tap 138 340");
    assertEquals(90, data.saveData.values[0]);
    // back to the grid refunds what is still on
    player.step("tap 290 123");
    assertEquals("SelectStageForm:0", tab());
    // Leaving the detail refunds the 10-coin skill that is still on, so the balance returns to
    // 100.
    assertEquals(100, data.saveData.values[0]);
    player.step("tap 50 195");
    // With 3 coins the 5-coin skill cannot be bought: the shortage talk shows, the balance stays 3
    // and the skill stays off.
    data.saveData.values[0] = 3;
    assertEquals("啊・・・硬币不足・・", talkAfter("tap 138 340"));
    assertEquals(3, data.saveData.values[0]);
    assertFalse(SelectStageForm.coin1Active);
    // Zero stamina makes the start show the recovery talk and stay on tab 1 without spending
    // anything.
    data.saveData.values[2] = 0;
    assertTrue(talkAfter("tap 67 340").startsWith("体力恢复中"));
    assertEquals("SelectStageForm:1", tab());
    assertEquals(0, data.getStamina());
    // stage 6 waits for 3 stars, as after clearing stage 5 with fewer
    data.saveData.values[2] = 5;
    // Locks stage index 5; its cell still opens the detail, but the start is refused and the
    // stamina stays at 5.
    data.areas[0].stages[5].locked = true;
    player.step("tap 290 123");
    player.step("tap 127 290");
    assertEquals("SelectStageForm:1", tab());
    assertTrue(talkAfter("tap 67 340").startsWith("不够呢"));
    assertEquals("SelectStageForm:1", tab());
    assertEquals(5, data.getStamina());
    player.stop();
  }
}
