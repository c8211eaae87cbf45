/*
 * Walks a returning player from the title into area 0 twice. On the first entry the stored time is
 * pushed back a week, so the weekly reset runs. That reset moves the area's times, and the first
 * tip ends the arrival talk. On the same visit, the test checks that SELECT and a locked stage
 * leave the grid as it is, and that the middle button opens the records window. The second entry
 * comes in the same week: it shows the next tip and must leave the times alone.
 */
package net.pelratra.android.pakukai_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import data.EventString;
import form.FormManager;
import form.SelectAreaForm;
import form.SelectStageForm;
import form.SubForm;
import form.TitleForm;
import game.Area;
import main.AppData;

/** Job: choose a stage. Weekly reset on a new week only, one tip per arrival, SELECT before a tap, closed stages, area records. */
@RunWith(RobolectricTestRunner.class)
public class StageSelectTest {

  @Test
  public void chooseStage() throws Exception {
    Player player = new Player();
    player.start();
    assertTrue(player.waitForm(TitleForm.class, 30000));
    AppData data = AppData.getInstance();
    data.setFlag(1); // a returning player: the opening was seen
    player.step("tap 160 320");
    assertTrue(player.waitForm(SubForm.class, 5000));
    player.readTalk();
    Area area = data.areas[0];
    // results of last week
    data.saveData.values[7] -= 7 * 86400;
    // With startTime 500, playTime 400 and stage 0's timeStamp 500, the reset must give totalTime
    // 500 and bestTime 400 and set the rest to 0.
    area.startTime = 500;
    area.playTime = 400;
    area.stages[0].timeStamp = 500;
    player.step("tap 160 150");
    assertTrue(player.waitForm(SubForm.class, 5000));
    List<String> talk = player.readTalk();
    // The tip is the last talk line, and values[19] moves to 1 after one tip.
    assertEquals(EventString.messages[0], talk.get(talk.size() - 1));
    assertEquals(1, data.saveData.values[19]);
    assertEquals(0, area.startTime);
    assertEquals(500, area.totalTime);
    assertEquals(0, area.playTime);
    assertEquals(400, area.bestTime);
    assertEquals(0, area.stages[0].timeStamp);
    // SELECT before a stage is tapped keeps the grid
    player.step("key DPAD_CENTER");
    // toString gives the form and its tab: tab 0 is the grid and tab 1 the stage detail, as
    // StageStartTest shows.
    assertEquals("SelectStageForm:0", FormManager.getInstance().getCurrentForm().toString());
    // stage 2 is not reached yet
    player.step("tap 127 193");
    assertEquals("SelectStageForm:0", FormManager.getInstance().getCurrentForm().toString());
    // the middle button: the records explanation once, then the area records
    player.step("tap 160 400");
    player.readTalk();
    // The records window is the SubForm in mode 7, reached after the explanation talk is read.
    assertEquals(7, ((SubForm) FormManager.getInstance().getCurrentForm()).mode);
    player.step("back");
    assertTrue(player.waitForm(SelectStageForm.class, 5000));
    // back and in again in the same week: the next tip, no reset
    area.startTime = 300;
    player.step("tap 70 400");
    assertTrue(player.waitForm(SelectAreaForm.class, 5000));
    player.step("tap 160 150");
    assertTrue(player.waitForm(SubForm.class, 5000));
    assertEquals(EventString.messages[1], player.readTalk().get(0));
    assertEquals(300, area.startTime);
    player.stop();
  }
}
