// Stand-in for the Facebook Audience Network SDK (not served): loads nothing, shows nothing.
package com.facebook.ads;

public class InterstitialAd implements Ad {
    /**
     * Always false here; the SDK returns true once an ad has loaded.
     */
    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }

    public void destroy() {
    }
}
