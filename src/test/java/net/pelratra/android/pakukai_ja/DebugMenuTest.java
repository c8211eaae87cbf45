/*
 * Two sessions on the debug menu. coinsRowAndSave sets Config.debugEnabled directly. On the title
 * it sends key 1 to open DebugForm, moves down four rows and presses right once; back must return
 * to the title with coins raised by 10. bootKeyOne points the server property at a port that was
 * just closed, so boot stops on an error, and checks that each key 1 toggles the static flag. The
 * earlier property is put back afterwards.
 */
package net.pelratra.android.pakukai_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import form.DebugForm;
import form.TitleForm;
import main.AppData;
import ralrarex.common.cfg.Config;

/** Job: debug menu. Key 1 while BootForm shows switches it on, key 1 opens it, its rows change the save, Back saves. */
@RunWith(RobolectricTestRunner.class)
public class DebugMenuTest {

  @Test
  public void coinsRowAndSave() throws Exception {
    Player p = new Player();
    p.start();
    assertTrue(p.waitForm(TitleForm.class, 10000));
    // BootForm's key 1 (see bootKeyOne): the stand-in boots too fast to press it in time here
    Config.debugEnabled = true;
    // Coins are read before the menu changes them so the +10 can be checked.
    int coins = AppData.getInstance().saveData.values[0];
    // Key 1 opens the menu, the half-second wait lets it show, four downs reach the row and right
    // changes it.
    for (String s : new String[] {"key 1", "wait 500", "key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_DOWN",
        "key DPAD_RIGHT"}) {
      p.step(s);
    }
    assertTrue(p.waitForm(DebugForm.class, 1000));
    p.step("back");
    assertTrue(p.waitForm(TitleForm.class, 3000));
    assertEquals(coins + 10, AppData.getInstance().saveData.values[0]);
    // The flag is static, so it is cleared before other tests run.
    Config.debugEnabled = false;
    p.stop();
  }

  /** BootForm (held here by a boot error) switches the debug flag on key 1. */
  @Test
  public void bootKeyOne() throws Exception {
    String server = System.getProperty("pakukai.server");
    // Port 0 takes a free port; the socket closes on leaving the block, so nothing listens there
    // when boot connects.
    try (ServerSocket s = new ServerSocket(0)) {
      System.setProperty("pakukai.server", "127.0.0.1:" + s.getLocalPort());
    }
    Player p = new Player();
    p.start();
    p.step("wait 3000");
    p.step("key DPAD_CENTER");
    p.step("key 1");
    assertTrue(Config.debugEnabled);
    p.step("key 1");
    // The second key 1 switches the flag back off.
    assertTrue(!Config.debugEnabled);
    p.stop();
    // The earlier property is restored, or cleared if there was none, so later tests reach the
    // usual server.
    if (server == null) {
      System.clearProperty("pakukai.server");
    } else {
      System.setProperty("pakukai.server", server);
    }
  }
}
