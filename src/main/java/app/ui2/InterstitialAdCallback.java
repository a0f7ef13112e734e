/*
 * Clears the shared interstitial once it is dismissed or fails to show, so an ad that was already
 * used is not offered again and a new one has to be loaded.
 */
package app.ui2;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

public final class InterstitialAdCallback extends FullScreenContentCallback {

    @Override
    public final void onAdDismissedFullScreenContent() {
        AdHolder.interstitialAd = null;
    }

    @Override
    public final void onAdFailedToShowFullScreenContent(AdError error) {
        AdHolder.interstitialAd = null;
    }

    @Override
    public final void onAdShowedFullScreenContent() {
    }
}
