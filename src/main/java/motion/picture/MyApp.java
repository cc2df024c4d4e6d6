/*
 * Application that installs MultiDex when its base context attaches. On creation it starts a
 * PromoManager request whose listener cancels a promo's notification once the store link in that
 * promo names a package that is already installed. The two static helpers serve that listener.
 */
package motion.picture;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.multidex.MultiDex;

import unnamed.PromoEntry;
import unnamed.PromoManager;

public class MyApp extends Application {
	// Cancels the notification when the linked app is already installed.
	public class ResultListener implements PromoManager.PromoListener {
		@Override
		public void onResult(PromoEntry promoEntry) {
			// Stripping the store details URL prefix leaves the package id. A link without that
			// prefix is passed whole, and the lookup then reports it as not installed.
			if (MyApp.isPackageInstalled(MyApp.this, promoEntry.content.link.toString().replace("https://play.google.com/store/apps/details?id=", ""))) {
				MyApp.cancelNotification(MyApp.this, promoEntry.notificationId);
			}
		}
	}

	public static void cancelNotification(Context ctx, int notificationId) {
		NotificationManager notifyManager = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
		notifyManager.cancel(notificationId);
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			// A NameNotFoundException means the package is not installed, so the method returns
			// false instead of throwing.
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	public void attachBaseContext(Context context) {
		super.attachBaseContext(context);
		// Runs after super so the base context that MultiDex needs is already attached.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		PromoManager.PromoRequest request = PromoManager.newRequest(this);
		request.setListener(new ResultListener());
		request.start();
	}
}
