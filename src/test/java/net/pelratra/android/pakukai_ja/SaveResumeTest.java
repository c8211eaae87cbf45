/*
 * Drives the game through a Player from the title and checks two things across a simulated
 * restart. The first test leaves once during the opening, then plays into area 0 and starts a
 * stage. It then restarts and compares the reloaded AppData with the state the start left behind.
 * The second test pushes a form whose update throws, checks the error dialog, and after a restart
 * looks for the exception text in the save.
 */
package net.pelratra.android.pakukai_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import form.FormManager;
import form.GameForm;
import form.MyFormBase;
import form.OpeningForm;
import form.SelectAreaForm;
import form.SubForm;
import form.TitleForm;
import main.AppData;

/** Job: save and resume. Leaving and launching again keeps the progress; a crash is logged to the save. */
@RunWith(RobolectricTestRunner.class)
public class SaveResumeTest {

  @Test
  public void restartKeepsProgress() throws Exception {
    // Each Player drives one full launch: start must come before waitForm or step, and stop ends
    // it.
    Player player = new Player();
    player.start();
    assertTrue(player.waitForm(TitleForm.class, 30000));
    player.step("tap 160 320");
    assertTrue(player.waitForm(OpeningForm.class, 5000));
    // Leaving during the opening: the next start goes straight to the areas.
    player.step("restart");
    assertTrue(player.waitForm(TitleForm.class, 30000));
    player.step("tap 160 320");
    // After the restart the opening is not replayed; the first SubForm is a talk window that is
    // read away before the area list appears.
    assertTrue(player.waitForm(SubForm.class, 5000));
    player.readTalk();
    assertTrue(player.waitForm(SelectAreaForm.class, 5000));
    player.step("tap 160 150");
    assertTrue(player.waitForm(SubForm.class, 5000));
    player.readTalk();
    // Taps a stage cell and then the start button, as StageStartTest does, so one stamina is spent
    // and the area's coin count becomes 1.
    player.step("tap 50 195");
    player.step("tap 67 340");
    assertTrue(player.waitForm(GameForm.class, 5000));
    AppData data = AppData.getInstance();
    AppData.SaveData before = data.saveData;
    player.step("restart");
    assertTrue(player.waitForm(TitleForm.class, 30000));
    // Read back from the save, not the same objects.
    assertFalse(before == data.saveData);
    assertEquals(4, data.getStamina());
    // A positive recovery time shows that the spent stamina is still counting back up after the
    // reload.
    assertTrue(data.getStaminaRecoverySeconds() > 0);
    assertEquals(1, data.areas[0].coins);
    assertFalse(data.areas[0].locked);
    assertTrue(data.hasFlag(16));
    player.stop();
  }

  @Test
  public void crashIsLoggedAndShown() throws Exception {
    Player player = new Player();
    player.start();
    assertTrue(player.waitForm(TitleForm.class, 30000));
    // Opens a form with id 99 whose every update throws, so the next frame hits the exception.
    FormManager.getInstance().openSubForm(new MyFormBase(99) {
      @Override
      public boolean update() {
        throw new IllegalStateException("boom");
      }
    });
    // Gives the frame loop a second to catch the exception and open the error dialog that the next
    // lines read.
    player.idle(1000);
    TextView message = player.dialog().findViewById(android.R.id.message);
    assertEquals("エラーが発生しました。", message.getText().toString());
    player.step("button ok");
    // The dialog is dismissed before the restart; after the reload, text slot 6 of the save must
    // hold the exception message.
    player.step("restart");
    assertTrue(player.waitForm(TitleForm.class, 30000));
    assertTrue(AppData.getInstance().saveData.texts[6].contains("boom"));
    player.stop();
  }
}
