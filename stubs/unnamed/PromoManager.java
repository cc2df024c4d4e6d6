// Stand-in for the promo push service. A promo reaches it as a push reaches a phone: a broadcast
// (ACTION_PROMO, with EXTRA_LINK and EXTRA_NOTIFICATION_ID) to its Receiver, which posts the
// notification and hands the entry to the listener of the started request. It makes up no promo.
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PromoManager {
    public static final String ACTION_PROMO = "unnamed.PROMO";
    public static final String EXTRA_LINK = "link";
    public static final String EXTRA_NOTIFICATION_ID = "notificationId";
    private static PromoRequest started;

    public interface PromoListener {
        void onResult(PromoEntry promoEntry);
    }

    public static class PromoRequest {
        private PromoListener listener;

        public void setListener(PromoListener listener) {
            this.listener = listener;
        }

        public void start() {
            started = this;
        }
    }

    public static PromoRequest newRequest(Context context) {
        return new PromoRequest();
    }

    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PromoEntry entry = new PromoEntry(Uri.parse(intent.getStringExtra(EXTRA_LINK)),
                    intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0));
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("promo", "Promotions", NotificationManager.IMPORTANCE_DEFAULT));
            manager.notify(entry.notificationId, new Notification.Builder(context, "promo")
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(entry.content.link.toString())
                    .build());
            if (started != null && started.listener != null) {
                started.listener.onResult(entry);
            }
        }
    }
}
