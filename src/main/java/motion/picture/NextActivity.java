/*
 * Start screen that sends the user to the editor screen, the video screen or the Play Store, and
 * shows banner and interstitial ads along the way. A tap counter stored in SplashActivity's shared
 * preferences decides when a full-screen ad comes before a screen opens. showInterstitialOrOpen
 * tries the Facebook interstitial first and hands off to showGoogleInterstitialOrOpen; if neither
 * ad is loaded, the target opens directly. The code 1, 2 or 3 picks the editor, the video screen
 * or the exit dialog. Banners try a Facebook native banner first and switch to the Google AdView
 * when it fails, and onCreate starts loading both interstitials.
 */
package motion.picture;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import unnamed.BaseActivity;

public class NextActivity extends BaseActivity {
    /**
     * Static, so it outlives this instance; it is set just before each start of a screen, true for
     * MyEditActivity and false for MyVideoActivity.
     */
    public static boolean openEditor;
    /**
     * Holds the inflated native banner; showBackDialog points it at the exit dialog's container.
     */
    public RelativeLayout nativeBannerContainer;
    /**
     * Google banner used when the native banner fails; showBackDialog also reassigns it.
     */
    public AdView adView;
    /**
     * Facebook interstitial; loadFacebookInterstitial replaces it with a new instance after each
     * dismissal.
     */
    public InterstitialAd interstitialAd;
    public NativeBannerAd nativeBannerAd;
    /**
     * Fully qualified because InterstitialAd is already imported as the Facebook class.
     */
    public com.google.android.gms.ads.InterstitialAd googleInterstitial;

    /**
     * Opens the publisher search in the Play Store app; if no activity handles the market: scheme,
     * the same search opens as a web link instead.
     */
    public void MoreClick(View view) {
        try {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://search?q=pub:Sample+Studio")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/developer?id=Sample+Studio")));
        }

    }

    /**
     * Opens this package's store page in the Play Store app, or as an https link when no activity
     * handles market: links.
     */
    public void RateClick(View view) {
        try {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Shares a plain-text message whose store link is built from getPackageName().
     */
    public void ShareClick(View view) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.TEXT", "Create Motion Effect With your Photo . \nGet this fabulous app \"Photo In Motion\" at: https://play.google.com/store/apps/details?id=" + getPackageName());
        intent.setType("text/plain");
        startActivity(intent);
    }

