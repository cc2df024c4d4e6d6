// Stand-in for Facebook Audience Network's InterstitialAd: offline, so it is never loaded, and
// show() and the listener have nothing to do.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    public InterstitialAd(Context context, String placementId) {
    }

    /**
     * Requests nothing and never calls the listener, whereas the SDK reports onAdLoaded or
     * onError.
     */
    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void show() {
    }

    public void setAdListener(AbstractAdListener listener) {
    }

    public void destroy() {
    }
}
