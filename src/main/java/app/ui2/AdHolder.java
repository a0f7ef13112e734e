/*
 * Shared slot for the loaded interstitial ad; null means none is ready.
 */
package app.ui2;

import com.google.android.gms.ads.interstitial.InterstitialAd;

public abstract class AdHolder {
    public static InterstitialAd interstitialAd = null;
}
