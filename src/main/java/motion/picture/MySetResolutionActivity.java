/*
 * Screen where the user picks the duration and output resolution of a saved project and exports it
 * as an MP4, with ads around it. onCreate reloads the project by id from SettingsManager, preloads
 * a Facebook native banner (falling back to a Google banner) and one interstitial from each SDK,
 * and primes both seek bars so their listeners fill in the labels and the in-memory project.
 * Slider values are saved when a drag ends. Save and back presses share a counter in
 * SplashActivity.prefs; once it reaches 3, a press tries the Facebook interstitial, then the
 * Google one, and only then exports or opens the editor. The exporter is retained across
 * configuration changes and reattached.
 */
package motion.picture;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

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

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import unnamed.AdsHelper;
import unnamed.BaseActivity;
import unnamed.ProjectConfig;
import unnamed.SettingsManager;
import unnamed.VideoExporter;
import unnamed.ViewUtils;

public class MySetResolutionActivity extends BaseActivity {
	/**
	 * Intent key for the parcelled project. Only its id is used, and the full project is reread
	 * from SettingsManager in onCreate.
	 */
	public static String PROJECT_EXTRA = "PROJETO";
	public static int MAX_RESOLUTION = 1080;
	public static int MIN_RESOLUTION = 600;
	public static int MID_RESOLUTION = (MIN_RESOLUTION + MAX_RESOLUTION) / 2;
	public NumberFormat formatter;
	public SeekBar tempoSeekBar;
	public TextView tempoText;
	public SeekBar resolutionSeekBar;
	public TextView resolutionText;
	/**
	 * The larger project dimension, capped at 1080 and rounded up to an even value. The ideal-size
	 * label and its click target compare against it.
	 */
	public float selectedSize;
	public Button saveButton;
	public Button saveNoLogoButton;
	public ProjectConfig project;
	public SettingsManager settingsHelper = SettingsManager.getInstance(this);
	/**
	 * Also handed to the next instance by onRetainNonConfigurationInstance; cleared once an export
	 * completes.
	 */
	public VideoExporter exporter;
	public InterstitialAd interstitialAd;
	public com.google.android.gms.ads.InterstitialAd googleInterstitial;
	public AdView adView;
	public RelativeLayout nativeAdContainer;
	public NativeBannerAd nativeBannerAd;

