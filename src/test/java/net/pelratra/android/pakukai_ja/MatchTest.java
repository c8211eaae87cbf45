/*
 * Checks match records. record() builds a GameDataRecord, writes a count of 1 and then the record
 * in binary, posts them to the server's record save or load script, and returns the reply stream.
 * The test seeds another player's record with a PNG image and fields, opens the match screens from
 * the title, and checks that the visit raised v1 from 3 to 4 and that the own record has is_alive
 * 1. It then opens the ranking from the stars and checks the form stack depth before and after
 * Back.
 */
package net.pelratra.android.pakukai_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import form.FormManager;
import main.AppData;
import ralrarex.android.system.GameDataRecord;
import system.form.MatchForm;

/** Job: match records. Your record goes up, three others are listed, one is visited, the ranking shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MatchTest {

  /**
   * Saves (or with no values loads) record 0 of player pid (-1: uid's own) through the stand-in's
   * record API, asking back field; the reply.
   */
  static DataInputStream record(String uid, int pid, String field, Object... fieldsAndValues) throws Exception {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buf);
    GameDataRecord r = new GameDataRecord(pid, 0);
    r.request(field);
    // Arguments come in name, value pairs. Each value must be a Long, a byte[] or a String;
    // anything else fails the String cast.
    for (int i = 0; i < fieldsAndValues.length; i += 2) {
      String name = (String) fieldsAndValues[i];
      Object v = fieldsAndValues[i + 1];
      if (v instanceof Long) {
        // Unboxing to long picks the long overload of set.
        r.set(name, (long) (Long) v);
      } else if (v instanceof byte[]) {
        r.set(name, (byte[]) v);
      } else {
        r.set(name, (String) v);
      }
    }
    // The leading int 1 is the record count in the request body.
    out.writeInt(1);
    r.write(out);
    HttpURLConnection c = (HttpURLConnection) new URL("http://" + System.getProperty("pakukai.server")
        + "/record/" + (fieldsAndValues.length > 0 ? "save" : "load") + ".php?uid=" + uid).openConnection();
    // setDoOutput must be called before getOutputStream, or the connection refuses to open an
    // output stream.
    c.setDoOutput(true);
    c.getOutputStream().write(buf.toByteArray());
    // getInputStream sends the body and waits for the reply.
    return new DataInputStream(c.getInputStream());
  }

  /** A number field of record 0 of player pid. */
  static long field(String pid, String field) throws Exception {
    // The same pid string is used as both the uid and the numeric player id.
    DataInputStream in = record(pid, Integer.parseInt(pid), field);
    // Skips 20 bytes of the reply, then a UTF string and one byte, and reads the long value that
    // follows.
    in.skipBytes(20);
    in.readUTF();
    in.readByte();
    return in.readLong();
  }

  @Test
  public void uploadListVisitRank() throws Exception {
    Player p = new Player();
    p.start();
    assertTrue(p.waitForm(form.TitleForm.class, 10000));
    // A blank 48 by 48 bitmap, compressed to PNG, becomes the d0 data.
    android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(48, 48, android.graphics.Bitmap.Config.ARGB_8888);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
    String[] bob = FriendTest.player("Bob");
    record(bob[0], -1, "v1", "v0", 0L, "v1", 3L, "s0", "Bob-ya", "s1", "2025,4,100,5000", "d0", png.toByteArray(),
        "d1", new byte[] {1}, "is_alive", 1L);
    // a returning player: the opening and the first tips were seen
    AppData.getInstance().setFlag(1 | 2);
    FriendTest.play(p, "tap 160 313", "wait 1000", "key DPAD_UP", "wait 3000", "key DPAD_CENTER",
        "wait 2000");
    // The visit raised v1 from the seeded 3 to 4.
    assertEquals(4, field(bob[0], "v1"));
    assertEquals(1, field(ralrarex.android.system.RalrarexBase.getInstance().getUserId(), "is_alive"));
    // the stars open it too; the ranking button, then Back
    FriendTest.play(p, "tap 50 30", "wait 3000", "tap 233 400", "wait 3000");
    assertTrue(p.waitForm(MatchForm.class, 100));
    // While the ranking is open there are two forms above the bottom one; Back leaves two forms in
    // total.
    assertEquals(2, FormManager.getInstance().getFormCount() - 1);
    p.step("back");
    assertEquals(2, FormManager.getInstance().getFormCount());
    p.stop();
  }
}
