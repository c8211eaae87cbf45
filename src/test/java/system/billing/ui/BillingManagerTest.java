/*
 * Runs BillingManager against this build's in-app billing service, which owns nothing until a test
 * calls setOwned and refuses every purchase. The subclass supplies one item and records every task
 * it grants, so the tests can count grants after update and check.
 */
package system.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.android.vending.billing.InAppBillingService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class BillingManagerTest {

  private final List<ApplyTask> granted = new ArrayList<>();

  private final BillingManager manager = new BillingManager() {
    @Override
    public void initItems() {
      // One item row of seven columns; its third column, ad_off_case0, is the name the tests pass
      // to setOwned.
      setItems(new String[][] {{"00", "0000", "ad_off_case0", "Remove ads", "", "0", ""}});
    }

    @Override
    public boolean checkTask(ApplyTask task) {
      granted.add(task);
      applyTask(task);
      return true;
    }
  };

  @After
  public void tearDown() {
    // The owned list is static, so a product marked owned here would carry into the next test.
    InAppBillingService.setOwned("ad_off_case0", false);
  }

  @Test
  public void purchaseIsRefusedAndNothingIsOwned() throws IOException {
    BillingItem item = manager.getItems()[0];
    try {
      // getBuyIntent answers RESULT_ITEM_UNAVAILABLE, which purchase has to report as an
      // IOException.
      manager.purchase(item);
      fail("purchase went through");
    } catch (IOException expected) {
    }
    manager.update(false);
    manager.check(false);
    assertEquals(0, item.getLevel());
    assertEquals(0, granted.size());
    assertEquals(0, manager.getRecord().getCount());
  }

  @Test
  public void productOwnedOnPlayIsGrantedOnce() throws IOException {
    InAppBillingService.setOwned("ad_off_case0", true);
    // update runs twice, yet only one grant is expected, so an owned product has to be applied
    // only once.
    manager.update(false);
    manager.update(false);
    manager.check(false);
    assertEquals(1, manager.getItems()[0].getLevel());
    assertEquals(1, granted.size());
    assertEquals(1, manager.getRecord().getCount());
  }
}
