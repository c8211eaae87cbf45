/*
 * Exercises the AppData singleton's save data through its public rules. These are stamina spent
 * and recovered by the clock in values[6], the weekly reset stamp in values[7], and a full save
 * then reload. Every test calls initialize first because the instance is shared across tests. Time
 * is moved by rewriting the stored stamps rather than by waiting.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the save data: stamina clock, weekly reset, save and load. */
@RunWith(RobolectricTestRunner.class)
public class AppDataTest {

  /**
   * One shared instance, so initialize at each test's start clears what earlier tests left.
   */
  AppData data = AppData.getInstance();

  int now() {
    return (int) AppData.getCurrentTime();
  }

  @Test
  public void staminaRecoversOnePointPer600sUpToFive() {
    data.initialize();
    int[] v = data.saveData.values;
    data.useStamina();
    data.useStamina();
    // the clock starts on the first point used
    assertEquals(3, data.getStamina());
    // values[6] holds the recovery clock's start, within a second of now.
    assertTrue(Math.abs(v[6] - now()) <= 1);
    // Moving the clock 650 s back earns one point for 600 s and leaves 50 s toward the next, so
    // 550 s remain, within a tolerance of 1.
    v[6] = now() - 650;
    data.updateFrame();
    assertEquals(4, data.getStamina());
    assertEquals(550, data.getStaminaRecoverySeconds(), 1);
    // 6000 s is worth ten points, but stamina stops at five and the countdown reads 0 once full.
    v[6] = now() - 6000;
    data.updateFrame();
    assertEquals(5, data.getStamina());
    assertTrue(data.isStaminaFull());
    assertEquals(0, data.getStaminaRecoverySeconds());
  }

  @Test
  public void newWeekOnceFromMonday() {
    data.initialize();
    assertFalse(data.isNewWeek());
    // values[7] stores the current week's start, seven days before the next reset.
    long monday = AppData.getNextResetTime() - 7 * 86400L;
    assertEquals(monday, data.saveData.values[7]);
    // With the stamp a week earlier isNewWeek is true once. Nothing else changes before the second
    // call, so that call itself moved the stamp.
    data.saveData.values[7] -= 7 * 86400;
    assertTrue(data.isNewWeek());
    assertFalse(data.isNewWeek());
  }

  @Test
  public void saveAndReloadRoundTrip() throws Exception {
    data.initialize();
    data.saveData.values[0] = 123;
    data.saveData.values[2] = 2;
    data.saveData.values[4] = 5;
    data.setFlag(2048);
    data.saveData.texts[6] = "log";
    data.areas[1].unlock();
    data.areas[0].startTime = 4567;
    data.areas[0].stages[3].timeStamp = 890;
    data.areas[0].stages[3].cellY = 3;
    // save writes to storage and initialize wipes the in-memory copy, so everything checked after
    // reload came from storage.
    data.save();
    data.initialize();
    data.reload();
    assertEquals(123, data.saveData.values[0]);
    // values[2] set to 2 is read back as the stamina count.
    assertEquals(2, data.getStamina());
    assertEquals(5, data.saveData.values[4]);
    assertTrue(data.hasFlag(2048));
    assertEquals("log", data.saveData.texts[6]);
    assertFalse(data.areas[1].locked);
    // Only area 1 was unlocked, so area 2 stays locked, and area 1's first stage is still not
    // enabled.
    assertTrue(data.areas[2].locked);
    assertEquals(4567, data.areas[0].startTime);
    assertEquals(890, data.areas[0].stages[3].timeStamp);
    assertEquals(3, data.areas[0].stages[3].cellY);
    assertFalse(data.areas[1].stages[0].enabled);
  }
}
