/*
 * Checks the title menu rows with a Player. Two rows must fire ACTION_VIEW intents for the help
 * and site addresses in Config. The start row must show the opening and set flag 1 on the first
 * start, and must go to the area list once flag 1 is set.
 */
package net.pelratra.android.pakukai_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;

import form.FormManager;
import form.OpeningForm;
import form.SelectAreaForm;
import form.TitleForm;
import main.AppData;
import ralrarex.common.cfg.Config;

/** Job: the title menu. 游戏方法 and 网站 open their pages; 开始游戏 starts with the opening once. */
@RunWith(RobolectricTestRunner.class)
public class TitleTest {

  @Test
  public void rowsOpenPagesAndTheFirstStartShowsTheOpening() throws Exception {
    Player player = new Player();
    player.start();
    assertTrue(player.waitForm(TitleForm.class, 30000));
    assertEquals(Config.helpUrl, opened(player, "tap 160 360"));
    assertEquals(Config.siteUrl, opened(player, "tap 160 400"));
    player.step("tap 160 320");
    assertTrue(player.waitForm(OpeningForm.class, 5000));
    // Flag 1 is set as the opening starts, which is what sends later starts to the areas.
    assertTrue(AppData.getInstance().hasFlag(1));
    player.stop();
  }

  @Test
  public void laterStartsGoToTheAreas() throws Exception {
    Player player = new Player();
    player.start();
    assertTrue(player.waitForm(TitleForm.class, 30000));
    AppData.getInstance().setFlag(1);
    player.step("tap 160 320");
    // The areas open under their first-visit story windows.
    assertTrue(player.waitFor(() -> FormManager.getInstance().getForm(0) instanceof SelectAreaForm, 5000));
    player.stop();
  }

  /** The address the game opens as an ACTION_VIEW on this input. */
  static String opened(Player player, String input) throws Exception {
    player.lastIntent = null;
    player.step(input);
    assertTrue(player.waitFor(() -> {
      player.report();
      return player.lastIntent != null;
    }, 3000));
    assertEquals(Intent.ACTION_VIEW, player.lastIntent.getAction());
    return player.lastIntent.getDataString();
  }
}
