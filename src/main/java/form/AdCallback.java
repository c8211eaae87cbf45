package form;

import com.google.android.gms.ads.AdListener;

import ralrarex.android.util.Log;

final class AdCallback extends AdListener {
    final AdLoader owner;

    AdCallback(AdLoader loader) {
        this.owner = loader;
    }

    /**
     * Both this callback and a load failure let the boot continue (adDone). Only onAdLoaded() shows
     * the interstitial.
     */
    @Override // com.google.android.gms.ads.AdListener
    public final void onAdClosed() {
        Log.trace();
        this.owner.form.adDone = true;
    }

    @Override // com.google.android.gms.ads.AdListener
    public final void onAdFailedToLoad(int errorCode) {
        Log.trace();
        this.owner.form.adDone = true;
    }

    @Override // com.google.android.gms.ads.AdListener
    public final void onAdLoaded() {
        Log.trace();
        this.owner.form.showInterstitial();
    }
}
