/*
 * Opens SubForms by hand over the title screen and answers them with taps. They are two text forms
 * opened one after another, a record form with a tip picture, and a yes/no prompt. Each step waits
 * for the expected form and idles so the window has finished opening before a tap is sent.
 */
package net.pelratra.android.pakukai_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import form.FormManager;
import form.SubForm;
import form.TitleForm;
import main.AppData;

/**
 * Job: the dialogue, tip and prompt windows. Talk windows go on with taps and close after the
 * last; a tip shows its picture and closes on a tap; a yes/no prompt closes on 否.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogWindowsTest {

  @Test
  public void talkTipAndPromptWindows() throws Exception {
    Player player = new Player();
    player.start();
    assertTrue(player.waitForm(TitleForm.class, 30000));
    TitleForm title = (TitleForm) FormManager.getInstance().getCurrentForm();

    // Talks open as a row of windows, one page each, the first on top; a tap moves on.
    title.openSubForm(SubForm.newTextForm(2, "第一页"));
    // The second form is kept so the wait below can check by identity that the first page closed.
    SubForm second = SubForm.newTextForm(0, "第二页");
    title.openSubForm(second);
    assertTrue(player.waitForm(SubForm.class, 3000));
    // The 1.5 s idle lets the window finish opening before the tap.
    player.idle(1500);
    player.step("tap 160 240");
    assertTrue(player.waitFor(() -> FormManager.getInstance().getCurrentForm() == second, 3000));
    player.idle(1000);
    player.step("tap 160 240");
    assertTrue(player.waitForm(TitleForm.class, 3000));

    title.openSubForm(SubForm.newRecordForm(1, "一点建议的内容", null));
    assertTrue(player.waitForm(SubForm.class, 3000));
    // hintSprites is set while the tip shows and null again after it closes, so it marks both
    // events.
    assertTrue(player.waitFor(() -> AppData.getInstance().hintSprites != null, 3000));
    player.idle(1000);
    player.step("tap 160 240");
    assertTrue(player.waitFor(() -> AppData.getInstance().hintSprites == null, 3000));

    SubForm prompt = SubForm.newPromptForm(2, "要返回菜单吗？", "是\t否");
    title.openSubForm(prompt);
    assertTrue(player.waitForm(SubForm.class, 3000));
    // getSetting reads back the choice the prompt starts with.
    assertEquals(1, prompt.getSetting(0x20000, 0)); // 否 is chosen first
    player.idle(500);
    player.step("tap 204 253"); // 否
    // Back on the title means the tap on the second button closed the prompt.
    assertTrue(player.waitForm(TitleForm.class, 3000));
    player.stop();
  }
}
