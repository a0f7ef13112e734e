package app.ui2;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import app.fendaria.ActionRunnable;

/**
 * Ad state shared by the screens. No ad service is built into this app, so the SDK never reports
 * consent, readiness or a loaded interstitial, and banners stay empty. adsEnabled and noAds follow
 * the account (set by DiarySync, cleared after a purchase).
 */
public abstract class AdsManager {
    /** Ads apply to this account: a free plan without the no-ads flag. */
    public static boolean adsEnabled = false;
    /** The account carries the no-ads flag. */
    public static boolean noAds = false;
    /** The user granted ad consent. */
    public static boolean consentGranted = false;
    /** The ad SDK finished initialising. */
    public static boolean ready = false;
    /** Ads were set up for the current user; cleared when the user changes. */
    public static boolean initialized = false;
    /** An interstitial is loaded and can be shown. */
    public static boolean interstitialReady = false;

    /** The ad unit of the interstitial. */
    public static final String INTERSTITIAL_UNIT = "interstitial";

    /**
     * Binds a banner slot. With ads off for this account the slot is removed from the layout.
     */
    public static void setup(Activity activity, AdView adView) {
        if (adView != null && !adsEnabled) {
            adView.setVisibility(View.GONE);
        }
        initialize(activity);
    }

    /**
     * Once per user while ads apply to the account: starts the ad SDK and asks for an
     * interstitial.
     */
    public static void initialize(Activity activity) {
        if (!adsEnabled || initialized) {
            return;
        }
        initialized = true;
        MobileAds.initialize(activity, new AdsInitListener());
        InterstitialAd.load(activity, INTERSTITIAL_UNIT, new AdRequest.Builder().build(), new InterstitialLoadCallback());
    }

    public static void pause(AdView adView) {
        if (adView != null) adView.pause();
    }

    public static void resume(AdView adView) {
        if (adView != null) adView.resume();
    }

    public static void destroy(AdView adView) {
        if (adView != null) adView.destroy();
    }

    /**
     * Shows the loaded interstitial, recording the show time first (ActionRunnable kind 15). Nothing
     * happens while ads are off or no interstitial is loaded.
     */
    public static void showInterstitial(Activity activity) {
        if (adsEnabled && AdHolder.interstitialAd != null) {
            new ActionRunnable(activity, 15).run();
        }
    }
}
