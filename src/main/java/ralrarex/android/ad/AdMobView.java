/*
 * Wraps one InterstitialAd made for the given Context. load starts a request without waiting, and
 * isLoaded reports whether an ad has arrived.
 */
package ralrarex.android.ad;

import android.content.Context;

import com.google.android.gms.ads.InterstitialAd;

/** The AdMob ad shown over the banner area; an ad is on screen once it has loaded. */
public class AdMobView {

  private final InterstitialAd ad;

  public AdMobView(Context context) {
    ad = new InterstitialAd(context);
  }

  public boolean isLoaded() {
    return ad.isLoaded();
  }

  /** Requests an ad without waiting for it. */
  public void load() {
    ad.loadAd();
  }
}
