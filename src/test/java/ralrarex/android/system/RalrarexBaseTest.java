/*
 * Drives RalrarexBase against a GameServer on a free local port. Each test boots a Service
 * subclass, connects, and checks what the server hands back through the static request helpers.
 * setUp and tearDown must stay paired, because start() also sets the pakukai.server system
 * property, which has to be cleared once the server stops.
 */
package ralrarex.android.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import gameserver.GameServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.io.Http;

@RunWith(RobolectricTestRunner.class)
public class RalrarexBaseTest {
  /**
   * The smallest concrete RalrarexBase: it makes itself the shared instance, and its storage,
   * reset and boot hooks do nothing.
   */
  static class Service extends RalrarexBase {
    Service() {
      instance = this;
    }
    protected void load(InputStream in) {}
    protected void save(OutputStream out) {}
    protected void resetData() {}
    public void boot() {}
  }

  private GameServer server;
  private Service service;

  @Before
  public void setUp() throws IOException {
    server = GameServer.start(0);
    service = new Service();
    service.init("primary.example", "secondary.example", 0L);
  }

  @After
  public void tearDown() {
    server.stop();
    System.clearProperty("pakukai.server");
  }

  @Test
  public void versionCheckReportsTheServersLatestVersionAndKeepsTheUser() throws IOException {
    // versionCode is 1, so the server reports 2 as the latest version, and connect(true) has to
    // carry that into getLatestVersion.
    server.setLatestVersion(service.versionCode + 1);
    service.connect(true);
    assertEquals(1, service.versionCode);
    assertEquals(2, service.getLatestVersion());
    String user = service.getUserId();
    // A second Service has to log in with the first one's id, because GameServer's login.php
    // creates a new user, numbered 2 here, for any uid it does not know.
    service = new Service();
    service.init("primary.example", "secondary.example", 0L);
    service.connect(true);
    assertEquals(user, service.getUserId());
    // The count covers both connects, although this object made only one of them.
    assertEquals(2, service.bootCount);
  }

  @Test
  public void recordSavedThenFoundAndVisited() throws IOException {
    service.connect(true);
    // The '&' in the name has to reach the server encoded, or the server's split on '&' would cut
    // the name short. The empty m leaves the minutes unset, because regist_friend.php ignores
    // empty values.
    RalrarexBase.request("friend/regist_friend.php" + RalrarexBase.param("name", "Ann & Bo")
        + RalrarexBase.param("m", ""));
    GameDataRecord own = new GameDataRecord((byte) 0);
    own.set("v0", 7L);
    own.set("d1", new byte[] {1, 2, 3});
    own.set("is_alive", 1L);
    RalrarexBase.saveRecord(own);

    // The two-part limit "50,50" asks for up to 50 records below one bound and 50 records from the
    // other bound up. Both bounds are 7, so the record with v0=7 falls in the second half. pid=101
    // is the server's fixed product id, and reg_friend=1 holds because a name was registered.
    GameDataRecord[] found = RalrarexBase.queryRecords("friendid, number, v0",
        "pid=101, ban=0, is_alive=1, reg_friend=1", "v0", 7L, 7L, "50,50");
    assertEquals(1, found.length);
    assertEquals(Integer.parseInt(service.getUserId()), found[0].getPid());
    assertEquals(service.getFriendId(), found[0].getString("friendid"));

    GameDataRecord visit = new GameDataRecord(found[0].getPid(), found[0].getNumber());
    // save.php evaluates non-text fields that are given as strings: v1 is absent, so "v1+1" gives
    // 0 + 1 = 1.
    visit.set("v1", "v1+1");
    visit.request("d1");
    visit.request("v1");
    GameDataRecord back = RalrarexBase.saveRecord(visit);
    assertEquals(1L, back.getLong("v1"));
    assertArrayEquals(new byte[] {1, 2, 3}, back.getBytes("d1"));

    // Only ranking.php adds _rank. Group 0 holds the top records by v0, with the owner's name
    // joined in. Group 1 holds the user's own records, where the only record ranks 1.
    GameDataRecord[][] ranking = RalrarexBase.queryGroupedRecords(service.getUserId(),
        "friendid, number, v0, t_user.name, s0", "pid=101, ban=0, is_alive=1", "v0", "7");
    assertEquals("Ann & Bo", ranking[0][0].getString("t_user.name"));
    assertEquals(1L, ranking[1][0].getLong("_rank"));
  }

  @Test
  public void couponIsGrantedOnceThenRefusedWith210AndItsText() throws IOException {
    // Each user may redeem a code once. The second try is refused with status 210, which reaches
    // the client as an IOException, while Http keeps the status and message.
    server.addCoupon("SPRING", "ticket_10,Tickets\nad_off");
    service.connect(true);
    assertArrayEquals(new String[] {"ticket_10,Tickets", "ad_off"}, RalrarexBase.requestCoupon("SPRING"));
    try {
      RalrarexBase.requestCoupon("SPRING");
      fail();
    } catch (IOException e) {
      assertEquals(210, Http.getLastStatus());
      assertEquals("このコードは使用済みです", Http.getErrorMessage());
    }
  }
}
