/*
 * Stores a freshly loaded interstitial in the shared slot and attaches the callback that clears it
 * after display; a failed load clears the slot instead.
 */
package app.ui2;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public final class InterstitialLoadCallback extends InterstitialAdLoadCallback {

    @Override
    public final void onAdFailedToLoad(LoadAdError loadError) {
        super.onAdFailedToLoad(loadError);
        String message = loadError.getMessage();
        AdHolder.interstitialAd = null;
    }

    @Override
    public final void onAdLoaded(InterstitialAd ad) {
        super.onAdLoaded(ad);
        AdHolder.interstitialAd = ad;
        ad.setFullScreenContentCallback(new InterstitialAdCallback());
    }
}
