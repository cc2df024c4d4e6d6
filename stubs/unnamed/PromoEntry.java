// Stand-in for the promo push service's entry: the promoted link and the notification posted
// for it.
package unnamed;

import android.net.Uri;

public class PromoEntry {
    public static class Content {
        public final Uri link;

        Content(Uri link) {
            this.link = link;
        }
    }

    public final Content content;
    public final int notificationId;

    PromoEntry(Uri link, int notificationId) {
        this.content = new Content(link);
        this.notificationId = notificationId;
    }
}
