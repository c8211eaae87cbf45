/*
 * Stand-in for the Google Mobile Ads interstitial. No ad server is reached, so no ad ever loads:
 * loadAd() reports a failed load to the listener, isLoaded() is always false and show() does
 * nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

  private AdListener listener;

  public InterstitialAd(Context context) {
  }

  public void setAdUnitId(String adUnitId) {
  }

  public void setAdListener(AdListener listener) {
    this.listener = listener;
  }

  /** Requests an ad; none ever arrives, so the listener hears of a failed load (2: network error). */
  public void loadAd() {
    // Fails synchronously inside loadAd, whereas the SDK reports load results later, on the main
    // thread.
    if (listener != null) {
      listener.onAdFailedToLoad(2);
    }
  }

  public boolean isLoaded() {
    return false;
  }

  public void show() {
  }
}
