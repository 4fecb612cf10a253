// Stand-in for the Google Mobile Ads SDK's InterstitialAd: with no ad network here a load fills nothing and
// isLoaded() stays false. Only a test's own call to fillNextLoad() has the next load fill; show() then uses
// that ad up and, as a user who closes the ad at once, calls the listener's onAdClosed().
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private static boolean fillNextLoad;
    private boolean loaded;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    /** For tests only: the next loadAd call, in any instance, fills. */
    public static void fillNextLoad() {
        fillNextLoad = true;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        loaded = fillNextLoad;
        fillNextLoad = false;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Closes even when not loaded; the SDK shows nothing then.
     */
    public void show() {
        loaded = false;
        adListener.onAdClosed();
    }
}