	public class ResolutionSeekListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// The bar's max is 480, so progress maps one to one onto 600 to 1080. For example,
			// progress 235 gives 835, which the next check raises to 836.
			int round = MySetResolutionActivity.MIN_RESOLUTION
					+ Math.round(((float) progress / seekBar.getMax()) * (MySetResolutionActivity.MAX_RESOLUTION - MySetResolutionActivity.MIN_RESOLUTION));
			if (round % 2 != 0) {
				round++;
			}
			StringBuilder sb;
			// For landscape projects the chosen value is the longer side: a 1920x1080 project at
			// 1080 shows 1080x608 (607.5 rounded). Portrait and square projects scale the width
			// instead.
			if (MySetResolutionActivity.this.project.getWidth() > MySetResolutionActivity.this.project.getHeight()) {
				sb = new StringBuilder();
				sb.append(round);
				sb.append("x");
				sb.append(Math.round(((float) round) * (((float) MySetResolutionActivity.this.project.getHeight()) / ((float) MySetResolutionActivity.this.project.getWidth()))));
			} else {
				sb = new StringBuilder();
				sb.append(Math.round(((float) round) * (((float) MySetResolutionActivity.this.project.getWidth()) / ((float) MySetResolutionActivity.this.project.getHeight()))));
				sb.append(" x ");
				sb.append(round);
			}
			MySetResolutionActivity.this.resolutionText.setText(sb.toString());
			MySetResolutionActivity.this.highlightIdealSize(round);
			// Only the in-memory project changes here, so the setProgress calls in onCreate never
			// persist anything. The save happens when a drag ends.
			MySetResolutionActivity.this.project.setResolution(round);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			MySetResolutionActivity.this.project.save(MySetResolutionActivity.this.settingsHelper);
		}
	}

	public class TempoSeekListener implements SeekBar.OnSeekBarChangeListener {
		public TempoSeekListener() {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// With max 8000, progress p means 10000 - p ms. Anything under 6000 ms snaps back to
			// progress 4000. That re-enters this method and stores 6000, so durations stay within
			// 6000 to 10000 ms.
			if (10000 - progress < 6000) {
				ViewUtils.showDurationLimit(MySetResolutionActivity.this);
				MySetResolutionActivity.this.tempoSeekBar.setProgress(4000);
				return;
			}
			// With max 8000, the fraction times 8000 is the progress itself: progress 2500 stores
			// 7500 ms, and the label shows 7.5 formatted for the locale.
			MySetResolutionActivity.this.project.setDuration(10000 - Math.round(((float) progress / seekBar.getMax()) * 8000.0f));
			MySetResolutionActivity.this.tempoText.setText(MySetResolutionActivity.this.formatter.format(MySetResolutionActivity.this.project.getDuration() / 1000.0f) + " " + MySetResolutionActivity.this.getResources().getString(R.string.seconds));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			MySetResolutionActivity.this.project.save(MySetResolutionActivity.this.settingsHelper);
		}
	}

	public class SaveClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// The counter climbs to at most 3 and is written back on every press. The first two
			// presses export at once, and the third tries an interstitial with action 2. It
			// returns to 0 only when an ad is closed, so while no ad can show, each later press
			// still passes through the ad path before exporting.
			int i = SplashActivity.prefs.getInt("AdClick", 0);
			if (i < 3) {
				i++;
			}
			SplashActivity.prefsEditor.putInt("AdClick", i).apply();
			if (i == 3) {
				MySetResolutionActivity.this.showInterstitialAd(2);
			} else {
				MySetResolutionActivity.this.exportVideo(false);
			}
		}
	}

	public class SaveNoLogoClickListener implements View.OnClickListener {
		public class NeutralClickListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				ViewUtils.openProfessionalVersion(MySetResolutionActivity.this);
			}
		}

		public class PositiveClickListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				Toast.makeText(MySetResolutionActivity.this, MySetResolutionActivity.this.getResources().getString(R.string.unloaded), Toast.LENGTH_LONG).show();
			}
		}


		public SaveNoLogoClickListener() {
		}


		@Override
		public void onClick(View view) {
			// Neither dialog button exports: the positive one shows a long toast, and the neutral
			// one hands off to ViewUtils.openProfessionalVersion.
			new AlertDialog.Builder(MySetResolutionActivity.this).setTitle(MySetResolutionActivity.this.getResources().getString(R.string.remove_logo)).setMessage(MySetResolutionActivity.this.getResources().getString(R.string.logo_ad)).setPositiveButton(R.string.save_video, new PositiveClickListener()).setNeutralButton(R.string.confirm_professional, new NeutralClickListener()).create().show();
		}
	}

	public class SizeClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// The bar's max equals the resolution span, so subtracting 600 gives the matching
			// progress: 1080 becomes 480. A size below 600 is clamped by the SeekBar to 0, meaning
			// 600, which then differs from selectedSize.
			MySetResolutionActivity.this.resolutionSeekBar.setProgress(((int) MySetResolutionActivity.this.selectedSize) - MySetResolutionActivity.MIN_RESOLUTION);
		}
	}

	public final void inflateNativeBanner(NativeBannerAd nativeAd) {
		// Detaches the ad from any views it was registered with before binding it to a newly
		// inflated layout. That layout is appended to the container on every call.
		nativeAd.unregisterView();
		LinearLayout adView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.native_ban, this.nativeAdContainer, false);
		this.nativeAdContainer.addView(adView);
		((RelativeLayout) adView.findViewById(R.id.ad_choices_container)).addView(new AdChoicesView(this, nativeAd, true), 0);
		TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
		TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
		TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
		Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);
		AdIconView nativeAdIconView = adView.findViewById(R.id.native_icon_view);
		nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
		nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
		nativeAdTitle.setText(nativeAd.getAdvertiserName());
		nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
		sponsoredLabel.setText(nativeAd.getSponsoredTranslation());
		List<View> clickableViews = new ArrayList<>();
		clickableViews.add(nativeAdTitle);
		clickableViews.add(nativeAdCallToAction);
		// Only the title and the call-to-action button receive ad clicks; the icon view is passed
		// in as the ad's icon.
		nativeAd.registerViewForInteraction(adView, nativeAdIconView, clickableViews);
	}

	public final void setSaveEnabled(boolean enabled) {
		// Only the no-logo button's enabled state follows the flag.
		saveNoLogoButton.setEnabled(enabled);
		ContextCompat.getColor(this, R.color.colorAccent);
		if (!enabled) {
			ContextCompat.getColor(this, R.color.colorPrimary);
		}
	}

	public final void exportVideo(final boolean withoutLogo) {
		// Orientation and touch-outside finishing stay locked while exporting and are released on
		// error.
		setFinishOnTouchOutside(false);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		// A new exporter is built for each export, configured from the project's current duration
		// and resolution, and it replaces any earlier one in the field.
		this.exporter = new VideoExporter(this, this.project);
		this.exporter.setDuration(this.project.getDuration());
		this.exporter.setResolution(this.project.getResolution());
		this.exporter.setWithoutLogo(withoutLogo);
		// Output goes to the images folder, named after the project with .mp4 appended.
		File file = new File(ViewUtils.getFolder(getResources().getString(R.string.images_folder)).getPath() + "/" + this.project.getName() + ".mp4");
		this.exporter.setListener(new VideoExporter.ExportListener() {
			@Override
			public void onProgress(int i) {
			}

			@Override
			public void onComplete(File file) {
				// Clearing the field stops a finished exporter from being handed to a recreated
				// instance.
				exporter = null;
				Log.println(Log.ASSERT, "videovideovideo", file.getAbsolutePath());
				Intent intentfile = new Intent(getApplicationContext(),
						MyVideoViewActivity.class)
						.putExtra("videourl", file.getAbsolutePath());

				// The player receives the absolute path under the videourl extra, and finishing
				// removes this screen from the back stack.
				startActivity(intentfile);
				finish();
			}

			@Override
			public void onError(final String message) {
				// runOnUiThread puts the toast on the main thread whichever thread delivers the
				// callback; afterwards the lock set at the start of the export is lifted.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MySetResolutionActivity.this, message, Toast.LENGTH_SHORT).show();
					}
				});
				setFinishOnTouchOutside(true);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}

			@Override
			public void onStep(int i) {
				if (withoutLogo) {
					AdsHelper.getInstance();
				}
			}
		});
		// Starts the export with the output path and a bitmap decoded from the img_motion
		// drawable; results come back through the listener above.
		this.exporter.execute(file.getPath(), BitmapFactory.decodeResource(getResources(), R.drawable.img_motion, null));
	}

	/**
	 * Action 1 opens the editor and action 2 exports with the logo; any other value does nothing
	 * once the ad flow ends.
	 */
	public void showInterstitialAd(final int action) {
		if (this.interstitialAd.isAdLoaded()) {
			this.interstitialAd.show();
			// The listener is set just after show. An error falls through to the Google
			// interstitial. Dismissal destroys the ad, builds and loads a replacement, resets the
			// counter and then runs the action.
			this.interstitialAd.setAdListener(new AbstractAdListener() {
				@Override
				public void onAdClicked(Ad ad) {
				}

				@Override
				public void onAdLoaded(Ad ad) {
				}

				@Override
				public void onError(Ad ad, AdError adError) {
					MySetResolutionActivity.this.showAdOrProceed(action);
				}

				@Override
				public void onInterstitialDismissed(Ad ad) {
					MySetResolutionActivity.this.interstitialAd.destroy();
					MySetResolutionActivity.this.loadInterstitial();
					SplashActivity.prefsEditor.putInt("AdClick", 0).apply();
					if (action == 1) {
						MySetResolutionActivity.this.openEditor();
					} else if (action == 2) {
						MySetResolutionActivity.this.exportVideo(false);
					}
				}

				@Override
				public void onInterstitialDisplayed(Ad ad) {
				}

				@Override
				public void onLoggingImpression(Ad ad) {
				}
			});
			return;
		}
		showAdOrProceed(action);
	}

	/**
	 * Uses the accent colour when the chosen size equals selectedSize and primary otherwise: with
	 * selectedSize 1080, size 1080 gives accent and 1078 gives primary.
	 */
	public final void highlightIdealSize(int size) {
		int color = R.color.colorAccent;
		TextView textView = findViewById(R.id.txTamanhoIdeal);
		if (size != ((int) this.selectedSize)) {
			color = R.color.colorPrimary;
		}
		textView.setTextColor(ViewUtils.getColor(this, color));
	}

	public final void showAdOrProceed(final int action) {
		// If the Google ad is not loaded, the action runs at once and the counter is left
		// unchanged. When the ad is shown, closing it resets the counter and reloads the same
		// instance before the action runs.
		if (this.googleInterstitial.isLoaded()) {
			this.googleInterstitial.show();
			this.googleInterstitial.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					super.onAdClosed();
					SplashActivity.prefsEditor.putInt("AdClick", 0).apply();
					MySetResolutionActivity.this.googleInterstitial.loadAd(new AdRequest.Builder().build());
					if (action == 1) {
						MySetResolutionActivity.this.openEditor();
					} else if (action == 2) {
						MySetResolutionActivity.this.exportVideo(false);
					}
				}
			});
		} else if (action == 1) {
			openEditor();
		} else if (action == 2) {
			exportVideo(false);
		}
	}

	@Override
	public void onBackPressed() {
		// Uses the same counter as the save button but with action 1. super is never called, so
		// back always leads to the editor, sometimes after an ad.
		int i = SplashActivity.prefs.getInt("AdClick", 0);
		if (i < 3) {
			i++;
		}
		SplashActivity.prefsEditor.putInt("AdClick", i).apply();
		if (i == 3) {
			showInterstitialAd(1);
		} else {
			openEditor();
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setTitle("Set Resolution");
		// FEATURE_NO_TITLE must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.maze_setresolution);
		this.adView = findViewById(R.id.adView);
		this.nativeAdContainer = findViewById(R.id.native_banner_ad_container);
		// The native banner is tried first; onAdLoaded and onError decide whether it or the Google
		// banner is shown.
		this.nativeBannerAd = new NativeBannerAd(this, getResources().getString(R.string.fb_nb1));
		this.nativeBannerAd.setAdListener(new NativeAdListener() {
			@Override
			public void onAdClicked(Ad ad) {
			}

			@Override
			public void onAdLoaded(Ad ad) {
				// The native layout is shown only when the loaded ad is the one held in the field.
				// Any other ad, or a cleared field, switches to the Google banner.
				if (MySetResolutionActivity.this.nativeBannerAd == null || MySetResolutionActivity.this.nativeBannerAd != ad) {
					MySetResolutionActivity.this.nativeAdContainer.setVisibility(View.GONE);
					adView.setVisibility(View.VISIBLE);
					adView.loadAd(new AdRequest.Builder().build());
					return;
				}
				MySetResolutionActivity.this.nativeAdContainer.setVisibility(View.VISIBLE);
				adView.setVisibility(View.GONE);
				MySetResolutionActivity.this.inflateNativeBanner(MySetResolutionActivity.this.nativeBannerAd);
			}

			@Override
			public void onError(Ad ad, AdError adError) {
				nativeAdContainer.setVisibility(View.GONE);
				adView.setVisibility(View.VISIBLE);
				adView.loadAd(new AdRequest.Builder().build());
			}

			@Override
			public void onLoggingImpression(Ad ad) {
			}

			@Override
			public void onMediaDownloaded(Ad ad) {
			}
		});
		this.nativeBannerAd.loadAd();
		// Both interstitials must exist before any save or back press, because showInterstitialAd
		// and showAdOrProceed dereference them without a null check.
		loadGoogleInterstitial();
		loadInterstitial();
		// AdsHelper is initialized only while no instance exists yet.
		if (AdsHelper.getInstance() == null) {
			AdsHelper.init(this);
		}
		this.project = getIntent().getParcelableExtra(PROJECT_EXTRA);
		// Only the parcelled id is used; the stored project replaces the parcelled one and then
		// loads its data.
		this.project = this.settingsHelper.getProject(this.project.getId());
		this.project.load(this, this.settingsHelper);
		this.tempoSeekBar = (SeekBar) findViewById(R.id.seekTempoSave);
		this.tempoSeekBar.setMax(8000);
		this.tempoText = (TextView) findViewById(R.id.txTempoSave);
		this.tempoSeekBar.setOnSeekBarChangeListener(new TempoSeekListener());
		this.formatter = NumberFormat.getInstance();
		this.formatter.setMaximumFractionDigits(1);
		int d = this.project.getDuration();
		// Durations under 6000 ms are raised to the slider's floor, so a stored 4000 becomes 6000,
		// which is progress 4000.
		if (d < 6000) {
			d = 6000;
		}
		// Step through two values first so the change listener always fires
		this.tempoSeekBar.setProgress(1);
		this.tempoSeekBar.setProgress(2);
		// Progress is 10000 minus the duration, so 7000 ms gives 3000. A duration above 10000
		// would give a negative value, which the SeekBar clamps to 0, meaning 10000 ms.
		this.tempoSeekBar.setProgress(10000 - d);
		this.resolutionSeekBar = (SeekBar) findViewById(R.id.seekResolucaoSave);
		this.resolutionSeekBar.setMax(MAX_RESOLUTION - MIN_RESOLUTION);
		this.resolutionText = (TextView) findViewById(R.id.txResolucaoSave);
		this.resolutionSeekBar.setOnSeekBarChangeListener(new ResolutionSeekListener());
		// A 1920x1080 project gives 1080; a 721x400 one gives 721, which is rounded up to 722
		// below.
		this.selectedSize = (float) Math.min(Math.max(this.project.getHeight(), this.project.getWidth()), MAX_RESOLUTION);
		if (this.selectedSize % 2.0f != 0.0f) {
			this.selectedSize += 1.0f;
		}
		int resolution = this.project.getResolution();
		// Click listeners on the ideal-size label and both save buttons are attached whatever the
		// saved resolution.
		this.resolutionSeekBar.setProgress(1);
		this.resolutionSeekBar.setProgress(2);
		// Progress is the stored resolution minus 600, so 1080 lands at 480; values outside 600 to
		// 1080 are clamped by the SeekBar.
		this.resolutionSeekBar.setProgress(resolution - MIN_RESOLUTION);
		((TextView) findViewById(R.id.txTamanhoIdeal)).setOnClickListener(new SizeClickListener());
		this.saveNoLogoButton = (Button) findViewById(R.id.btSalvarSemLogo);
		this.saveNoLogoButton.setOnClickListener(new SaveNoLogoClickListener());
		this.saveButton = (Button) findViewById(R.id.btSalvar);
		this.saveButton.setOnClickListener(new SaveClickListener());
		setFinishOnTouchOutside(true);
		// A retained exporter is reattached to this instance. If it is still running,
		// touch-outside finishing is blocked again and its progress is shown.
		VideoExporter videoExporter = (VideoExporter) getRetainedInstance();
		if (videoExporter != null) {
			this.exporter = videoExporter;
			this.exporter.attach(this);
			if (this.exporter.isRunning()) {
				setFinishOnTouchOutside(false);
				this.exporter.showProgress();
			}
		}
		// The no-logo button starts out disabled.
		setSaveEnabled(false);
	}

	@Override
	public void onDestroy() {
		// Destroys the banner, the native ad and the Facebook interstitial; the Google
		// interstitial gets no destroy call here.
		if (this.adView != null) {
			this.adView.destroy();
		}
		if (this.nativeBannerAd != null) {
			this.nativeBannerAd.destroy();
		}
		if (this.interstitialAd != null) {
			this.interstitialAd.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// The Google banner pauses with the activity, and onResume resumes it.
		if (this.adView != null) {
			this.adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.adView != null) {
			this.adView.resume();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands a running export on to the instance that follows a configuration change.
		return this.exporter;
	}

	public void openEditor() {
		// Finishing right after the start removes this screen from the back stack.
		startActivity(new Intent(getApplicationContext(), MyEditActivity.class));
		finish();
	}

	public void loadInterstitial() {
		// Each load creates a new instance, replacing the one just dismissed and destroyed.
		this.interstitialAd = new InterstitialAd(this, getString(R.string.fb_int1));
		this.interstitialAd.loadAd();
	}

	public void loadGoogleInterstitial() {
		// This same instance is reloaded after each close in showAdOrProceed, whereas the Facebook
		// interstitial is rebuilt.
		this.googleInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
		this.googleInterstitial.setAdUnitId(getString(R.string.google_int6));
		AdRequest request = new AdRequest.Builder().build();
		this.googleInterstitial.loadAd(request);
	}
}
