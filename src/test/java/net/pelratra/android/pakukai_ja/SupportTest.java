/*
 * Checks the support upload path with a server that is missing at first and started later. The
 * boot fails, and the key input opens SpForm with the error. The report dialog shows, and the
 * first send fails with the retry prompt. Once the in-process server is started, the retry uploads
 * a save made large by an extra 120,000-byte record.
 */
package net.pelratra.android.pakukai_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import form.SpForm;

/**
 * Job: support upload. The boot fails (no server yet), '#' opens the support form with the error,
 * the report shows, the send fails and offers a retry, the retry sends to the server in chunks.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

  @Test
  public void bootErrorReportSendRetry() throws Exception {
    int port;
    // Port 0 takes a free port, and closing the socket at once leaves nothing listening there, so
    // the boot's connection fails.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    System.setProperty("pakukai.server", "127.0.0.1:" + port);
    Player p = new Player();
    p.start();
    FriendTest.play(p, "wait 3000", "key DPAD_CENTER", "key POUND", "wait 500");
    assertTrue(p.waitForm(SpForm.class, 3000));
    // a store of 120,000 bytes more goes up in 51,200-byte chunks the server joins again
    ralrarex.android.io.RecordStore store = ralrarex.android.io.RecordStore.open(0);
    // Appends a zeroed 120,000-byte record after the last one; closeAll follows so the upload
    // reads it from the files.
    ralrarex.android.io.RecordStore.write(store.count(), new byte[120000]);
    ralrarex.android.io.RecordStore.closeAll();
    // the error report, then the send: the confirmation, then the failure
    FriendTest.play(p, "key DPAD_DOWN", "key DPAD_CENTER");
    assertTrue(p.dialog() != null);
    FriendTest.play(p, "button ok", "key DPAD_UP", "key DPAD_CENTER", "key DPAD_CENTER", "wait 3000");
    assertEquals("发生错误\n要重新尝试吗？", FriendTest.message());
    // The server is started only now, so the retry is the first send that can succeed.
    gameserver.GameServer.start(port);
    FriendTest.play(p, "key DPAD_CENTER", "wait 4000");
    // Asks the server for the stored save's size, which must exceed the 120,000 bytes added above.
    assertTrue(Integer.parseInt(FriendTest.call("", "sp/save.php?load=save.bin&size=1")) > 120000);
    p.stop();
  }
}
