/*
 * Edits one project at a time. onCreate either reloads the current saved project or asks for a
 * photo, and openProject installs it by binding PointRegistry to the project's point list and
 * MaskBrushTool to its mask. Each touch on photoView is mapped through the inverse of photoMatrix
 * into photo pixels, handled according to tool.getMode(), and followed by a redraw that rebuilds
 * the shown bitmap. MaskBrushTool reports mode switches, speed changes and preview start and stop
 * through ToolListener. The preview reposts PreviewRunnable on handler from a motion field
 * computed once in onShowPreview.
 */
package motion.picture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import unnamed.BaseActivity;
import unnamed.DragHandle;
import unnamed.MaskBrushTool;
import unnamed.PointRegistry;
import unnamed.ProjectConfig;
import unnamed.SettingsManager;
import unnamed.VideoExporter;

/**
 * The editor. A picked photo becomes a new project; MaskBrushTool's mode sets how touches on the
 * photo act; play previews the loop and save stores the project and opens the resolution screen.
 * NextActivity opens it with FLAG_ACTIVITY_CLEAR_TOP for a new photo; the resolution screen's
 * back opens it without, to go on with the project saved last.
 */
public class MyEditActivity extends BaseActivity implements MaskBrushTool.ToolListener, View.OnTouchListener, View.OnClickListener {
    /**
     * Request code for the photo pick; onActivityResult ignores results with any other code.
     */
    public static final int PICK_IMAGE = 1;
    /**
     * Replaced, not reused, by reloadInterstitialAd; onDestroy destroys whichever instance is
     * current at that point.
     */
    public static InterstitialAd interstitialAd;
    public static com.google.android.gms.ads.InterstitialAd secondaryInterstitialAd;
    /**
     * Set in onCreate before reloadInterstitialAd runs, since that static method builds its ad on
     * this activity.
     */
    public static Activity currentActivity;
    /**
     * Shared instance from MaskBrushTool.getInstance; its mode decides what onTouch does, and its
     * preview flag makes onTouch ignore touches and redraw skip the overlay.
     */
    public MaskBrushTool tool;
    public SettingsManager settings;
    /**
     * Null until a photo is picked or a saved project is loaded; redraw and onTouch return early
     * while it is null.
     */
    public ProjectConfig project;
    public ImageView photoView;
    public ImageView detailView;
    public ImageButton playButton;
    public AdView adView;
    public RelativeLayout nativeAdContainer;
    public NativeBannerAd nativeBannerAd;
    /**
     * Photo to screen: the photo fitted into its view, then zoomMatrix, the zoom tool's zoom and
     * pan.
     */
    public Matrix photoMatrix = new Matrix();
    /**
     * Holds the zoom tool's scales and translations in screen pixels, applied after the fit;
     * openProject resets it so each project starts fitted.
     */
    public Matrix zoomMatrix = new Matrix();
    /**
     * Photo coordinates where the finger went down, and where the sequence's last arrow ended.
     */
    public float[] downPoint, sequenceEnd;
    /**
     * Screen coordinates of the zoom tool's last touch, and the distance between two fingers.
     */
    public float[] lastTouch;
    public float lastSpan;
    /**
     * Per-pixel dx, dy pairs from VideoExporter.motionField, computed in onShowPreview and read by
     * every PreviewRunnable tick; touches are ignored while previewing, so the points cannot
     * change under it.
     */
    public float[] field;
    /**
     * Uptime in ms when the preview started; PreviewRunnable measures the loop phase from it.
     */
    public long previewStart;
    /**
     * Loop time used by the preview; it can differ from the project's speed until onSpeedCommitted
     * stores it.
     */
    public int speedMs;
    public Handler handler = new Handler();
    public Runnable previewTask = new PreviewRunnable();

