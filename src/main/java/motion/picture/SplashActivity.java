/*
 * Launch screen shown full screen for 3000 ms while a Google interstitial loads, then it opens
 * NextActivity and finishes itself. It also creates the static SharedPreferences and editor that
 * NextActivity's tap counter uses. If the ad is loaded by then, it is shown first and NextActivity
 * starts only after it is closed; otherwise NextActivity starts right away.
 */
package motion.picture;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import unnamed.BaseActivity;

public class SplashActivity extends BaseActivity {
    public InterstitialAd googleInterstitial;
    /**
     * Static and shared across screens; set here in onCreate and, if still null, in
     * NextActivity.onCreate.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;
    /**
     * Created with the instance on the main thread, so the delayed task runs on the UI thread.
     */
    public Handler handler = new Handler();


    @Override
    public void onCreate(Bundle bundle) {
        // Must be called before setContentView, so it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.maze_launch);
        loadGoogleInterstitial();
        prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Waits 3000 ms so the interstitial has time to load, then shows it if ready. If not, it
        // goes straight on. Closing the splash first drops it (onDestroy).
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (googleInterstitial.isLoaded()) {
                    googleInterstitial.show();
                    googleInterstitial.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            // Resets the counter so NextActivity starts its count of three taps
                            // from 0.
                            SplashActivity.prefsEditor.putInt("AdClick", 0).apply();
                            googleInterstitial.loadAd(new AdRequest.Builder().build());
                            // The splash then finishes so back does not return to it.
                            startActivity(new Intent(SplashActivity.this, NextActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            SplashActivity.this.finish();
                        }
                    });

                } else {
                    startActivity(new Intent(SplashActivity.this, NextActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    SplashActivity.this.finish();
                }
            }
        }, 3000);
    }

    @Override
    public void onDestroy() {
        // Passing null clears every callback and message posted to this handler.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    //region Google Interstitial
    public void loadGoogleInterstitial() {
        googleInterstitial = new InterstitialAd(this);
        googleInterstitial.setAdUnitId(getString(R.string.google_int5));
        AdRequest request = new AdRequest.Builder().build();
        googleInterstitial.loadAd(request);
    }
    //endregion

}
