// Stand-in for Google Mobile Ads' AdRequest, under the name the app imports.
package unnamed;

public class AdRequest {
    public static class AdRequestBuilder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
