/*
 * Drives single Block instances through assignState and then one advance check, counting the calls
 * until the check first reports true. That count is what GameForm's block loop would see as
 * updates before the block is gone. GameForm.hardMode is a static shared with other tests, so
 * soft() resets it after every test.
 */
package game;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import form.GameForm;

import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Block kinds: what a hit does and after how many updates GameForm's checks report the block gone. */
@RunWith(RobolectricTestRunner.class)
public class BlockRulesTest {

  /**
   * Runs after each test so that the static hardMode set in iceBreaksOnlyWithTheMetalSkill does
   * not leak into later tests.
   */
  @After
  public void soft() {
    GameForm.hardMode = false;
  }

  static Block block(int kind) {
    // Every kind is built with the same position and rectangle, so the counts below depend on the
    // kind alone.
    return new Block(kind, 0, 0, false, false, new RectF(0, 54, 26, 80));
  }

  /** Updates until check is true (at most 40), as GameForm's block loop does; -1 if never. */
  static int updatesUntil(Block b, Predicate<Block> check) {
    // One pass is one update, and the check itself advances the block, so calling it is the step.
    // A return of 1 means the first call already reported true.
    for (int i = 1; i <= 40; ++i) {
      if (check.test(b)) {
        return i;
      }
    }
    return -1;
  }

  @Test
  public void eachKindLeavesByItsOwnCheck() {
    Block food = block(0);
    assertEquals(80, food.height);
    food.assignState();
    assertEquals(8, updatesUntil(food, Block::advanceFlash));
    Block item = block(5);
    item.assignState();
    assertEquals(18, updatesUntil(item, Block::advanceSpin));
    Block star = block(10);
    star.assignState();
    assertEquals(16, updatesUntil(star, Block::advanceBurst));
    Block wairo = block(4);
    wairo.assignState();
    assertEquals(17, updatesUntil(wairo, Block::advanceSpark));
  }

  @Test
  public void numberBlockCountsDown() {
    Block number = block(8);
    number.assignState();
    // Kind 8 drops to 7 after the first assignState but only to 6 after two more, so not every
    // call lowers it.
    assertEquals(7, number.kind);
    number.assignState();
    number.assignState();
    assertEquals(6, number.kind);
    assertEquals(8, updatesUntil(number, Block::advancePulse));
  }

  @Test
  public void iceBreaksOnlyWithTheMetalSkill() {
    Block ice = block(9);
    ice.assignState();
    // Without hardMode none of the three checks fires within the 40-update limit, so the ice block
    // stays.
    assertEquals(-1, updatesUntil(ice, b -> b.advanceGlow() || b.advanceFlash() || b.advancePulse()));
    // With the static flag on, a second assignState makes the same block leave after 8 glow
    // updates. A number block still leaves after 8 pulse updates, unchanged by the flag.
    GameForm.hardMode = true;
    ice.assignState();
    assertEquals(8, updatesUntil(ice, Block::advanceGlow));
    Block number = block(8);
    number.assignState();
    assertEquals(8, updatesUntil(number, Block::advancePulse));
  }
}
