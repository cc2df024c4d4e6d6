// Stand-in for Google Mobile Ads' InterstitialAd: offline, so it is never loaded, and show() and
// the listener have nothing to do.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Ignores the request and needs no ad unit id first, whereas the SDK throws if loadAd comes
     * before setAdUnitId.
     */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }

    public void setAdListener(AdListener listener) {
    }
}