    /**
     * Reposts itself every 40 ms until onHidePreview or onDestroy removes it from handler.
     */
    public class PreviewRunnable implements Runnable {
        @Override
        public void run() {
            // Phase is the time within the loop as a fraction, for example with speedMs 5000 and
            // 7300 ms elapsed: 2300 / 5000 = 0.46.
            float phase = ((SystemClock.uptimeMillis() - previewStart) % speedMs) / (float) speedMs;
            // Renders a whole frame on the UI thread on each tick, from the project's photo and
            // the stored field.
            showFrame(VideoExporter.renderFrame(project.getPhoto(), field, phase));
            handler.postDelayed(this, 40);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.maze_edit);
        currentActivity = this;
        adView = findViewById(R.id.adView);
        nativeAdContainer = findViewById(R.id.native_banner_ad_container);
        nativeBannerAd = new NativeBannerAd(this, getString(R.string.fb_nb2));
        // The native banner takes the ad area once it loads; if it fails, the layout falls back to
        // the AdView banner.
        nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                nativeAdContainer.setVisibility(View.GONE);
                adView.setVisibility(View.VISIBLE);
                adView.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                nativeAdContainer.setVisibility(View.VISIBLE);
                adView.setVisibility(View.GONE);
                // Inflated without attaching, then added, so the container holds exactly this
                // banner.
                View banner = getLayoutInflater().inflate(R.layout.native_ban, nativeAdContainer, false);
                nativeAdContainer.addView(banner);
                ((TextView) banner.findViewById(R.id.native_ad_title)).setText(nativeBannerAd.getAdvertiserName());
                // Registers the banner, its icon view and the title, which is the only view in the
                // list of clickable views.
                nativeBannerAd.registerViewForInteraction(banner, (AdIconView) banner.findViewById(R.id.native_icon_view),
                        Collections.singletonList(banner.findViewById(R.id.native_ad_title)));
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        nativeBannerAd.loadAd();
        // Both loads come after currentActivity is set, which reloadInterstitialAd depends on.
        loadSecondaryInterstitial();
        reloadInterstitialAd();

