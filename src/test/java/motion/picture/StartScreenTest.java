/*
 * Tests for the app class, the splash and the start screen, run under Robolectric. Promo
 * broadcasts reach the stub PromoManager's receiver, and the test checks which notifications stay.
 * The splash's dot animation and 3 s hand-off are driven through the main looper's clock. The
 * start screen's buttons, exit dialog, permission result and ad slots are checked through started
 * intents, shown dialogs and view visibility.
 */
package motion.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import unnamed.PromoManager;

public class StartScreenTest extends AppTest {
    private void promo(String link, int id) {
        // The broadcast is limited to the app's own package. idle() then delivers it to the
        // receiver before the test checks notifications.
        app.sendBroadcast(new Intent(PromoManager.ACTION_PROMO).setPackage(app.getPackageName())
                .putExtra(PromoManager.EXTRA_LINK, link).putExtra(PromoManager.EXTRA_NOTIFICATION_ID, id));
        idle();
    }

    @Test
    public void promoForAnInstalledAppIsCancelledAndOneForAnAppNotInstalledStays() {
        assertTrue(app instanceof MyApp);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(app.getPackageManager()).installPackage(installed);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Both promos are posted as notifications. Only 8 remains, so the app cancelled 7 because
        // its link names an installed package.
        promo("https://play.google.com/store/apps/details?id=com.example.absent", 8);
        promo("https://play.google.com/store/apps/details?id=com.example.installed", 7);
        assertEquals(1, shadowOf(notifications).size());
        assertTrue(shadowOf(notifications).getNotification(8) != null);
    }

    @Test
    public void splashAnimatesItsDotsThenOpensTheStartScreenAfterThreeSeconds() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // Reaches the bar by layout position: the second child of the content view's first child.
        // A change in the splash layout breaks this lookup.
        View dots = ((android.view.ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        DotsProgressBar bar = (DotsProgressBar) ((android.view.ViewGroup) dots).getChildAt(1);
        int dot = bar.currentDot;
        // At 2900 ms the dots have moved but nothing has started. The next 100 ms reaches 3000 ms,
        // where the start screen opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(bar.currentDot != dot);
        assertNull(shadowOf(app).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        follow(NextActivity.class);
        assertTrue(splash.isFinishing());
        // Once the splash is gone, its dots stop.
        controller.destroy();
        // Destroying the splash must remove the bar's pending animation task from its handler.
        assertFalse(bar.handler.hasCallbacks(bar.animationTask));
    }

    @Test
    public void startAndMyVideosOpenTheirScreensAndEveryThirdTapGoesThroughTheAdPath() {
        NextActivity start = startScreen();
        start.findViewById(R.id.btStart).performClick();
        assertEquals(MyEditActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // openEditor records which button was tapped: true for Start and false for My videos.
        assertTrue(NextActivity.openEditor);
        start.findViewById(R.id.btMyVideos).performClick();
        assertEquals(MyVideoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(NextActivity.openEditor);
        // The third tap tries an ad; none is loaded, so it goes straight on and the count stays.
        start.findViewById(R.id.btStart).performClick();
        assertEquals(MyEditActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The count reads 3 after three taps, since the ad path leaves it unchanged.
        assertEquals(3, SplashActivity.prefs.getInt("AdClick", 0));
    }

    @Test
    public void moreRateAndShareUseTheStoreOrItsWebPageAndShareSendsTheText() {
        NextActivity start = startScreen();
        start.findViewById(R.id.btShare).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=motion.picture"));

        // Only a browser is installed: the market: links fail and the web pages open instead.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // With checking on, starting an intent that no activity resolves throws. The market: links
        // therefore fail, and the fallback opens the web URL that the browser filter accepts.
        shadowOf(app).checkActivities(true);
        start.findViewById(R.id.btMore).performClick();
        // The developer page falls back to an http URL, while the rate link uses https.
        assertEquals("http://play.google.com/store/apps/developer?id=Sample+Studio", shadowOf(app).getNextStartedActivity().getDataString());
        start.findViewById(R.id.btRate).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=motion.picture", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void backShowsTheExitDialogWhoseButtonsOpenTheDeveloperPageFinishOrRate() {
        NextActivity start = startScreen();
        start.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tvYes).performClick();
        assertEquals("https://play.google.com/store/apps/developer?id=Sample+Studio", shadowOf(app).getNextStartedActivity().getDataString());
        // The Yes button also dismisses the dialog.
        assertFalse(dialog.isShowing());
        start.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRate).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=motion.picture", shadowOf(app).getNextStartedActivity().getDataString());
        start.onBackPressed();
        dialog = ShadowDialog.getLatestDialog();
        // The dialog's own banner slot falls back to the AdView too.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.adView).getVisibility());
        dialog.findViewById(R.id.tvNo).performClick();
        assertTrue(start.isFinishing());
    }

    @Test
    public void refusedStoragePermissionShowsTheMessage() {
        NextActivity start = startScreen();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(start).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1 with a denial must show the permission message.
        start.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message.isShowing());
        assertTrue(shadowOf(message).getMessage().toString().contains("Permission"));
    }

    @Test
    public void failedNativeBannerShowsTheAdViewInstead() {
        NextActivity start = startScreen();
        // The stub native banner reports no fill as soon as it loads, so its container is hidden
        // and the AdView is shown instead.
        assertEquals(View.GONE, start.findViewById(R.id.native_banner_ad_container).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.adView).getVisibility());
    }
}
