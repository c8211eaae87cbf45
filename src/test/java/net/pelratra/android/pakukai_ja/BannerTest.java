/*
 * Checks the bottom banner strip and the boot interstitial through Player. Taps at y 445 land on
 * the strip. The banner shown is switched by writing GameBanner's private bannerIndex through
 * reflection, then idling so the strip redraws. Each tap is matched to its result: a share chooser
 * first, the site URL for banner 2, and the billing form in mode 3 with ad_off_case0 selected for
 * banner 1.
 */
package net.pelratra.android.pakukai_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import form.BootForm;
import form.TitleForm;
import ralrarex.common.cfg.Config;
import system.form.BillingForm;
import system.surface.GameBanner;

/** Job: banners and ads. The house banner strip at the bottom (320 x 50 px): friend share first. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BannerTest {

  /** Puts banner `index` of banner.dat in the strip, as its 20-second rotation does. */
  static void showBanner(int index) throws Exception {
    // bannerIndex is private, so reflection sets it on the singleton instance.
    Field f = GameBanner.class.getDeclaredField("bannerIndex");
    f.setAccessible(true);
    f.setInt(GameBanner.getInstance(), index);
  }

  @Test
  public void bannerTapsShareBuyAndOpenSite() throws Exception {
    Player player = new Player();
    player.start();
    assertTrue(player.waitForm(TitleForm.class, 20000));
    player.step("tap 160 445");
    // No index was set before this tap, so the banner up from boot opens the share chooser.
    assertEquals(Intent.ACTION_CHOOSER, player.lastIntent.getAction());
    showBanner(2);
    // The 300 ms idle lets the strip redraw with the new index before the tap.
    player.idle(300);
    player.step("tap 160 445");
    assertEquals(Config.siteUrl, player.lastIntent.getDataString());
    showBanner(1);
    player.idle(300);
    player.step("tap 160 445");
    assertTrue(player.waitForm(BillingForm.class, 3000));
    assertEquals(3, ((BillingForm) BillingTest.top()).mode);
    assertEquals("ad_off_case0", ((BillingForm) BillingTest.top()).selectedItem.getCode());
    player.stop();
  }

  /** On a later boot with a high ad roll the interstitial is asked for; none loads, and boot goes on. */
  @Test
  public void interstitialNeverLoadsBootGoesOn() throws Exception {
    Player player = new Player();
    player.start();
    assertTrue(player.waitForm(TitleForm.class, 20000));
    player.stop();
    // -1 marks the value as unset. The helper thread spins until something else writes adChance
    // during the second boot, then forces it to 100.
    BootForm.adChance = -1;
    new Thread(() -> {
      while (BootForm.adChance == -1) {
        Thread.yield();
      }
      BootForm.adChance = 100;
    }).start();
    player = new Player();
    player.start();
    assertTrue(player.waitForm(TitleForm.class, 20000));
    // Reaching the title within 20 s shows that boot went on without an interstitial loading.
    player.stop();
  }
}
