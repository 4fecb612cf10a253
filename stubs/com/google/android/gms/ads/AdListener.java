// Stand-in for the Google Mobile Ads SDK's AdListener: the SDK is not served here and an ad service is not rebuilt.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
