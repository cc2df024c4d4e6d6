/*
 * Lists the device's videos whose stored path contains the app's images_folder string in a grid,
 * and routes playback, back navigation and deletion through a rotation of Facebook and Google ads.
 * onCreate sets the static activity reference and the shared video list, starts a native banner
 * and two interstitial loads, then fills the grid from MediaStore. Video clicks and the back
 * button share a counter kept under "AdClick" in SplashActivity's preferences, and on every third
 * one an interstitial is tried before the player or NextActivity opens. A Facebook interstitial is
 * tried first, then a Google one, and if neither is ready the action runs at once.
 */
package motion.picture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.FixedSizeImageScaler;
import unnamed.VideoItem;
import unnamed.VideoListAdapter;

public class MyVideoActivity extends Activity {
    /**
     * Static and replaced by a fresh list in each onCreate, so it only holds rows added since the
     * last activity start.
     */
    public static List<VideoItem> videos;
    public VideoListAdapter adapter;
    public GridView gridView;
    public Cursor internalCursor;
    public ImageButton backButton;
    public ImageLoader imageLoader;
    public AdView adView;
    public RelativeLayout nativeAdContainer;
    public NativeBannerAd nativeBannerAd;
    /**
     * Read by the static interstitial loaders to get a Context and ad unit strings, so it must be
     * set before they run.
     */
    public static Activity currentActivity;

    public static com.google.android.gms.ads.InterstitialAd googleInterstitial;
    public static InterstitialAd facebookInterstitial;

