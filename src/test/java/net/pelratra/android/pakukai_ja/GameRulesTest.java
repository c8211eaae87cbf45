/*
 * Checks GameForm's rules by calling update() directly on the game thread through onGame, after
 * launch() has reached stage 1-1, launched the ball and parked it. catchDrop puts a falling object
 * just above the shovel and runs 12 updates so it is caught. Static fields such as ralrarexGauge,
 * timeLeftMs, lives and health are set straight away to reach each rule quickly. Because those
 * fields are static, each check sets the values it depends on.
 */
package net.pelratra.android.pakukai_ja;

import static net.pelratra.android.pakukai_ja.PlayStageTest.onGame;
import static net.pelratra.android.pakukai_ja.PlayStageTest.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import form.FormManager;
import form.GameForm;
import form.SubForm;
import game.Block;
import game.Fallingobject;
import game.Kairokun;
import main.AppData;

/** GameForm's rules, stepped on the game thread in a launched stage 1-1: drops, gauge and split, hurry, boards, game-over causes. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

  /**
   * Set by launch() and used by every helper, so launch must run first.
   */
  GameForm game;

  /** Launches stage 1-1 and parks the ball mid-field, standing still. */
  void launch(Player p) throws Exception {
    p.start();
    game = PlayStageTest.toGame(p);
    p.step("drag 160 367 200 440");
    assertEquals(1, state(game));
    AppData.getInstance().setFlag(256 | 512 | 1024);
    park();
  }

  void park() {
    Kairokun k = game.kairokuns.get(0);
    // (120, 220) is the mid-field spot, and zero velocity keeps the ball from moving there between
    // the steps a check runs.
    k.position[0] = 120;
    k.position[1] = 220;
    k.velocity[0] = 0;
    k.velocity[1] = 0;
  }

  void steps(int n) {
    try {
      for (int i = 0; i < n; ++i) {
        // update() declares a checked exception; wrapping it lets steps run inside the Runnable
        // given to onGame.
        game.update();
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Drops one item onto the shovel and runs the updates its catch takes. */
  void catchDrop(int type) {
    // The object starts 20 px right of and 10 px above the shovel position, close enough to be
    // caught within the 12 updates below.
    game.fallingObjects.add(new Fallingobject(game.paddlePos[0] + 20, game.paddlePos[1] - 10, type));
    steps(12);
  }

  @Test
  public void dropsGaugeSplitHurryBoardsAndBrokenShovel() throws Exception {
    Player p = new Player();
    launch(p);
    onGame(() -> {
      catchDrop(7);
      assertEquals(1, GameForm.ralrarexGauge);
      // One below the maximum, so the next catch fills the gauge and raises Kairokun.alert.
      GameForm.ralrarexGauge = GameForm.ralrarexMax - 1;
      catchDrop(7);
      assertTrue(Kairokun.alert);
      park();
    });
    // a full gauge: tapping Kairo-kun splits him
    p.step("tap 160 293");
    // A full gauge splits the ball into ralrarexMax balls and resets the gauge to 0.
    assertEquals(GameForm.ralrarexMax, game.kairokuns.size());
    assertEquals(0, GameForm.ralrarexGauge);
    onGame(() -> {
      Kairokun first = game.kairokuns.get(0);
      // Back to a single ball, so the later steps deal with one parked Kairokun.
      game.kairokuns.clear();
      game.kairokuns.add(first);
      park();
      // 2000 ms below the maximum; catching type 5 must bring timeLeft back up to maxTime.
      GameForm.timeLeftMs = GameForm.maxTime * 1000 - 2000;
      game.tickMs = 0;
      catchDrop(5);
      assertEquals(GameForm.maxTime, GameForm.timeLeft);
      int health = GameForm.health;
      game.bonusScore = 1000;
      catchDrop(8);
      // Catching type 8 costs exactly one health.
      assertEquals(health - 1, GameForm.health);
      // With 31 s left, 21 updates must bring timeLeft to 30 and put the ball in state 8.
      GameForm.timeLeftMs = 31000;
      game.tickMs = 0;
      steps(21);
      assertEquals(30, GameForm.timeLeft);
      assertEquals(8, game.kairokuns.get(0).state);
    });
    onGame(() -> {
      // the 4th block in a chain drops the +1000 bonus
      game.chainCount = 3;
      Kairokun k = game.kairokuns.get(0);
      k.position[1] = 0;
      for (Block b : GameForm.blocks) {
        // Each match raises the bar to that block's y + 38, so the loop ends on an inactive block
        // of kind below 4 with the largest y. The ball is placed 38 below that block's y and 13
        // right of its x.
        if (b.kind < 4 && !b.active && b.y + 38 >= k.position[1]) {
          k.position[0] = b.x + 13;
          k.position[1] = b.y + 38;
        }
      }
      // Moving up at 7 per update, the ball hits that block within the single update below.
      k.velocity[1] = -7;
      steps(1);
      assertEquals(4, game.chainCount);
      assertEquals(10, ((Fallingobject) game.fallingObjects.lastElement()).type);
      int s = 0;
      // Finds the first stage of area 0 that has at least two boards.
      while (AppData.stageMaps[0][s].length < 2) {
        ++s;
      }
      game.stageIndex = s;
      game.boardIndex = 1;
      GameForm.blocks.clear();
      GameForm.blockEffects.clear();
      // With no blocks left, 40 updates must move to board 2, refill the blocks and add 500 to the
      // bonus.
      game.remainingBlocks = 0;
      int bonus = game.bonusScore;
      park();
      steps(40);
      assertEquals(2, game.boardIndex);
      assertTrue(!GameForm.blocks.isEmpty());
      assertEquals(bonus + 500, game.bonusScore);
      // With no lives and no health, the updates must end in state 3 within 100 steps.
      GameForm.lives = 0;
      GameForm.health = 0;
      park();
      for (int i = 0; i < 100 && state(game) != 3; ++i) {
        steps(1);
      }
      assertEquals(3, state(game));
    });
    p.stop();
  }

  @Test
  public void tutorialInOrderThenTimeOutEndsTheGame() throws Exception {
    Player p = new Player();
    launch(p);
    onGame(() -> {
      // Clearing flag 256 and raising the alert must pause the game and put a tip window on top
      // within 500 ms.
      AppData.getInstance().clearFlag(256);
      Kairokun.alert = true;
    });
    p.idle(500);
    assertTrue(GameForm.paused);
    // Only the start of the tip's first line is compared.
    assertTrue(((SubForm) FormManager.getInstance().getCurrentForm()).lines[0].startsWith("\u6512\u9f504"));
    onGame(() -> {
      GameForm.paused = false;
      // Time at zero ends the game in state 3 even with lives left, as the last assertion checks.
      GameForm.timeLeftMs = 0;
      for (int i = 0; i < 100 && state(game) != 3; ++i) {
        steps(1);
      }
      assertEquals(3, state(game));
      assertTrue(GameForm.lives > 0);
    });
    p.stop();
  }
}
