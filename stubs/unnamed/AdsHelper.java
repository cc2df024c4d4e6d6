// Stand-in for the ad SDK's one-time initialisation, under the name the app imports.
package unnamed;

import android.content.Context;

public class AdsHelper {
    private static AdsHelper instance;

    public static void init(Context context) {
        instance = new AdsHelper();
    }

    public static AdsHelper getInstance() {
        return instance;
    }
}