        photoView = findViewById(R.id.imgFoto);
        photoView.setOnTouchListener(this);
        // redraw needs the view's size, and before layout the width is 0 and redraw returns early.
        // This listener draws once the size is known and again after any resize, since photoMatrix
        // depends on it.
        photoView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                redraw();
            }
        });
        detailView = findViewById(R.id.detalhesTopo);
        playButton = findViewById(R.id.btPlay);
        playButton.setOnClickListener(this);
        findViewById(R.id.btSave).setOnClickListener(this);
        settings = SettingsManager.getInstance(this);
        tool = MaskBrushTool.getInstance(this);
        tool.setToolListener(this);

        // getCurrentProjectId gives 0 when no project was ever stored, and then getProject finds
        // nothing and returns null.
        ProjectConfig saved = settings.getProject(settings.getCurrentProjectId());
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0 && saved != null) {
            // Reads the photo and mask files back before openProject hands the mask to the tool.
            saved.load(this, settings);
            openProject(saved);
        } else {
            // The answer arrives in onActivityResult with PICK_IMAGE.
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
        }
    }

    /**
     * The picked photo, scaled down so that its longer side is at most MAX_RESOLUTION, becomes a
     * new project. A cancelled pick closes the editor.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE) {
            return;
        }
        if (resultCode != RESULT_OK || data == null) {
            finish();
            return;
        }
        // The stream is closed by try-with-resources whether decoding succeeds or not.
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            Bitmap picked = BitmapFactory.decodeStream(in);
            // f is capped at 1, so a photo smaller than MAX_RESOLUTION is never enlarged; a photo
            // whose longer side is twice MAX_RESOLUTION gets f = 0.5 and both sides halve.
            float f = Math.min(1f, (float) MySetResolutionActivity.MAX_RESOLUTION / Math.max(picked.getWidth(), picked.getHeight()));
            openProject(new ProjectConfig(Bitmap.createScaledBitmap(picked, Math.round(picked.getWidth() * f), Math.round(picked.getHeight() * f), true)));
        } catch (IOException e) {
            // A read failure shows its message and closes the editor, the same way a cancelled
            // pick does.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public void openProject(ProjectConfig project) {
        this.project = project;
        // Must come before redraw, which draws the points through PointRegistry; from here on adds
        // and removes change this project's own list.
        PointRegistry.getInstance().setProject(project);
        tool.setMaskBitmap(project.getMask());
        tool.setToolsEnabled(true);
        tool.setSpeed(project.getSpeed());
        // Copied so the preview uses the project's loop time until the tool reports a change.
        speedMs = project.getSpeed();
        // Each opened project starts fitted to the view, with no zoom or pan carried over.
        zoomMatrix.reset();
        redraw();
    }

    /**
     * Shows the photo with its arrows and anchors, then the mask, the selection rectangle and the
     * brush circle; while previewing, PreviewRunnable shows the loop instead.
     */
    public void redraw() {
        if (project == null || photoView.getWidth() == 0) {
            return;
        }
        // Fits the photo inside the view, keeping its shape and centring it; a 1000x500 photo in a
        // 500x500 view gets scale 0.5 and sits 125 px down as 500x250.
        photoMatrix.setRectToRect(new RectF(0, 0, project.getWidth(), project.getHeight()),
                new RectF(0, 0, photoView.getWidth(), photoView.getHeight()), Matrix.ScaleToFit.CENTER);
        // The zoom comes after the fit, so its scales and translations are in screen pixels.
        photoMatrix.postConcat(zoomMatrix);
        photoView.setImageMatrix(photoMatrix);
        // While previewing, only the matrix is updated; the frames come from PreviewRunnable.
        if (tool.isPreviewing()) {
            return;
        }
        // Drawn on a fresh mutable copy each time, so the project's photo never gets the overlay.
        Bitmap frame = project.getPhoto().copy(Bitmap.Config.ARGB_8888, true);
        final Canvas canvas = new Canvas(frame);
        // Passed down so that handle and brush sizes, divided by it, keep a constant size on
        // screen whatever the zoom.
        final float scale = getScale();
        PointRegistry.getInstance().forEach(new PointRegistry.PointVisitor() {
            @Override
            public void visit(DragHandle point) {
                point.drawLine(canvas, 255, scale);
                point.drawHandles(canvas, 255, scale);
            }
        });
        tool.drawPreview(frame, scale);
        showFrame(frame);
    }

    public void showFrame(Bitmap frame) {
        // Shown pixel for pixel, whatever the screen's density, so photoMatrix maps it.
        frame.setDensity(Bitmap.DENSITY_NONE);
        photoView.setImageBitmap(frame);
    }

    /**
     * Screen pixels per photo pixel.
     */
    public float getScale() {
        // The matrices here only scale uniformly and translate, so the X scale is the whole zoom;
        // a fit of 0.5 followed by a 2x zoom gives 1.0.
        float[] values = new float[9];
        photoMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public float[] toPhoto(float x, float y) {
        // Inverts the fit-plus-zoom matrix so screen coordinates map back to photo pixels.
        Matrix inverse = new Matrix();
        photoMatrix.invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Touches are consumed even when ignored, so the view keeps getting the rest of the
        // gesture.
        if (project == null || tool.isPreviewing()) {
            return true;
        }
        int action = event.getActionMasked();
        // Converted once, before the switch, so every tool works in photo pixels regardless of
        // zoom.
        float[] p = toPhoto(event.getX(), event.getY());
        float scale = getScale();
        switch (tool.getMode()) {
            case 1:
                // Motion: an arrow from where the finger went down to where it went up.
                if (action == MotionEvent.ACTION_DOWN) {
                    downPoint = p;
                } else if (action == MotionEvent.ACTION_UP && (p[0] != downPoint[0] || p[1] != downPoint[1])) {
                    PointRegistry.getInstance().add(new DragHandle(downPoint[0], downPoint[1], p[0], p[1]));
                }
                break;
            case 5:
                // Sequence: arrows of the sequence width, one after another along the path.
                if (action == MotionEvent.ACTION_DOWN) {
                    sequenceEnd = p;
                } else {
                    float width = tool.getSequenceWidth();
                    double distance;
                    // Cuts the path into arrows exactly width long, leaving the remainder for
                    // later moves. With width 20, sequenceEnd at (0, 0) and the finger at (50, 0),
                    // it adds (0,0)→(20,0) and (20,0)→(40,0), then stops with 10 left over.
                    while ((distance = Math.hypot(p[0] - sequenceEnd[0], p[1] - sequenceEnd[1])) >= width) {
                        float endX = sequenceEnd[0] + (float) ((p[0] - sequenceEnd[0]) * width / distance);
                        float endY = sequenceEnd[1] + (float) ((p[1] - sequenceEnd[1]) * width / distance);
                        PointRegistry.getInstance().add(new DragHandle(sequenceEnd[0], sequenceEnd[1], endX, endY));
                        sequenceEnd = new float[]{endX, endY};
                    }
                }
                break;
            case 2:
                // Stabilize: a tap adds an anchor.
                if (action == MotionEvent.ACTION_UP) {
                    // Start equal to end makes the handle an anchor, which holds the motion near
                    // it at zero.
                    PointRegistry.getInstance().add(new DragHandle(p[0], p[1], p[0], p[1]));
                }
                break;
            case 3:
                // The brush is drawn at the photo point with the current scale; the circle shows
                // until the finger lifts.
                tool.renderMask(p[0], p[1], scale);
                tool.setShowCircle(action != MotionEvent.ACTION_UP);
                break;
            case 6:
                tool.renderEraseMask(p[0], p[1], scale);
                tool.setShowCircle(action != MotionEvent.ACTION_UP);
                break;
            case 4:
                // The rectangle runs from the down point to the current finger and is reselected
                // on every move.
                if (action == MotionEvent.ACTION_DOWN) {
                    downPoint = p;
                }
                tool.selectRegion(new DragHandle(downPoint[0], downPoint[1], downPoint[0], downPoint[1]), new DragHandle(p[0], p[1], p[0], p[1]), scale);
                tool.setShowRect(action != MotionEvent.ACTION_UP);
                // The delete control shows only while some point is selected.
                tool.setDeleteVisible(PointRegistry.getInstance().hasSelected());
                break;
            case 7:
                zoom(event);
                break;
        }
        // Every handled event, including zoom moves, redraws the frame.
        redraw();
        return true;
    }

    /**
     * Two fingers zoom about their midpoint; one pans.
     */
    public void zoom(MotionEvent event) {
        boolean moving = event.getActionMasked() == MotionEvent.ACTION_MOVE;
        // Two fingers scale by the change in their distance about their midpoint; a span going
        // from 200 to 300 multiplies the zoom by 1.5.
        if (event.getPointerCount() > 1) {
            float span = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
            // lastSpan is 0 on the first two-finger event, so the zoom starts from there instead
            // of jumping.
            if (moving && lastSpan > 0) {
                zoomMatrix.postScale(span / lastSpan, span / lastSpan, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
            }
            lastSpan = span;
            // Cleared so that when one finger remains, panning starts from its next position
            // instead of jumping.
            lastTouch = null;
        } else {
            if (moving && lastTouch != null) {
                zoomMatrix.postTranslate(event.getX() - lastTouch[0], event.getY() - lastTouch[1]);
            }
            lastTouch = new float[]{event.getX(), event.getY()};
            // Reset so that a later second finger starts a new span.
            lastSpan = 0;
        }
    }

    @Override
    public void onClick(View view) {
        // Only toggles the tool's preview state, which isPreviewing then reports to onTouch and
        // redraw.
        if (view.getId() == R.id.btPlay) {
            if (tool.isPreviewing()) {
                tool.hidePreview();
            } else {
                tool.showPreview();
            }
        } else if (view.getId() == R.id.btSave) {
            save();
        }
    }

    /**
     * Stores the project with its points, mask and loop time, and opens the resolution screen on
     * it.
     */
    public void save() {
        // Stops the preview before leaving the screen.
        tool.hidePreview();
        // The mask is taken from the tool, where brushing edits it, so strokes not yet stored
        // reach the project.
        project.setMask(MaskBrushTool.getCurrentBitmap());
        // Writes the files and stores the project as the current one.
        project.save(settings);
        startActivity(new Intent(this, MySetResolutionActivity.class).putExtra(MySetResolutionActivity.PROJECT_EXTRA, project));
        // Closing here means that back on the resolution screen starts a new editor without
        // CLEAR_TOP, which reloads this project.
        finish();
    }

    public void showDetail(Bitmap sample) {
        detailView.setImageBitmap(sample);
        // A null sample hides the detail view.
        detailView.setVisibility(sample == null ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * A new tool drops the gesture and the sample of the one before.
     */
    public void endGesture() {
        // Drops a half-done gesture so the next tool does not continue from, say, a select mode
        // down point.
        downPoint = null;
        sequenceEnd = null;
        lastTouch = null;
        showDetail(null);
        redraw();
    }

    @Override
    public void onSpeedChanged(int speedMs) {
        // Changes only the preview's loop time; the project keeps its speed until
        // onSpeedCommitted.
        this.speedMs = speedMs;
    }

    @Override
    public void onSequenceChanged(int size, Bitmap sampleImage) {
        showDetail(sampleImage);
    }

    @Override
    public void onSpeedCommitted(int speed) {
        project.setSpeed(speed);
    }

    @Override
    public void onEraserMode() {
        endGesture();
    }

    @Override
    public void onMaskMode() {
        endGesture();
    }

    @Override
    public void onMotionMode() {
        endGesture();
    }

    @Override
    public void onSequenceMode() {
        endGesture();
    }

    @Override
    public void onSelectMode() {
        endGesture();
    }

    @Override
    public void onStabilizeMode() {
        endGesture();
    }

    @Override
    public void onZoomMode() {
        endGesture();
    }

    @Override
    public void onBrushPreview(int brushSize, Bitmap sampleImage) {
        showDetail(sampleImage);
    }

    @Override
    public void onClear() {
        // Removes the selected points from the project's list through the registry, then hides
        // delete since nothing is selected.
        PointRegistry.getInstance().removeSelected();
        tool.setDeleteVisible(false);
        redraw();
    }

    @Override
    public void onShowPreview() {
        // Uses the tool's current mask, so unsaved brush strokes already hold pixels still in the
        // preview.
        field = VideoExporter.motionField(project.getWidth(), project.getHeight(), project.getPoints(), MaskBrushTool.getCurrentBitmap());
        // Restarts the phase at 0.
        previewStart = SystemClock.uptimeMillis();
        playButton.setImageResource(R.drawable.pause);
        handler.post(previewTask);
    }

    @Override
    public void onHidePreview() {
        // Stops the tick loop; redraw then brings back the editing overlay.
        handler.removeCallbacks(previewTask);
        playButton.setImageResource(R.drawable.play);
        redraw();
    }

    @Override
    public void onDestroy() {
        // Stops the preview before the views go away, so no tick runs on a destroyed activity.
        handler.removeCallbacks(previewTask);
        if (adView != null) {
            adView.destroy();
        }
        if (nativeBannerAd != null) {
            nativeBannerAd.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

    public void loadSecondaryInterstitial() {
        // A new ad object on each call, loaded at once.
        secondaryInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        secondaryInterstitialAd.setAdUnitId(getString(R.string.google_int2));
        secondaryInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * A new instance each time, as MaskBrushTool reloads it after an ad is dismissed.
     */
    public static void reloadInterstitialAd() {
        interstitialAd = new InterstitialAd(currentActivity, currentActivity.getString(R.string.fb_int2));
        interstitialAd.loadAd();
    }
}
