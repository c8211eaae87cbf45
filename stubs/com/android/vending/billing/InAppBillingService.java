/*
 * Stand-in for Google Play's in-app billing service (IInAppBillingService, billing API 3). There is
 * no Play Store here, so it answers unpaid: nothing is owned, it knows no prices, and every purchase
 * request is refused. Only a test's own call to setOwned may mark a product owned, and to
 * setAvailable(false) make it a device without Play billing. Binding answers after a moment, as
 * the Play service does.
 */
package com.android.vending.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class InAppBillingService {

  public static final int RESULT_OK = 0;
  public static final int RESULT_BILLING_UNAVAILABLE = 3;
  public static final int RESULT_ITEM_UNAVAILABLE = 4;
  public static final int RESULT_ITEM_NOT_OWNED = 8;

  private static final InAppBillingService service = new InAppBillingService();
  private static final List<String> owned = new ArrayList<>();
  private static volatile boolean available = true;

  public static InAppBillingService bind(Context context) {
    try {
      // Blocks the caller for 200 ms and ignores the context, unlike the Play service, which binds
      // asynchronously through bindService and a ServiceConnection.
      Thread.sleep(200);
    } catch (InterruptedException e) {
    }
    return service;
  }

  public int isBillingSupported() {
    return available ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
  }

  /** For tests only: false makes this a device without Play billing. */
  public static void setAvailable(boolean on) {
    available = on;
  }

  /** The price text of a product; null, as no product details are known. */
  public String getPrice(String productId) {
    return null;
  }

  /** The ids of the products owned. */
  public List<String> getPurchases() {
    synchronized (owned) {
      return new ArrayList<>(owned);
    }
  }

  /** Starts a purchase: always refused. */
  public int getBuyIntent(String productId) {
    return RESULT_ITEM_UNAVAILABLE;
  }

  /**
   * Takes a product id, whereas the Play API consumes a purchase by its purchase token.
   */
  public int consumePurchase(String productId) {
    synchronized (owned) {
      return owned.remove(productId) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
  }

  /** For tests only: marks a product owned or not. */
  public static void setOwned(String productId, boolean isOwned) {
    synchronized (owned) {
      owned.remove(productId);
      if (isOwned) {
        owned.add(productId);
      }
    }
  }
}
