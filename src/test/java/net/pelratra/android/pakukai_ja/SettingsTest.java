/*
 * Opens the settings window from the title's soft key and changes the BGM, SE and vibration
 * settings. Each change is checked twice: in the live values array and in the sound channels,
 * which are read by reflection from the SoundPlayer instance. After each close, the stored record
 * is read directly, which proves that closing the window wrote the values.
 */
package net.pelratra.android.pakukai_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import form.FormManager;
import form.SubForm;
import form.TitleForm;
import main.AppData;
import ralrarex.android.io.RecordStore;
import ralrarex.android.ui.SoundPlayer;

/**
 * Job: settings from the title's soft key. Vibration, BGM and SE levels change the sound
 * channels and are saved when the window closes (its close button or Back).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  @Test
  public void settingsChangeTheChannelsAndAreSavedOnClose() throws Exception {
    Player player = new Player();
    player.start();
    assertTrue(player.waitForm(TitleForm.class, 30000));
    // Holds the array itself, so the waitFor lambdas see the settings form's changes as they
    // happen.
    int[] values = AppData.getInstance().saveData.values;
    player.step("tap 285 25");
    assertTrue(player.waitForm(SubForm.class, 3000));
    // The soft key must open a SubForm in mode 9.
    assertEquals(9, ((SubForm) FormManager.getInstance().getCurrentForm()).mode);
    player.step("tap 290 169"); // BGM's right arrow: 3 -> 4
    assertTrue(player.waitFor(() -> values[3] == 4, 3000));
    // Channel 0's volume is the BGM level times 51, so level 4 gives 204.
    assertEquals(4 * 51, ((int[]) sound("volumes"))[0]);
    player.step("tap 160 201"); // SE slider's left end: 0 mutes
    assertTrue(player.waitFor(() -> values[4] == 0, 3000));
    assertTrue(((boolean[]) sound("muted"))[1]);
    player.step("tap 236 137"); // vibration OFF is stored as 0
    assertTrue(player.waitFor(() -> values[16] == 0, 3000));
    player.step("tap 295 89"); // close button
    assertTrue(player.waitForm(TitleForm.class, 3000));
    // These values come from the stored record, not from memory, so they only match if the close
    // saved them.
    assertEquals(4, saved(3));
    assertEquals(0, saved(4));
    assertEquals(0, saved(16));

    player.step("tap 285 25");
    assertTrue(player.waitForm(SubForm.class, 3000));
    player.step("tap 120 169"); // BGM's left arrow: 4 -> 3
    assertTrue(player.waitFor(() -> values[3] == 3, 3000));
    // Back closes the window just as the close button does, and it must save too: level 3 is read
    // back from the record.
    player.step("back");
    assertTrue(player.waitForm(TitleForm.class, 3000));
    assertEquals(3, saved(3));
    player.stop();
  }

  /**
   * Reads record 1 of store 0 as a run of 4-byte big-endian ints and returns the one at index;
   * index 3, for example, skips 12 bytes first.
   */
  static int saved(int index) throws Exception {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordStore.read(0, 1)));
    in.skipBytes(index * 4);
    return in.readInt();
  }

  /**
   * Reads a named field of the SoundPlayer instance by reflection, making it accessible first;
   * callers cast the result to the field's array type.
   */
  static Object sound(String name) throws Exception {
    Field f = SoundPlayer.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(SoundPlayer.getInstance());
  }
}