    /**
     * Closes the delete confirmation dialog when NO is chosen.
     */
    public class CancelClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }

    }

    /**
     * Routes the on-screen back button through onBackPressed so it also advances the ad counter.
     */
    public class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    }

    /**
     * Looks up the file-system path behind a content URI by reading the DATA column of its first
     * row; the column name is shared by MediaStore's image and video tables, so it also resolves
     * the video URIs built in loadVideos.
     */
    public String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Returns the row's _ID as a string (a long joined to ""), ready for Uri.withAppendedPath.
     */
    public final String getCursorIndex(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)) + "";
    }

    public void loadVideos() {
        String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATE_ADDED};
        // managedQuery ties the cursor's lifetime to this activity.
        internalCursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Video.Media.DATA
                + " like ? ", new String[]{"%" + getResources().getString(R.string.images_folder) + "%"},
                MediaStore.Video.Media._ID + " DESC");
        internalCursor.moveToFirst();
        if (internalCursor.moveToFirst()) {


            do {
                Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, getCursorIndex(internalCursor));
                String title = internalCursor.getString(internalCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));

                final File file = new File(getRealPathFromUri(getApplicationContext(), uri));

                // Skips index rows whose file was removed outside the media store.
                if (file.exists()) {
                    videos.add(new VideoItem(title, uri.toString(), getRealPathFromUri(getApplicationContext(), uri)));
                }


            } while (internalCursor.moveToNext());
        }


        adapter = new VideoListAdapter(this, videos);
        gridView.setAdapter(adapter);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Order matters below: the list and currentActivity are set before any loader uses them,
        // and the grid is looked up before loadVideos fills it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maze_myvideo);

        videos = new ArrayList<VideoItem>();
        currentActivity = this;

        adView = findViewById(R.id.adView);
        nativeAdContainer = findViewById(R.id.native_banner_ad_container);

        nativeBannerAd = new NativeBannerAd(MyVideoActivity.this, getResources().getString(R.string.fb_nb4));
        // On error, or when the loaded ad is not this banner, the native container is hidden and
        // the Google banner is shown and loaded in its place.
        nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                nativeAdContainer.setVisibility(View.GONE);
                adView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Only the ad created here is rendered; any other or missing instance takes the
                // Google banner path.
                if (nativeBannerAd == null || nativeBannerAd != ad) {
                    nativeAdContainer.setVisibility(View.GONE);
                    adView.setVisibility(View.VISIBLE);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                } else {
                    nativeAdContainer.setVisibility(View.VISIBLE);
                    adView.setVisibility(View.GONE);

                    populateNativeAd(nativeBannerAd);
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

        loadGoogleInterstitial();
        loadFacebookInterstitial();

        gridView = findViewById(R.id.list);
        backButton = findViewById(R.id.btnbackpress1);
        backButton.setOnClickListener(new BackClickListener());

        initImageLoader();
        loadVideos();

    }

    /**
     * Creates a new Google interstitial for currentActivity and starts loading it;
     * showGoogleAdThenAction later reuses this same instance.
     */
    public static void loadGoogleInterstitial() {
        googleInterstitial = new com.google.android.gms.ads.InterstitialAd(currentActivity);
        googleInterstitial.setAdUnitId(currentActivity.getString(R.string.google_int3));
        AdRequest adRequest = new AdRequest.Builder().build();
        googleInterstitial.loadAd(adRequest);
    }

    /**
     * Replaces the Facebook interstitial with a new instance and starts loading it; also called
     * after each dismissal to get a fresh ad.
     */
    public static void loadFacebookInterstitial() {
        facebookInterstitial = new InterstitialAd(currentActivity, currentActivity.getString(R.string.fb_int4));
        facebookInterstitial.loadAd();
    }

    // Action 1 opens NextActivity, action 2 plays videoUrl; falls back to the Google interstitial.
    public void showFacebookAdThenAction(final int action, final String videoUrl) {
        // If no Facebook ad is ready, control passes to the Google interstitial, which in turn
        // runs the action directly when it has none.
        if (facebookInterstitial.isAdLoaded()) {
            facebookInterstitial.show();
            // The listener is attached after show(), and the action runs only on dismissal, so the
            // user sees the ad before leaving the screen.
            facebookInterstitial.setAdListener(new AbstractAdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    showGoogleAdThenAction(action, videoUrl);
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // The shown instance is destroyed and a new one loaded for the next third
                    // click.
                    facebookInterstitial.destroy();
                    loadFacebookInterstitial();
                    // Resetting to 0 restarts the three-step count; it happens only when an ad was
                    // really shown and closed.
                    SplashActivity.prefsEditor.putInt("AdClick", 0).apply();
                    if (action == 1) {
                        openNextActivity();
                    } else if (action == 2) {
                        launchPlayer(videoUrl);
                    }
                }
            });

        } else {
            showGoogleAdThenAction(action, videoUrl);
        }
    }

    public final void showGoogleAdThenAction(final int action, final String videoUrl) {
        // When neither ad is ready the action runs without resetting the counter, so it stays at 3
        // and the next click or back press tries an ad again.
        if (googleInterstitial.isLoaded()) {
            googleInterstitial.show();
            googleInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    SplashActivity.prefsEditor.putInt("AdClick", 0).apply();
                    // The same Google instance is reloaded rather than recreated.
                    googleInterstitial.loadAd(new AdRequest.Builder().build());

                    if (action == 1) {
                        openNextActivity();
                    } else if (action == 2) {
                        launchPlayer(videoUrl);
                    }
                }
            });
        } else {
            if (action == 1) {
                openNextActivity();
            } else if (action == 2) {
                launchPlayer(videoUrl);
            }
        }
    }

    /**
     * Builds the native banner layout inside nativeAdContainer and wires it for clicks;
     * unregisterView first detaches any views registered earlier for this ad.
     */
    public final void populateNativeAd(NativeBannerAd nativeAd) {
        nativeAd.unregisterView();

        // Add the Ad view into the ad container.
        LayoutInflater inflater = LayoutInflater.from(MyVideoActivity.this);
        // Inflate the Ad view.
        LinearLayout adView = (LinearLayout) inflater
                .inflate(R.layout.native_ban, nativeAdContainer, false);
        // Inflated with attachToRoot false and added here, so the container's layout params apply
        // without attaching twice.
        nativeAdContainer.addView(adView);

        // Set the AdChoices icon
        RelativeLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        AdChoicesView adChoicesView = new AdChoicesView(
                MyVideoActivity.this, nativeAd, true);
        adChoicesContainer.addView(adChoicesView, 0);

        // Create native UI using the ad metadata.
        TextView adTitle = adView.findViewById(R.id.native_ad_title);
        TextView adSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        AdIconView nativeAdIcon = adView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        // INVISIBLE keeps the button's space in the row when the ad has no call to action.
        nativeAdCallToAction.setVisibility(
                nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        adTitle.setText(nativeAd.getAdvertiserName());
        adSocialContext.setText(nativeAd.getAdSocialContext());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

        // Register the Title and CTA button to listen for clicks.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(adTitle);
        clickableViews.add(nativeAdCallToAction);
        // Only the title and call-to-action button take clicks; the icon view is passed separately
        // for the ad's icon.
        nativeAd.registerViewForInteraction(adView, nativeAdIcon, clickableViews);
    }

    @Override
    public void onPause() {
        // The banner is paused before the activity pauses and resumed after it resumes.
        if (adView != null) adView.pause();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    /**
     * Opens the player with the video path; finish() removes this screen, so leaving the player
     * does not return here.
     */
    public final void launchPlayer(String videoUrl) {
        Intent intent = new Intent(MyVideoActivity.this, MyVideoViewActivity.class);
        intent.putExtra("videourl", videoUrl);
        intent.putExtra("fromactivity", "other");
        intent.putExtra("pos", "pos");
        startActivity(intent);
        finish();
    }

    // Every third click shows an interstitial before continuing.
    public void handleVideoClick(String videoUrl, int position) {
        // The counter goes 0 to 1 to 2 to 3 and is capped at 3; the third click triggers the ad
        // path with action 2.
        int counter = SplashActivity.prefs.getInt("AdClick", 0);
        if (counter < 3) {
            counter++;
        }
        SplashActivity.prefsEditor.putInt("AdClick", counter).apply();

        if (counter == 3) {
            showFacebookAdThenAction(2, videoUrl);
        } else {
            launchPlayer(videoUrl);
        }

    }

    /**
     * Leaves for NextActivity and finishes this activity.
     */
    public void openNextActivity() {
        Intent i = new Intent(this, NextActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Asks before deleting the file at path; the grid row at position is removed only when the
     * file existed and delete() returned true.
     */
    public void confirmDelete(final String path, final int position) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(
                MyVideoActivity.this);
        alt_bld.setTitle("Confirm !!!");
        alt_bld.setMessage("Are you sure to delete this video?");
        alt_bld.setPositiveButton("YES",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            File file = new File(path);
                            if (file.exists()) {
                                if (file.delete()) {
                                    adapter.removeItem(position);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            // The scan and broadcast run whether or not the delete succeeded, so
                            // the media store drops the entry for a missing file.
                            MediaScannerConnection.scanFile(getApplicationContext(),
                                    new String[]{file.getAbsolutePath()}, null, null);
                            getApplicationContext().sendBroadcast(
                                    new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri
                                            .fromFile(file)));
                        } catch (Exception e) {
                            // Any failure in the delete or the scan requests is reported with a
                            // short toast.
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Unable To delete video",
                                    Toast.LENGTH_SHORT).show();

                        }
                    }
                });
        alt_bld.setNegativeButton("NO", new CancelClickListener());
        AlertDialog alert = alt_bld.create();
        alert.show();
    }

    /**
     * Configures the shared ImageLoader singleton with a weak-reference memory cache and default
     * options that cache in memory and on disk. RGB_565 stores 2 bytes per pixel instead of 4 for
     * ARGB_8888, halving thumbnail memory. A FixedSizeImageScaler built with 400 is set as the
     * pre-processor.
     */
    public final void initImageLoader() {
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(getApplicationContext());
        builder.memoryCache(new WeakMemoryCache());
        DisplayImageOptions.Builder displayBuilder = new DisplayImageOptions.Builder();
        displayBuilder.cacheInMemory(true);
        displayBuilder.cacheOnDisk(true);
        displayBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        displayBuilder.preProcessor(new FixedSizeImageScaler(400));
        builder.defaultDisplayImageOptions(displayBuilder.build());
        ImageLoaderConfiguration config = builder.build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    @Override
    public void onBackPressed() {
        int counter = SplashActivity.prefs.getInt("AdClick", 0);
        if (counter < 3) {
            counter++;
        }
        SplashActivity.prefsEditor.putInt("AdClick", counter).apply();

        if (counter == 3) {
            showFacebookAdThenAction(1, "");
        } else {
            openNextActivity();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        if (nativeBannerAd != null) {
            nativeBannerAd.destroy();
        }
        if (facebookInterstitial != null) {
            facebookInterstitial.destroy();
        }
        super.onDestroy();
    }
}
