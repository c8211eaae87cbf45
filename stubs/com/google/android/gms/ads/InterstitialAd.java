/*
 * Stand-in for the Google Mobile Ads interstitial. No ad server is reached, so no ad ever loads:
 * a() (is loaded) is always false and b() (show) does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

  public InterstitialAd(Context context) {
  }

  public void setAdUnitId(String adUnitId) {
  }

  /** Requests an ad; none ever arrives. */
  public void loadAd() {
  }

  public boolean a() {
    return false;
  }

  public void b() {
  }
}
