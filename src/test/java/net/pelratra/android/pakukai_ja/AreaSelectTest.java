/*
 * Walks one Player session from the title to the stage select. Setting flag 1 before the tap makes
 * the title lead to a three-page talk and then the area screen. The test checks that a locked area
 * ignores taps and that the right key opens a SubForm in mode 8, which back closes. Unlocking area
 * 1 while the area screen shows must bring up its notice and set flag 16384, and a tap then
 * selects the area.
 */
package net.pelratra.android.pakukai_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import form.FormManager;
import form.SelectAreaForm;
import form.SelectStageForm;
import form.SubForm;
import form.TitleForm;
import main.AppData;

/** Job: choose an area. First-visit story, locked areas, the records window, an unlock notice. */
@RunWith(RobolectricTestRunner.class)
public class AreaSelectTest {

  @Test
  public void chooseArea() throws Exception {
    Player player = new Player();
    player.start();
    assertTrue(player.waitForm(TitleForm.class, 30000));
    AppData data = AppData.getInstance();
    data.setFlag(1); // a returning player: the opening was seen
    // A tap in the middle of the title moves on; the talk SubForm comes next.
    player.step("tap 160 320");
    assertTrue(player.waitForm(SubForm.class, 5000));
    List<String> talk = player.readTalk();
    assertEquals(3, talk.size());
    assertEquals("被歪罗君抢走了身体!!", talk.get(0));
    assertTrue(player.waitForm(SelectAreaForm.class, 5000));
    // area 1 is locked: tapping it does nothing
    player.step("tap 160 250");
    // selectedArea is static and stays 0 after the tap on the locked area.
    assertEquals(0, SelectAreaForm.selectedArea);
    assertTrue(FormManager.getInstance().getCurrentForm() instanceof SelectAreaForm);
    // the right key opens the game records
    player.step("key DPAD_RIGHT");
    assertEquals(8, ((SubForm) FormManager.getInstance().getCurrentForm()).mode);
    player.step("back");
    assertTrue(player.waitForm(SelectAreaForm.class, 5000));
    // area 1 opens: its notice shows once, then it can be chosen
    data.areas[1].unlock();
    assertTrue(player.waitForm(SubForm.class, 5000));
    assertEquals("第一个战斗区域开放了哦!!赶紧挑战吧。", player.readTalk().get(0));
    assertTrue(data.hasFlag(16384));
    player.step("tap 160 250");
    assertEquals(1, SelectAreaForm.selectedArea);
    // the stage select comes up (its arrival tip may show over it)
    assertTrue(player.waitFor(() -> FormManager.getInstance().getForm(0) instanceof SelectStageForm, 5000));
    player.stop();
  }
}
