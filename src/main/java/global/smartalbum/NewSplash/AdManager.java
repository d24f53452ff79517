/*
 * Holds the ad unit ids in static fields and offers two static calls. showInterstitial builds a
 * new interstitial for the given unit, requests an ad, and shows it only if isLoaded reports true
 * at that point. showBanner adds a smart-sized banner view to a container and loads it.
 */
package global.smartalbum.NewSplash;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The app's ad unit ids and the interstitial and banner calls the screens make.
 */
public class AdManager {

    public static String interstitialUnitId = "interstitial-unit-placeholder";
    public static String bannerUnitId = "banner-unit-placeholder";
    public static InterstitialAd interstitialAd;

    /** Loads an interstitial for the unit and shows it once it is loaded. */
    public static void showInterstitial(Activity activity, String unitId) {
        // Each call replaces the shared interstitialAd.
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(unitId);
        interstitialAd.loadAd(new AdRequest.Builder().build());
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /** Puts a banner into the container and loads it. */
    public static void showBanner(Context context, RelativeLayout container) {
        // With no container, no banner is made.
        if (container == null)
            return;
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(bannerUnitId);
        // Added before loading, so the banner fills its place once the request completes.
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
