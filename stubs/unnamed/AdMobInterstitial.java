// Stand-in for Google Mobile Ads' InterstitialAd, under the name the app imports: offline, so it
// is never loaded, and show() and the listener have nothing to do.
package unnamed;

import android.content.Context;

public class AdMobInterstitial {
    public AdMobInterstitial(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }

    public void setAdListener(AdCallback listener) {
    }
}
