/*
 * Walks the friend screens from the title using pad keys and dialog buttons. Each refusal is read
 * as the title of the SubForm on top, and is dismissed with DPAD_CENTER before the next input, so
 * the key sequences depend on that order. The order is: an empty nickname, one of spaces only, one
 * with a broken surrogate, then a valid rename, and after that the empty and unknown friend ID
 * searches answered by the server. Last, the share button must start an intent whose text carries
 * this player's friend ID.
 */
package net.pelratra.android.pakukai_ja;

import static net.pelratra.android.pakukai_ja.FriendTest.message;
import static net.pelratra.android.pakukai_ja.FriendTest.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import form.FormManager;
import form.TitleForm;
import system.form.FriendForm;

/** FriendForm's rules: nickname checks, the empty ID, a server refusal shown with its text, sharing the ID. */
@RunWith(RobolectricTestRunner.class)
public class FriendRulesTest {

  /** The nickname checks, the empty ID, and a server refusal shown with its text. */
  @Test
  public void checksAndServerError() throws Exception {
    Player p = new Player();
    p.start();
    assertTrue(p.waitForm(TitleForm.class, 10000));
    play(p, "key DPAD_LEFT", "key DPAD_DOWN", "key DPAD_CENTER");
    assertEquals("ﾆｯｸﾈｰﾑを入力してください", message());
    play(p, "key DPAD_CENTER", "key DPAD_UP", "key DPAD_CENTER");
    // spaces only (a script line cannot carry them)
    android.widget.EditText edit = Player.find(p.dialog().getWindow().getDecorView(), android.widget.EditText.class);
    // The text is set through onMain, so the dialog's view is only touched on the main thread.
    p.onMain(() -> edit.setText("   "));
    play(p, "button ok", "key DPAD_DOWN", "key DPAD_CENTER");
    assertEquals("空白以外で入力してください", message());
    play(p, "key DPAD_CENTER", "key DPAD_UP", "key DPAD_CENTER", "type a\uD800", "button ok", "key DPAD_DOWN",
        "key DPAD_CENTER");
    assertEquals("利用できない文字があります", message());
    // The wait gives the registration reply time to arrive before its message is dismissed.
    play(p, "key DPAD_CENTER", "key DPAD_UP", "key DPAD_CENTER", "type Dan", "button ok", "key DPAD_DOWN",
        "key DPAD_CENTER", "wait 2000", "key DPAD_CENTER");
    // unchanged nickname: the rename form just closes
    play(p, "menu", "wait 300", "key DPAD_DOWN", "key DPAD_CENTER", "wait 500");
    // Mode 2 is the list mode that FriendTest's bonus loop also waits for.
    assertEquals(2, ((FriendForm) FormManager.getInstance().getCurrentForm()).mode);
    // empty ID, then an unknown one: the server's refusal text is shown
    play(p, "key DPAD_CENTER", "key DPAD_DOWN", "key DPAD_CENTER");
    assertEquals("フレンドIDを入力してください", message());
    // ID 1 goes to the server, and the 1500 ms wait covers the reply before its text is read.
    play(p, "key DPAD_CENTER", "key DPAD_DOWN", "key DPAD_CENTER", "type 1", "button ok", "key DPAD_DOWN", "key DPAD_CENTER",
        "wait 1500");
    assertEquals("IDが見つかりませんでした", message());
    // back on the list: the bottom row's right button shares your ID
    play(p, "key DPAD_CENTER", "back", "key DPAD_UP", "key DPAD_RIGHT", "key DPAD_CENTER");
    // lastIntent is filled in by Player.report() at the end of the step that pressed share.
    assertTrue(p.lastIntent.getStringExtra(android.content.Intent.EXTRA_TEXT).contains(
        ralrarex.android.system.RalrarexBase.getInstance().getFriendId()));
    p.stop();
  }
}
