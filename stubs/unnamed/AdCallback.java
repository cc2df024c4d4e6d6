// Stand-in for Google Mobile Ads' AdListener, under the name the app imports.
package unnamed;

public class AdCallback {
    public void onAdClosed() {
    }
}
