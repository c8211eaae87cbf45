/*
 * Runs one licence check on a Robolectric activity and expects, as soon as check() returns, a
 * response count of 1 and status 2.
 */
package ralrarex.android.licensing;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

  @Test
  public void checkEndsRefused() {
    LicenseChecker checker = new LicenseChecker(Robolectric.buildActivity(Activity.class).get());
    checker.check();
    assertEquals(1, checker.getResponded());
    assertEquals(2, checker.getStatus());
  }
}
