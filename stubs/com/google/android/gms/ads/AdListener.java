/*
 * Stand-in for the Google Mobile Ads listener: c() closed, onAdFailedToLoad(code), a() loaded.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

  public void c() {
  }

  public void onAdFailedToLoad(int errorCode) {
  }

  public void a() {
  }
}
