/*
 * Checks the 999 cap on tickets granted by a billing item. The third item adds 10 to
 * saveData.values[0], so a count of 989 reaches exactly 999 and is granted.
 */
package system.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import main.AppData;
import ralrarex.android.form.FormManager;
import ralrarex.android.ui.IApplication;
import system.billing.ui.ApplyTask;

@RunWith(RobolectricTestRunner.class)
public class MyBillingTest {

  public static class App extends IApplication {
    @Override
    protected void mainLoop() {
    }

    @Override
    public FormManager getFormManager() {
      return null;
    }
  }

  @Test
  public void ticketGrantStopsAt999() {
    Robolectric.buildActivity(App.class).setup();
    MyBilling billing = MyBilling.getInstance();
    AppData data = AppData.getInstance();
    ApplyTask pack = new ApplyTask(billing.getItems()[2], 0, false);
    data.saveData.values[0] = 995;
    // 995 + 10 = 1005 would pass 999, so checkTask refuses and adds nothing.
    assertFalse(billing.checkTask(pack));
    assertEquals(995, data.saveData.values[0]);
    data.saveData.values[0] = 989;
    assertTrue(billing.checkTask(pack));
    assertEquals(999, data.saveData.values[0]);
  }
}
