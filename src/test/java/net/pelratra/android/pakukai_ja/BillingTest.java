/*
 * Drives the shop through Player. openShop boots, sets flag 1, taps through to the area screen,
 * taps the coins and then the ticket entry. closeDialogs taps away any SubForm until the wanted
 * form stays on top. The three tests cover a coupon redeemed once through the test server,
 * sold-out and capped items with a refused purchase, and the dialogs and mode-1 message when
 * billing is unavailable. The fake billing service's static owned and available switches are reset
 * in finally blocks, so later tests see the defaults.
 */
package net.pelratra.android.pakukai_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import form.FormManager;
import form.SelectAreaForm;
import form.SubForm;
import form.TitleForm;
import main.AppData;
import ralrarex.android.form.FormBase;
import system.billing.MyBilling;
import system.billing.ui.ApplyTask;
import system.form.BillingForm;

/** Job: buy an item. The shop is reached by tapping the coins on the area screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BillingTest {

  /** Boots to the area screen (opening seen) and opens the ticket shop; false if the list did not come. */
  static boolean openShop(Player player) throws Exception {
    player.start();
    assertTrue(player.waitForm(TitleForm.class, 20000));
    AppData.getInstance().setFlag(1);
    player.step("tap 160 320");
    closeDialogs(player, SelectAreaForm.class);
    enterShop(player);
    // closeDialogs runs first, so shop() casts the top form only after a BillingForm has stayed on
    // top.
    return closeDialogs(player, BillingForm.class) && shop().items != null;
  }

  /** Taps the coins, then the chooser's ticket shop. */
  static void enterShop(Player player) throws Exception {
    player.step("tap 60 55");
    assertTrue(player.waitForm(BillingForm.class, 5000));
    // The half-second wait lets the chooser appear before the tap on its ticket-shop entry.
    player.idle(500);
    player.step("tap 165 293");
  }

  /** Taps the dialogs away until a form of type stays on top for a second. */
  static boolean closeDialogs(Player player, Class<?> type) throws Exception {
    // Up to 40 half-second checks, about 20 s. calm counts consecutive checks with the wanted form
    // on top, and any dialog tap resets it. Two in a row, one second, counts as settled.
    for (int i = 0, calm = 0; i < 40; i++) {
      player.idle(500);
      // Any SubForm on top is tapped in the middle, whatever dialog it is, and the calm count
      // restarts.
      if (top() instanceof SubForm) {
        player.step("tap 160 240");
        calm = 0;
      } else if (type.isInstance(top()) && ++calm == 2) {
        return true;
      }
    }
    return false;
  }

  static FormBase top() {
    return FormManager.getInstance().getCurrentForm();
  }

  static BillingForm shop() {
    return (BillingForm) top();
  }

  static void coupon(Player player, String code) throws Exception {
    // The menu key opens the code entry; after the code is typed and confirmed, 1.5 s lets the
    // server reply arrive.
    player.step("menu");
    player.idle(500);
    player.step("type " + code);
    player.step("button ok");
    player.idle(1500);
  }

  @Test
  public void couponDeliversTicketsOnce() throws Exception {
    // The coupon is registered on the test server before the session starts.
    Player.server().addCoupon("GIFT10", "ticket_10,Tickets");
    Player player = new Player();
    assertTrue(openShop(player));
    int coins = AppData.getInstance().saveData.values[0];
    coupon(player, "GIFT10");
    assertTrue(player.waitForm(BillingForm.class, 5000));
    // Mode 4 is the screen the shop shows once the coupon is accepted.
    assertEquals(4, shop().mode);
    player.idle(3000);
    player.step("back");
    player.idle(500);
    // After leaving that screen the ten tickets have been added to values[0].
    assertEquals(coins + 10, AppData.getInstance().saveData.values[0]);
    // A second use is refused (status 210) with the server's text.
    coupon(player, "GIFT10");
    assertTrue(player.waitForm(SubForm.class, 5000));
    // The refusal arrives as a SubForm whose title is the server's message.
    assertEquals("このコードは使用済みです", ((SubForm) top()).title);
    player.stop();
  }

  /** Sold out (an owned one-time item), the 999 cap, and a purchase Play refuses (the form closes). */
  @Test
  public void soldOutCapAndRefusedPurchase() throws Exception {
    InAppBillingService.setOwned("ad_off_case0", true);
    try {
      Player player = new Player();
      assertTrue(openShop(player));
      // With ad_off_case0 owned, values[13] reads -1 and the first item reports level 1.
      assertEquals(-1, AppData.getInstance().saveData.values[13]);
      assertEquals(1, shop().items[0].getLevel());
      // Tapping the first row, the owned item, only brings a dialog, and the shop stays in mode 2.
      player.step("tap 160 186");
      assertTrue(player.waitForm(SubForm.class, 3000));
      assertTrue(closeDialogs(player, BillingForm.class));
      assertEquals(2, shop().mode);
      // 995 plus 10 would pass 999, so checkTask refuses ticket_10, and tapping its row likewise
      // only brings a dialog.
      AppData.getInstance().saveData.values[0] = 995;
      assertFalse(MyBilling.getInstance().checkTask(new ApplyTask("ticket_10")));
      player.step("tap 160 232");
      assertTrue(player.waitForm(SubForm.class, 3000));
      assertTrue(closeDialogs(player, BillingForm.class));
      assertEquals(2, shop().mode);
      // The row at y 209 moves the shop to mode 3. The tap at y 368 there starts the purchase,
      // which is refused, and the shop is back in mode 2.
      player.step("tap 160 209");
      assertTrue(closeDialogs(player, BillingForm.class));
      assertEquals(3, shop().mode);
      player.step("tap 160 368");
      player.idle(1500);
      assertEquals(2, shop().mode);
      player.stop();
    } finally {
      // Reset even if an assertion fails, because the switch is static.
      InAppBillingService.setOwned("ad_off_case0", false);
    }
  }

  /** Without Play billing the first failed fetch shows the shop's four dialogs, later ones the mode-1 message. */
  @Test
  public void failedFetchDialogsThenMessage() throws Exception {
    InAppBillingService.setAvailable(false);
    try {
      Player player = new Player();
      // With billing unavailable openShop reports false, and the player ends up back on the area
      // screen.
      assertFalse(openShop(player));
      assertTrue(player.waitForm(SelectAreaForm.class, 3000));
      // The first failure leaves flag 65536 set on RalrarexService, and the second visit then
      // settles on mode 1.
      assertTrue(system.RalrarexService.getInstance().hasFlag(65536));
      enterShop(player);
      assertTrue(closeDialogs(player, BillingForm.class));
      player.idle(1000);
      assertEquals(1, shop().mode);
      player.stop();
    } finally {
      InAppBillingService.setAvailable(true);
    }
  }
}
