/*
 * Checks friends by making other players through HTTP calls to the game server, then driving the
 * app's friend screens with Player. call() reads the server address from the pakukai.server system
 * property, and each test starts its Player before the first call. player() logs in a fresh user
 * and registers a nickname with 400 minutes. One test covers registration, approving a request,
 * searching by ID and the coin bonuses; the other checks that counted play minutes reach the
 * server and survive a restart.
 */
package net.pelratra.android.pakukai_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import form.FormManager;
import form.SubForm;
import form.TitleForm;
import main.AppData;
import ralrarex.android.system.RalrarexBase;
import system.form.FriendForm;
import system.friend.MyFriend;

/** Job: friends, against the stand-in with other players made through its API. */
@RunWith(RobolectricTestRunner.class)
public class FriendTest {

  /** One call to the game-server stand-in as the user uid; the reply text. */
  static String call(String uid, String pathAndQuery) throws Exception {
    // The uid is appended after a literal &, so pathAndQuery must already hold a ? query; that is
    // why callers pass paths such as friend_get.php?x=.
    URL url = new URL("http://" + System.getProperty("pakukai.server") + "/" + pathAndQuery + "&uid=" + uid);
    // readAllBytes reads until the server ends the reply, and the bytes are decoded as UTF-8.
    return new String(url.openStream().readAllBytes(), "UTF-8");
  }

  /** Another player with a nickname and 400 minutes of play; returns {uid, friendId}. */
  static String[] player(String name) throws Exception {
    String[] login = call("", "user/login.php?key=0&country=JP").split("\n");
    // m=400 gives this player the minutes that the bonus test later divides by 40.
    call(login[0], "friend/regist_friend.php?name=" + name + "&m=400");
    return login;
  }

  static void play(Player p, String... steps) throws Exception {
    for (String s : steps) {
      p.step(s);
    }
  }

  /** The text of the message window on top. */
  static String message() {
    // Throws ClassCastException if a form other than a SubForm is on top.
    return ((SubForm) FormManager.getInstance().getCurrentForm()).title;
  }

  static int coins() {
    // Save value 0 is the counter that the bonus assertion compares before and after.
    return AppData.getInstance().saveData.values[0];
  }

  /** Nickname, Bob's request approved, Carol found by ID and asked, then both bonuses paid. */
  @Test
  public void registerApproveSearchApplyBonus() throws Exception {
    Player p = new Player();
    p.start();
    assertTrue(p.waitForm(TitleForm.class, 10000));
    String me = RalrarexBase.getInstance().getFriendId();
    String[] bob = player("Bob");
    String[] carol = player("Carol");
    // The application is made before the app opens the list, so the request row is already there
    // when the list loads.
    call(bob[0], "friend/friend_apply.php?friendid=" + me + "&max=5");
    // nickname (help opens over the list the first time), then the request row (slot 4)
    play(p, "key DPAD_LEFT", "key DPAD_CENTER", "type Alice", "button ok", "key DPAD_DOWN", "key DPAD_CENTER",
        "wait 2000", "key DPAD_CENTER", "key DPAD_UP", "key DPAD_UP", "key DPAD_CENTER", "wait 500", "key DPAD_CENTER",
        "wait 3000", "key DPAD_CENTER", "wait 2000");
    // The number after Alice differs between the approved friend here and the one who was only
    // asked below.
    assertTrue(call(bob[0], "friend/friend_get.php?x=").contains("Alice:3:"));
    // an empty slot searches: Carol's ID, then apply
    play(p, "key DPAD_UP", "key DPAD_CENTER", "key DPAD_CENTER", "type " + carol[1], "button ok", "key DPAD_DOWN",
        "key DPAD_CENTER", "wait 2000", "key DPAD_CENTER", "wait 2000");
    assertTrue(call(carol[0], "friend/friend_get.php?x=").contains("Alice:1:"));
    // back on the title and in again: Bob's 400 minutes give 400 / 40 = 10, the new friend 7
    int before = coins();
    // Three Backs return to the title, then DPAD_LEFT reopens the friend list; the 3000 ms wait
    // covers the server replies.
    play(p, "back", "back", "back", "wait 500", "key DPAD_LEFT", "wait 3000");
    // Reopening lands in mode 14 before the bonus windows are tapped away.
    assertEquals(14, ((FriendForm) FormManager.getInstance().getCurrentForm()).mode);
    // Taps until the list in mode 2 is back, at most 25 times, so a form that never goes away
    // fails the coin check instead of looping.
    for (int i = 0; i < 25 && !(FormManager.getInstance().getCurrentForm() instanceof FriendForm
        && ((FriendForm) FormManager.getInstance().getCurrentForm()).mode == 2); i++) {
      play(p, "key DPAD_CENTER", "wait 500");
    }
    assertEquals(before + 10 + 7, coins());
    p.stop();
  }

  /** Minutes played reach the server when the list is opened again, and a restart keeps them. */
  @Test
  public void ownPlayMinutesAreCountedSentAndKept() throws Exception {
    Player p = new Player();
    p.start();
    assertTrue(p.waitForm(TitleForm.class, 10000));
    String[] ken = player("Ken");
    call(ken[0], "friend/friend_apply.php?friendid=" + RalrarexBase.getInstance().getFriendId() + "&max=5");
    play(p, "key DPAD_LEFT", "key DPAD_CENTER", "type Mio", "button ok", "key DPAD_DOWN", "key DPAD_CENTER",
        "wait 2000", "key DPAD_CENTER", "back", "wait 300");
    // idleFor moves the main looper's clock 135 minutes ahead without real waiting, and that is
    // the time the count below must reflect.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(135));
    play(p, "wait 300", "key DPAD_LEFT", "wait 3000");
    // secureInts[1] of the friend save data holds the counted minutes.
    int minutes = MyFriend.getOrCreate().saveData.secureInts[1].getValue();
    assertTrue(minutes >= 135);
    // The other player's list entry must end with exactly the local count, so the value sent
    // equals the value kept.
    assertTrue(call(ken[0], "friend/friend_get.php?x=").endsWith(":Mio:2:" + minutes));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(60));
    // Another 60 looper minutes pass, then stop and start; the count must have grown by at least
    // those 60 across the restart.
    play(p, "wait 300", "restart");
    assertTrue(p.waitForm(TitleForm.class, 10000));
    assertTrue(MyFriend.getOrCreate().saveData.secureInts[1].getValue() >= minutes + 60);
    p.stop();
  }
}
