/*
 * Exercises the boot tasks against the shared test server from Player.server() and a billing class
 * whose availability can be switched. Each test changes one shared setting and undoes it in
 * finally, so the other tests boot with the defaults. The lineup test boots twice, because the
 * lineup is only expected from the second boot on. It also forces the ad roll through the static
 * BootForm.adChance.
 */
package net.pelratra.android.pakukai_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import form.BootForm;
import form.FormManager;
import form.SubForm;
import form.TitleForm;
import system.form.ConnectForm;
import system.form.LineupForm;

/** Job: the service's boot tasks (version check, billing check, house-ad lineup). Version code is 1. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

  @Test
  public void olderVersionOpensStoreAndExits() throws Exception {
    // A latest version of 2, above the app's 1, brings up the update prompt instead of the title.
    Player.server().setLatestVersion(2);
    Player player = new Player();
    try {
      player.start();
      assertTrue(player.waitForm(SubForm.class, 20000));
      player.step("tap 160 240");
      // Polls for up to 100 × 100 ms, about 10 seconds, for the form stack to empty as the game
      // exits.
      for (int i = 0; i < 100 && FormManager.getInstance().getFormCount() > 0; i++) {
        player.idle(100);
      }
      assertEquals(0, FormManager.getInstance().getFormCount());
      player.report();
      // The store link must carry the package id followed by further query parameters.
      assertTrue(player.lastIntent.getDataString().startsWith("market://details?id=net.pelratra.android.pakukai_ja&"));
    } finally {
      Player.server().setLatestVersion(0);
    }
  }

  @Test
  public void sameVersionBootsOn() throws Exception {
    // A latest version equal to the app's own lets the boot reach the title.
    Player.server().setLatestVersion(1);
    try {
      Player player = new Player();
      player.start();
      assertTrue(player.waitForm(TitleForm.class, 20000));
      player.stop();
    } finally {
      Player.server().setLatestVersion(0);
    }
  }

  /** Three failed billing checks do not stop the boot; the later check shows the connecting screen. */
  @Test
  public void noBillingShowsConnectingAndBootGoesOn() throws Exception {
    InAppBillingService.setAvailable(false);
    try {
      Player player = new Player();
      player.start();
      assertTrue(player.waitForm(ConnectForm.class, 20000));
      assertTrue(player.waitForm(TitleForm.class, 10000));
      player.stop();
    } finally {
      InAppBillingService.setAvailable(true);
    }
  }

  /** From the second boot on, with no purchase and a low ad roll, the server's lineup is shown. */
  @Test
  public void lineupOnLaterBoot() throws Exception {
    // The entry is tab-separated.
    Player.server().addLineup("1\tOther game\tmarket://details?id=com.example.other");
    try {
      Player player = new Player();
      player.start();
      // This first boot only makes the next one a later boot.
      assertTrue(player.waitForm(TitleForm.class, 20000));
      player.stop();
      // The thread spins while adChance is −1 and overwrites with 0 the first value that BootForm
      // writes, forcing the low roll the lineup needs.
      BootForm.adChance = -1;
      Thread roll = new Thread(() -> {
        while (BootForm.adChance == -1) {
          Thread.yield();
        }
        BootForm.adChance = 0;
      });
      roll.start();
      player = new Player();
      player.start();
      assertTrue(player.waitForm(LineupForm.class, 20000));
      player.step("tap 160 150");
      assertEquals("market://details?id=com.example.other", player.lastIntent.getDataString());
      player.step("back");
      assertTrue(player.waitForm(TitleForm.class, 10000));
      player.stop();
    } finally {
      Player.server().clearLineup();
    }
  }
}
