/*
 * Launches the app through Player on a fresh files directory. The first test checks that no rs0
 * store exists before launch, and that reaching the title created the save and set flag 8192. The
 * second breaks one resource name so loading fails, checks the failure SubForm's title, and checks
 * that closing it leaves BootForm on top. resourceNames is a static table, so the original name is
 * restored in finally.
 */
package net.pelratra.android.pakukai_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import form.BootForm;
import form.FormManager;
import form.SubForm;
import form.TitleForm;
import main.AppData;

/** Job: boot and load. Launching Main loads the resources and reaches the title. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

  @Test
  public void launchReachesTitle() throws Exception {
    File store = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rs0");
    // rs0 must not exist yet, so the save checked below is the one this run made.
    assertFalse(store.exists());
    Player player = new Player();
    player.start();
    assertTrue(player.waitForm(TitleForm.class, 30000));
    // The first run made the save and marked its first boot.
    assertTrue(AppData.getInstance().hasSaveData());
    assertTrue(AppData.getInstance().hasFlag(8192));
    player.stop();
  }

  @Test
  public void loadFailureShowsItsMessage() throws Exception {
    String name = AppData.resourceNames[1][9];
    // Pointing entry [1][9] at a file that is not there makes the load fail.
    AppData.resourceNames[1][9] = "rs/1/missing.dat";
    Player player = new Player();
    try {
      player.start();
      assertTrue(player.waitForm(SubForm.class, 30000));
      assertEquals("読み込みに失敗しました。", ((SubForm) FormManager.getInstance().getCurrentForm()).title);
      // Its one button closes the message; the boot stays stopped on the error.
      player.step("tap 160 330");
      assertTrue(player.waitForm(BootForm.class, 5000));
      // A further second of idling confirms boot does not resume after the message closes.
      player.idle(1000);
      assertTrue(FormManager.getInstance().getCurrentForm() instanceof BootForm);
    } finally {
      // Restored before stop, so tests that run later load the real file.
      AppData.resourceNames[1][9] = name;
      player.stop();
    }
  }
}