    /**
     * Counts taps in the shared AdClick preference, capped at 3. Starting from 0, the first two
     * taps store 1 and 2 and open the editor directly; the third stores 3 and goes through the ad
     * chain with code 1. Only a closed interstitial resets the counter to 0, so if no ad is shown
     * it stays at 3 and each later tap tries the ad chain again.
     */
    public void StartClick(View view) {
        // Needs SplashActivity.prefs to be set, either by the splash or by onCreate here.
        int i = SplashActivity.prefs.getInt("AdClick", 0);
        if (i < 3) {
            i++;
        }
        SplashActivity.prefsEditor.putInt("AdClick", i).apply();
        if (i == 3) {
            showInterstitialOrOpen(1);
        } else {
            openEditor = true;
            // FLAG_ACTIVITY_CLEAR_TOP reuses an editor already in the task and clears the
            // activities above it, instead of stacking another one.
            startActivity(new Intent(this, MyEditActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    /**
     * Same counter rules as StartClick, but the target is MyVideoActivity and the ad code is 2.
     */
    public void TipsClick(View view) {
        int i = SplashActivity.prefs.getInt("AdClick", 0);
        if (i < 3) {
            i++;
        }
        SplashActivity.prefsEditor.putInt("AdClick", i).apply();
        if (i == 3) {
            showInterstitialOrOpen(2);
        } else {
            openEditor = false;
            startActivity(new Intent(this, MyVideoActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    /**
     * Inflates the native_ban layout into nativeBannerContainer and fills it from the loaded ad.
     * Each call adds one more child to the container. Only the title and the call-to-action button
     * are registered as clickable; the icon view is passed separately to show the ad's icon.
     */
    public final void bindNativeAd(NativeBannerAd nativeBannerAd) {
        // Detaches any views registered earlier for this ad before the new layout is registered.
        nativeBannerAd.unregisterView();
        // With attachToRoot false the LinearLayout itself comes back; it is added to the container
        // on the next line.
        LinearLayout adView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.native_ban, nativeBannerContainer, false);
        nativeBannerContainer.addView(adView);
        RelativeLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        // Index 0 places the AdChoices view first in its container.
        adChoicesContainer.addView(new com.facebook.ads.AdChoicesView(this, nativeBannerAd, true), 0);
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        AdIconView nativeAdIconView = adView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);
        // Setting the Text.
        nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
        // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
        // call to action.
        nativeAdCallToAction.setVisibility(
                nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
        nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
        sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());
        // Create a list of clickable views
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        // Registering a touch listener for the view of our choice
        nativeBannerAd.registerViewForInteraction(adView, nativeAdIconView,
                clickableViews);
    }

    /**
     * First step of the ad chain: i is 1 for the editor, 2 for the video screen and 3 for the exit
     * dialog, which onBackPressed passes. When the Facebook ad is loaded, the target opens only
     * after the ad is dismissed; otherwise the Google step takes over with the same code.
     */
    public void showInterstitialOrOpen(final int i) {

        if (interstitialAd.isAdLoaded()) {
            interstitialAd.show();
            interstitialAd.setAdListener(new AbstractAdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    // On error the same code goes on to the Google step.
                    showGoogleInterstitialOrOpen(i);
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // The used ad is destroyed and a new one is requested so the next ad turn can
                    // find one loaded.
                    interstitialAd.destroy();
                    loadFacebookInterstitial();
                    // Resetting the counter restarts the count of three taps.
                    SplashActivity.prefsEditor.putInt("AdClick", 0).apply();
                    if (i == 1) {
                        openEditor = true;
                        startActivity(new Intent(NextActivity.this, MyEditActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    } else if (i == 2) {
                        openEditor = false;
                        startActivity(new Intent(NextActivity.this, MyVideoActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    } else if (i == 3) {
                        showBackDialog();
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }

                @Override
                public void onAdLoaded(final Ad ad) {
                }

                @Override
                public void onInterstitialDisplayed(Ad ad) {
                }
            });
        } else {
            showGoogleInterstitialOrOpen(i);
        }
    }


    /**
     * Second step: if the Google ad is loaded it is shown and the target opens when it closes;
     * otherwise the target opens at once. A code other than 1, 2 or 3 opens nothing.
     */
    public final void showGoogleInterstitialOrOpen(final int i) {
        if (googleInterstitial.isLoaded()) {
            googleInterstitial.show();
            googleInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    SplashActivity.prefsEditor.putInt("AdClick", 0).apply();
                    // The same instance is reloaded so it can be shown on the next ad turn.
                    googleInterstitial.loadAd(new AdRequest.Builder().build());
                    if (i == 1) {
                        openEditor = true;
                        startActivity(new Intent(NextActivity.this, MyEditActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    } else if (i == 2) {
                        openEditor = false;
                        startActivity(new Intent(NextActivity.this, MyVideoActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    } else if (i == 3) {
                        showBackDialog();
                    }
                }
            });
        } else {

            // No ad to show, so the target opens directly and the AdClick counter stays as it was.
            if (i == 1) {
                openEditor = true;
                startActivity(new Intent(NextActivity.this, MyEditActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } else if (i == 2) {
                openEditor = false;
                startActivity(new Intent(NextActivity.this, MyVideoActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } else if (i == 3) {
                showBackDialog();
            }
        }
    }


    /**
     * Back does not finish the screen here; it runs the ad chain with code 3, which ends in the
     * exit dialog, and that dialog's buttons decide what happens.
     */
    @Override
    public void onBackPressed() {
        showInterstitialOrOpen(3);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_start);
        // Runtime permission requests exist from API 23 on; older versions only use the manifest
        // grant.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        // Creates the shared preferences if the static fields are still null, using the same file
        // name as the splash, so the tap handlers always have a preference object to read.
        if (SplashActivity.prefs == null) {
            SplashActivity.prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
            SplashActivity.prefsEditor = SplashActivity.prefs.edit();
        }
        adView = findViewById(R.id.adView);
        nativeBannerContainer = findViewById(R.id.native_banner_ad_container);
        // Creating Native Banner Ad
        nativeBannerAd = new NativeBannerAd(NextActivity.this, getResources().getString(R.string.fb_nb3));
        // On error, or when the loaded ad is not the current field, the native container is hidden
        // and the Google banner is shown and loaded instead.
        nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                nativeBannerContainer.setVisibility(View.GONE);
                adView.setVisibility(View.VISIBLE);
                adView.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Compares against the field, so a callback for an ad that has since been replaced
                // falls back to the Google banner.
                if (nativeBannerAd != null && nativeBannerAd == ad) {
                    nativeBannerContainer.setVisibility(View.VISIBLE);
                    adView.setVisibility(View.GONE);
                    bindNativeAd(nativeBannerAd);
                } else {
                    nativeBannerContainer.setVisibility(View.GONE);
                    adView.setVisibility(View.VISIBLE);
                    adView.loadAd(new AdRequest.Builder().build());
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        nativeBannerAd.loadAd();

        // Both interstitials start loading now so one may be ready by the third tap.
        loadGoogleInterstitial();
        loadFacebookInterstitial();
    }

    @Override
    public void onDestroy() {
        if (adView != null)
            adView.destroy();
        // After the exit dialog, adView is the dialog's banner, so the screen's own goes as well.
        AdView screenAdView = findViewById(R.id.adView);
        // When no exit dialog was shown, both names refer to the same view, so it is destroyed
        // only once.
        if (screenAdView != adView)
            screenAdView.destroy();
        if (nativeBannerAd != null)
            nativeBannerAd.destroy();
        if (interstitialAd != null)
            interstitialAd.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pauses whichever banner adView refers to at the moment, the screen's or the dialog's;
        // onResume resumes the same one.
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked. onCreate asks for exactly one permission.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // The dialog only informs the user; its Ok button just closes it, and the permission
            // is not requested again here.
            new AlertDialog.Builder(this).setMessage("Please give Storaeg Permission to use App's All Function Correctly.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            }).create().show();
        }
    }

    /**
     * Builds the exit dialog, which back and outside taps cannot close, loads a new native banner
     * into it with the same Google fallback as onCreate, and wires its three buttons.
     */
    public void showBackDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.backdailog);
        dialog.setCancelable(false);
        // The dialog is full width and as tall as its content, centered, on a
        // transparent background so the layout's own shape shows.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // From here on, adView and nativeBannerContainer point to the dialog's views. All later
        // banner calls, including those in onPause and onDestroy, act on the dialog; onDestroy
        // also destroys the screen's own banner.
        adView = dialog.findViewById(R.id.adView);
        nativeBannerContainer = dialog.findViewById(R.id.native_banner_ad_container);

        // Creating Native Banner Ad
        nativeBannerAd = new NativeBannerAd(NextActivity.this, getResources().getString(R.string.fb_nb3));
        nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                nativeBannerContainer.setVisibility(View.GONE);
                adView.setVisibility(View.VISIBLE);
                adView.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (nativeBannerAd != null && nativeBannerAd == ad) {
                    nativeBannerContainer.setVisibility(View.VISIBLE);
                    adView.setVisibility(View.GONE);
                    bindNativeAd(nativeBannerAd);
                } else {
                    nativeBannerContainer.setVisibility(View.GONE);
                    adView.setVisibility(View.VISIBLE);
                    adView.loadAd(new AdRequest.Builder().build());
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        nativeBannerAd.loadAd();


        ((TextView) dialog.findViewById(R.id.tvYes)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Yes opens the publisher page as a web link, with no market: attempt, then closes
                // the dialog.
                Intent data = new Intent("android.intent.action.VIEW").setData(Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio"));
                NextActivity.this.startActivity(data);
                dialog.dismiss();
                dialog.cancel();
            }
        });
        ((TextView) dialog.findViewById(R.id.tvNo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No finishes the activity, and the dialog is dismissed in the same click.
                NextActivity.this.finish();
                dialog.dismiss();
                dialog.cancel();
            }
        });
        ((TextView) dialog.findViewById(R.id.tvRate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rate opens this package's store page as a web link.
                Intent data = new Intent("android.intent.action.VIEW").setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                NextActivity.this.startActivity(data);
                dialog.dismiss();
                dialog.cancel();
            }
        });
    }


    //region Facebook Interstital
    public void loadFacebookInterstitial() {
        interstitialAd = new InterstitialAd(NextActivity.this, getString(R.string.fb_int3));
        interstitialAd.loadAd();
    }

    //endregion

    //region Google Interstitial
    public void loadGoogleInterstitial() {
        googleInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
        googleInterstitial.setAdUnitId(getString(R.string.google_int1));
        AdRequest request = new AdRequest.Builder().build();
        googleInterstitial.loadAd(request);
    }
    //endregion

}
