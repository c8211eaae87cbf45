/*
 * Boots the app twice through Player and searches the tracker's recorded pages for two count
 * events. The first boot must record first_boot_100 and the second boot_par_10_100. The page list
 * is static and is cleared first, so pages from earlier tests cannot satisfy the check.
 */
package net.pelratra.android.pakukai_ja;

import static org.junit.Assert.assertTrue;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import form.TitleForm;

/** Job: analytics. The first boot and the first repeat boot reach the tracker as count pages. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

  static boolean tracked(String event) {
    for (String page : GoogleAnalyticsTracker.pages) {
      // A page counts only if it begins with the package path and ends with /count/ plus the event
      // name.
      if (page.startsWith("/net.pelratra.android.pakukai_ja/") && page.endsWith("/count/" + event)) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void bootEventsReachTracker() throws Exception {
    GoogleAnalyticsTracker.pages.clear();
    Player player = new Player();
    player.start();
    assertTrue(player.waitForm(TitleForm.class, 20000));
    player.stop();
    assertTrue(tracked("first_boot_100"));
    player = new Player();
    player.start();
    assertTrue(player.waitForm(TitleForm.class, 20000));
    player.stop();
    assertTrue(tracked("boot_par_10_100"));
  }
}
