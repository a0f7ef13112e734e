/*
 * Handles the Google Mobile Ads SDK's initialization-complete callback; the handler reads the
 * shared AdsManager.adsEnabled flag when the SDK reports completion.
 */
package app.ui2;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

// Listener for AdMob initialization completion
public final class AdsInitListener implements OnInitializationCompleteListener {

    @Override
    public final void onInitializationComplete(InitializationStatus status) {
        boolean adsEnabled = AdsManager.adsEnabled;
    }
}
