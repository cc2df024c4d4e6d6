/*
 * Plays one video file passed in through the launching intent, with a seek bar, elapsed and total
 * time labels, play/pause controls and share buttons, and shows ads around it. onCreate loads a
 * native banner (falling back to a banner view), preloads two interstitials, reads the video's
 * size and wires every listener. The shared playing flag and the 200 ms progressRunnable, posted
 * on handler, keep the seek bar and time label in step with the video across the play toggles and
 * the completion callback. Back and the share icon pass through a persisted AdClick counter that
 * every third use routes through an interstitial before the action runs.
 */
package motion.picture;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MyVideoViewActivity extends Activity implements OnSeekBarChangeListener
{
	/**
	 * Video length in milliseconds, set in PreparedListener; it is also the seek bar's maximum, so
	 * bar progress is a position in milliseconds.
	 */
	int duration=0;
	FrameLayout videoFrame;
	TextView startTimeView,endTimeView;
	int[] videoSize = new int[2];
	SeekBar seekBar;
	/**
	 * Created while the activity is built on the main thread, so progressRunnable posts run there
	 * and may touch views.
	 */
	Handler handler = new Handler();
	/**
	 * Shared by all play/pause listeners and CompletionListener; each flips it after acting, so
	 * the icons stay correct only if every path that starts or stops playback toggles it once.
	 */
	boolean	playing=false;
	VideoView videoView;
	ImageButton	playButton,miniPlayButton,backButton;
	ImageView whatsappImage,moreImage;
	/**
	 * Built once in onCreate and reused as EXTRA_TEXT by both share paths.
	 */
	String shareText;
	String videoPath;
	AdView adView;
	/**
	 * Replaced by loadFbInterstitial after each dismissal; showInterstitial tries it before
	 * googleInterstitial.
	 */
	com.facebook.ads.InterstitialAd fbInterstitial;
	InterstitialAd googleInterstitial;
	private NativeBannerAd nativeBannerAd;
	private RelativeLayout nativeAdContainer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maze_videoview);
		
		adView=(AdView)findViewById(R.id.adView);
		
		nativeAdContainer = (RelativeLayout) findViewById(R.id.native_banner_ad_container);
		nativeBannerAd = new NativeBannerAd(this,getResources().getString(R.string.fb_nb4));
		nativeBannerAd.setAdListener(new NativeAdListener()
		{
			@Override
			public void onMediaDownloaded(Ad ad) {

			}

			// On native banner failure the container is hidden and the standard banner is
			// requested instead.
			@Override
			public void onError(Ad ad, AdError adError) {
				nativeAdContainer.setVisibility(View.GONE);
				adView.setVisibility(View.VISIBLE);
				adView.loadAd(new AdRequest.Builder().build());
			}

			@Override
			public void onAdLoaded(Ad ad) {
				// Fall back to the banner when the loaded ad is not the current native ad
				if (nativeBannerAd == null || nativeBannerAd != ad) {
					nativeAdContainer.setVisibility(View.GONE);
					adView.setVisibility(View.VISIBLE);
					adView.loadAd(new AdRequest.Builder().build());
				}else {
					nativeAdContainer.setVisibility(View.VISIBLE);
					adView.setVisibility(View.GONE);
					renderNativeAd(nativeBannerAd);
				}
			}

			@Override
			public void onAdClicked(Ad ad) {

			}

			@Override
			public void onLoggingImpression(Ad ad) {

			}
		});
		// Loading is asynchronous; the listener above decides whether the native container or the
		// banner stays visible.
		nativeBannerAd.loadAd();
		
		// Both interstitials must exist before showInterstitial runs, since it calls
		// isAdLoaded/isLoaded on them without a null check.
		loadGoogleInterstitial();
		loadFbInterstitial();
		
		miniPlayButton=(ImageButton)findViewById(R.id.play5);
		backButton=(ImageButton)findViewById(R.id.btnback1);
		videoView=(VideoView)findViewById(R.id.video1);
		videoFrame=(FrameLayout)findViewById(R.id.frame);
		seekBar=(SeekBar)findViewById(R.id.sbVideo);
		seekBar.setOnSeekBarChangeListener(this);
		startTimeView=(TextView)findViewById(R.id.tvStartVideo);
		endTimeView=(TextView)findViewById(R.id.tvEndVideo);
		playButton=(ImageButton)findViewById(R.id.btnPlayVideo);
		whatsappImage=(ImageView)findViewById(R.id.whatsapp);
		moreImage=(ImageView)findViewById(R.id.more);
		
		//store info to share
		shareText = "Create Awesome Motion Videos using : "+getResources().getString(R.string.app_name)+" ::: "+getResources().getString(R.string.my_url)+getPackageName();
		
		backButton.setOnClickListener(new BackClickListener());
		whatsappImage.setOnClickListener(new WhatsappShareClickListener());
		moreImage.setOnClickListener(new ShareClickListener());

		MediaController mediacontroller = new MediaController(this);
		
		// The caller must put the file path under the "videourl" extra; the same path feeds the
		// player, the metadata reader and both FileProvider shares.
		videoPath = getIntent().getExtras().getString("videourl");
		videoView.setVideoPath(videoPath);
		videoView.seekTo( 100 );
		
		// Width and height are read from the file's metadata.
		MediaMetadataRetriever retriever=new MediaMetadataRetriever();
		retriever.setDataSource(videoPath); 

		videoSize[0]= Integer.valueOf(retriever.extractMetadata
				(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
		videoSize[1]= Integer.valueOf(retriever.extractMetadata
				(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

		// Release the retriever once the size has been read, since it holds the file open.
		// Since API 29 release() declares IOException.
		try {
			retriever.release();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
		// Duration is only known once the player is prepared, so the seek bar maximum and end time
		// are set in this listener rather than here.
		videoView.setOnPreparedListener(new PreparedListener() );
		videoFrame.setOnClickListener( new PlayToggleClickListener() );
		videoView.setOnCompletionListener(new CompletionListener() );
		playButton.setOnClickListener(playPauseListener);	//for big play/pause button
		miniPlayButton.setOnClickListener( new PlayPauseClickListener() );	//for corner play/pause icon
	}

	class BackClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			onBackPressed();			
		}
	}
	
	/**
	 * Target depends on the static NextActivity.openEditor flag; the flags and finish() close this
	 * screen so it is not left on the back stack.
	 */
	void goToNextScreen()
	{
		Intent i;
		if(NextActivity.openEditor)
		{
			i=new Intent(MyVideoViewActivity.this,NextActivity.class);
		}
		else
		{
			i=new Intent(MyVideoViewActivity.this,MyVideoActivity.class);
		}
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
	
	/**
	 * Does not call super; leaving the screen happens only through goToNextScreen, either directly
	 * or after an interstitial closes.
	 */
	@Override
	public void onBackPressed()
	{
		// The counter saturates at 3: stored values go 0 to 1 to 2 to 3, and only the call that
		// reaches 3 shows an ad. It goes back to 0 only when an interstitial is dismissed, so
		// while no ad is ready every press stays at 3 and retries an ad.
		int adClick=SplashActivity.prefs.getInt("AdClick", 0);
		if(adClick<3)
		{
			adClick+=1;
		}
		SplashActivity.prefsEditor.putInt("AdClick", adClick).apply();
		
		if(adClick==3)
		{
			showInterstitial(1);
		}
		else
		{
			goToNextScreen();
		}
	}
	
	/**
	 * Action 1 means goToNextScreen and 2 means shareVideo; the action runs only after the ad is
	 * closed, or at once when no ad can be shown.
	 */
	void showInterstitial(final int action)
	{
		// The network behind fbInterstitial is tried first; if it has nothing loaded or reports an
		// error, control moves to showGoogleInterstitial with the same action.
		if(fbInterstitial.isAdLoaded())
		{
			fbInterstitial.show();
			fbInterstitial.setAdListener(new AbstractAdListener(){
				@Override
				public void onInterstitialDisplayed(Ad ad) {
				}

				@Override
				public void onInterstitialDismissed(Ad ad) {
					// The dismissed ad is destroyed and a fresh one is loaded so the next third
					// use has an ad ready.
					fbInterstitial.destroy();
					loadFbInterstitial();
					SplashActivity.prefsEditor.putInt("AdClick", 0).apply();    

					if(action==1){
						goToNextScreen();
					}
					else if(action==2)
					{
						shareVideo();
					}
				}

				@Override
				public void onError(Ad ad, AdError adError) {
					showGoogleInterstitial(action);
				}

				@Override
				public void onAdLoaded(Ad ad) {

				}

				@Override
				public void onAdClicked(Ad ad) {
				}

				@Override
				public void onLoggingImpression(Ad ad) {
				}
			});
		}
		else
		{
			showGoogleInterstitial(action);
		}
	}
	
	/**
	 * Inflates the native_ban layout into nativeAdContainer, fills its text from the loaded ad and
	 * registers only the title and call-to-action button as clickable.
	 */
	private void renderNativeAd(NativeBannerAd nativeBannerAd) {
		// Detaches any views registered for an earlier load before new ones are bound.
		nativeBannerAd.unregisterView();

		LayoutInflater inflater = LayoutInflater.from(this);
		// This local adView is the inflated native layout and hides the banner field of the same
		// name inside this method.
		LinearLayout adView = (LinearLayout) inflater
				.inflate(R.layout.native_ban, nativeAdContainer, false);
		nativeAdContainer.addView(adView);

		RelativeLayout adChoicesContainer = adView
				.findViewById(R.id.ad_choices_container);
		AdChoicesView adChoicesView = new AdChoicesView(this, nativeBannerAd, true);
		adChoicesContainer.addView(adChoicesView, 0);

		TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
		TextView nativeAdSocialContext = adView
				.findViewById(R.id.native_ad_social_context);
		TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
		AdIconView nativeAdIconView = adView.findViewById(R.id.native_icon_view);
		Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

		nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
		nativeAdCallToAction.setVisibility(
				nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
		nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
		nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
		sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());

		List<View> clickableViews = new ArrayList<>();
		clickableViews.add(nativeAdTitle);
		clickableViews.add(nativeAdCallToAction);

		nativeBannerAd.registerViewForInteraction(
				adView, nativeAdIconView, clickableViews);
	}
	
	void loadFbInterstitial()
	{
		// A new ad object is created on each load, which replaces the one that was just shown
		// and destroyed.
		fbInterstitial=new com.facebook.ads.InterstitialAd(MyVideoViewActivity.this, getString(R.string.fb_int5));
		fbInterstitial.loadAd();
	}
	
	/**
	 * Last step of the ad chain: shows the second network's interstitial if ready, otherwise runs
	 * the action straight away without resetting AdClick.
	 */
	private void showGoogleInterstitial(final int action)
	{
		if(googleInterstitial.isLoaded())
		{
			googleInterstitial.show();

			googleInterstitial.setAdListener(new AdListener()
			{
				@Override
				public void onAdClosed() {
					super.onAdClosed();

					// Resetting to 0 means the next two uses skip the ad and the third shows one
					// again.
					SplashActivity.prefsEditor.putInt("AdClick", 0).apply();

					// Requests the next interstitial on the same object, unlike the first network
					// where a new object is built.
					googleInterstitial.loadAd(
							new AdRequest.Builder().build());

					if(action==1){
						goToNextScreen();
					}
					else if(action==2)
					{
						shareVideo();
					}
				}
			});
		}
		else
		{
			if(action==1){
				goToNextScreen();
			}
			else if(action==2)
			{
				shareVideo();
			}
		}
	}
	
	void loadGoogleInterstitial()
	{
		googleInterstitial=new InterstitialAd(MyVideoViewActivity.this);
		googleInterstitial.setAdUnitId(getString(R.string.google_int4));

		AdRequest adRequestInterstitial =
				new AdRequest.Builder().build();

		googleInterstitial.loadAd(adRequestInterstitial);
	}
	
	/**
	 * Same counter rule as onBackPressed, but the deferred action is 2, so sharing happens after
	 * the ad closes.
	 */
	class WhatsappShareClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			int adClick=SplashActivity.prefs.getInt("AdClick", 0);
			if(adClick<3)
			{
				adClick+=1;
			}
			SplashActivity.prefsEditor.putInt("AdClick", adClick).apply();
			
			if(adClick==3)
			{
				showInterstitial(2);
			}
			else
			{
				shareVideo();
			}
		}
	};

	/**
	 * Shares the video through a content URI from FileProvider; the authority is the package name
	 * plus ".provider", which must match a declared provider.
	 */
	void shareVideo()
	{
		String appName=getResources().getString(R.string.app_name);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, appName);
		//Put text and Uri
		Uri uri = FileProvider.getUriForFile(MyVideoViewActivity.this, getApplicationContext().getPackageName()+".provider",new File(videoPath));
		intent.setType("video/*");
		//Target whatsapp:
		intent.setPackage("com.whatsapp");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		startActivity(Intent.createChooser(intent,"Share Using"));
	};

	/**
	 * Handles the small corner button; it clears the corner icon and swaps the big button between
	 * play and pause drawables.
	 */
	class PlayPauseClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			miniPlayButton.setBackground(null);
			if(playing)	// playing -->stop playing
			{
				videoView.pause();
				handler.removeCallbacks(progressRunnable);
				playButton.setVisibility(View.VISIBLE);
				playButton.setBackgroundResource(R.drawable.play);
			}
			else
			{
				// Playback resumes from the seek bar position, which is in milliseconds because
				// the bar's maximum equals the duration.
				videoView.seekTo(seekBar.getProgress());
				videoView.start();//resume playing
				// Starts the progress loop; it reschedules itself while the video plays and is
				// removed on pause.
				handler.postDelayed(progressRunnable, 200);
				videoView.setVisibility(View.VISIBLE);
				playButton.setVisibility(View.VISIBLE);
				playButton.setBackgroundResource(R.drawable.pause);
			}
			playing=!playing;
		}
	}

	/**
	 * Tapping the video frame toggles playback like the buttons, but also shows a play icon on the
	 * corner button when pausing.
	 */
	class PlayToggleClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			if(playing)	// playing -->stop playing
			{
				miniPlayButton.setBackgroundResource(R.drawable.play);
				videoView.pause();
				handler.removeCallbacks(progressRunnable);
				playButton.setVisibility(View.VISIBLE);
				playButton.setBackgroundResource(R.drawable.play);
			}
			else
			{
				miniPlayButton.setBackground(null);
				videoView.seekTo(seekBar.getProgress());
				videoView.start();//resume playing
				handler.postDelayed(progressRunnable, 200);
				videoView.setVisibility(View.VISIBLE);
				playButton.setVisibility(View.VISIBLE);
				playButton.setBackgroundResource(R.drawable.pause);
			}
			playing=!playing;
		}
	}

	/**
	 * Puts the controls back to the start: position and bar at 0, label "00:00", play icons,
	 * polling removed.
	 */
	class CompletionListener implements OnCompletionListener
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			playButton.setBackgroundResource(R.drawable.play);
			playButton.setVisibility(View.VISIBLE);
			miniPlayButton.setBackgroundResource(R.drawable.play);
			videoView.seekTo(0);
			seekBar.setProgress(0);
			startTimeView.setText("00:00");
			handler.removeCallbacks(progressRunnable);
			// Playback was running when the video ended, so toggling leaves playing false and the
			// next tap starts again from 0.
			playing=!playing;
		}
	}

	class PreparedListener implements OnPreparedListener
	{
		@Override
		public void onPrepared(MediaPlayer mp) 
		{
			duration=videoView.getDuration();
			seekBar.setMax(duration);
			startTimeView.setText("00:00");
			try 
			{
				endTimeView.setText(""+formatTime(duration));
			} 
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Formats milliseconds as zero-padded minutes and seconds; 125000 gives 2 minutes and 125 -
	 * 120 = 5 seconds, so "02:05". Minutes are not wrapped into hours, so 3725000 gives "62:05".
	 */
	private static String formatTime(long millis) 
	{
		return String.format("%02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(millis),
				TimeUnit.MILLISECONDS.toSeconds(millis) - 
				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
				);
	}
	
	/**
	 * Runs every 200 ms on the main thread while the video plays, copying the position into the
	 * bar and the elapsed label.
	 */
	Runnable progressRunnable = new Runnable() 
	{
		public void run()
		{
			if(videoView.isPlaying())
			{
				int p = videoView.getCurrentPosition();
				seekBar.setProgress(p);
				try
				{
					startTimeView.setText("" + formatTime(p ) );
				} 
				catch (ParseException e)
				{
					e.printStackTrace();
				}
				// If the position equals the duration exactly, the bar and label go back to the
				// start and polling stops; otherwise the next tick is scheduled.
				if(p == duration)
				{
					seekBar.setProgress(0);
					startTimeView.setText("00:00");
					handler.removeCallbacks(progressRunnable);
				}
				else
				{
					handler.postDelayed(progressRunnable, 200);	
				}
			}
			else
			{
				// Playback has stopped since the last tick, so the bar and label are set to the
				// full duration and polling ends.
				seekBar.setProgress(duration);
				try 
				{
					startTimeView.setText("" + formatTime(duration));
				} 
				catch (ParseException e) 
				{
					e.printStackTrace();
				}
				handler.removeCallbacks(progressRunnable);
			}
		}
	};

	// for big play/pause button
	OnClickListener	playPauseListener = new OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			// Handles the big central button with the same toggle steps as PlayPauseClickListener.
			Log.e("", "play status " + playing);
			miniPlayButton.setBackground(null);

			if( playing )	// playing -->stop playing
			{
				videoView.pause();
				handler.removeCallbacks( progressRunnable );
				playButton.setVisibility(View.VISIBLE);
				playButton.setBackgroundResource(R.drawable.play);
			}
			else
			{
				videoView.seekTo( seekBar.getProgress() );
				videoView.start();//resume playing
				handler.postDelayed( progressRunnable, 200 );
				videoView.setVisibility( View.VISIBLE );
				playButton.setVisibility( View.VISIBLE );
				playButton.setBackgroundResource(R.drawable.pause);
			}
			playing = !playing;
		}
	};

	@Override
	public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) 
	{
		// Only user drags seek the video; the runnable's own setProgress calls also land here and
		// are ignored so they do not seek back.
		if( fromUser)
		{
			videoView.seekTo( progress );
			try 
			{
				startTimeView.setText( "" + formatTime( progress ) );
			} 
			catch( ParseException e ) 
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	/**
	 * Same FileProvider URI as shareVideo but with no target package, so the chooser lists every
	 * app that accepts the video type, and no ad counter is involved.
	 */
	class ShareClickListener implements OnClickListener
	{
		public void onClick(View v)
		{
			Uri uri = FileProvider.getUriForFile(MyVideoViewActivity.this, MyVideoViewActivity.this.getPackageName()+".provider",new File(videoPath));
			Intent mailIntent = new Intent(Intent.ACTION_SEND);
			mailIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			mailIntent.setType("text/plain");
			mailIntent.setType("video/*");
			mailIntent.putExtra(Intent.EXTRA_STREAM,uri);
			startActivity(Intent.createChooser(mailIntent, "Share Using"));
		}
	};
	
	@Override
	public void onPause() 
	{
		// The banner is paused with the activity and resumed in onResume.
		if (adView != null) 
		{
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (adView != null)
		{
			adView.resume();
		}
	}
	
	@Override
	protected void onDestroy() {
		// The ad objects may be null if creation failed before they were assigned.
		if (adView != null) {
			adView.destroy();
		}
		if (nativeBannerAd != null) {
			nativeBannerAd.destroy();
		}
		if(fbInterstitial!=null){
			fbInterstitial.destroy();
		}
		
		super.onDestroy();
	}
}
