/*
 * A single shared instance drives an editing tool bar: image-button clicks pick one of seven tool
 * modes, two seek bars set either a brush radius or a sequence width and a speed in milliseconds,
 * and an inner layer keeps a mask bitmap that circular strokes add to or erase from. getInstance
 * must run first, because it stores the activity that initViews searches for every view.
 * setToolListener must follow before any button or seek bar is used, since most paths call the
 * listener without a null check. Clicks pass through onClick, which counts taps in shared
 * preferences and on every third tap shows an interstitial before onToolClick applies the tool;
 * each switchTo method then swaps the button visuals, sets the numeric mode and notifies the
 * listener. The seek-bar listeners and makeCircleBitmap read that mode to decide what a change
 * means and what colour the brush sample gets, and drawPreview overlays the mask, the selection
 * rectangle and the brush circle onto a frame.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.core.content.res.ResourcesCompat;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.text.NumberFormat;

import motion.picture.MyEditActivity;
import motion.picture.R;
import motion.picture.SplashActivity;

public class MaskBrushTool implements View.OnClickListener {
    /**
     * Shared by every static helper and by getActivity; each getInstance call overwrites it with
     * the activity passed in.
     */
    public static Activity sActivity;
    /**
     * Upper end of the sequence width range. The static block sets it to round(64 * 3.75) = 240.
     */
    public static final int MAX_SEQUENCE_PROGRESS;
    /**
     * Lowest sequence width. In sequence mode the seek bar's progress 0 maps to this value (24).
     */
    public static final int SEQUENCE_OFFSET;
    public static final int DEFAULT_BRUSH_SIZE;
    /**
     * Base outline width in pixels. drawPreview scales it by the video scale, and makeCircleBitmap
     * adds twice this width to the bitmap size so the outline fits.
     */
    public static float strokeWidth = 4.0F;

    /**
     * The one instance that getInstance creates lazily. The static getters below read it, and
     * getBrushSize dereferences it without a check.
     */
    public static MaskBrushTool instance;
    private DragHandle startHandle, endHandle;
    private ImageView topDetailView;
    private boolean showCircle, showRect, previewing;
    private Paint strokePaint, fillPaint, circlePaint;
    /**
     * Last point passed to renderMask or renderEraseMask. drawPreview centres the brush circle
     * here.
     */
    private float touchX, touchY;
    private boolean enabled;
    /**
     * brushSize is a circle radius from 3 to 100 (seek progress + 3). sequenceWidth runs from 24
     * to 240. speedMs runs from 2000 to 10000. mode codes: 0 none, 1 motion, 2 stabilize, 3 mask,
     * 4 select, 5 sequence, 6 eraser, 7 zoom.
     */
    private int brushSize, sequenceWidth, speedMs, mode, defaultAlpha;
    private ToolListener toolListener;
    private ImageButton btMovimento, btMovimentoHover,
            btDelete, btEstabilizarHover,
            btEstabilizar, btSelectHover,
            btSelect, btZoom,
            btZoomHover, btMovSequence,
            btMovSequenceHover, btMask, btMaskHover,
            btApagarMascara, btApagarMascaraHover;
    private BrushLayer brushLayer;
    private SeekBar brushSizeBar, speedBar;
    private RelativeLayout brushSizeLayout, speedPreviewLayout;

    /**
     * Runs only once, because getInstance reuses the instance. That means brushSize, sequenceWidth
     * and speedMs survive later getInstance calls, while the views and the mask are rebuilt.
     */
    public MaskBrushTool() {
        showCircle = showRect = false;
        previewing = false;
        brushSize = 20;
        sequenceWidth = DEFAULT_BRUSH_SIZE;
        speedMs = 10000;
        mode = 0;
        defaultAlpha = 150;
        enabled = true;
    }

    /**
     * Each call rebinds to the given activity and runs initViews again. That replaces the
     * BrushLayer, so any mask painted before is dropped and every tool button is disabled again.
     */
    public static MaskBrushTool getInstance(Activity activity) {
        if (instance == null) {
            instance = new MaskBrushTool();
        }
        MaskBrushTool.sActivity = activity;
        instance.initViews();

        resetStatics();

        return instance;
    }

    public static Activity getActivity() {
        return MaskBrushTool.sActivity;
    }

    public void setToolListener(ToolListener listener) {
        toolListener = listener;
    }

    /**
     * Hides the speed panel first and then calls onClear without a null check, so a listener must
     * already be set.
     */
    public void clearAll() {
        hidePreview();
        toolListener.onClear();
    }

    /**
     * Records the touch point for the on-screen brush circle and returns the part of the existing
     * mask under the circle before it is cleared. The result is null if no mask exists yet.
     */
    public Bitmap renderEraseMask(float x, float y, float scale) {
        this.touchX = x;
        this.touchY = y;
        return brushLayer.eraseCircle(x, y, scale);
    }

    /**
     * Records the touch point and returns only the newly covered area of the circle, meaning the
     * pixels not already in the mask. It then adds the circle to the stored mask.
     */
    public Bitmap renderMask(float x, float y, float scale) {
        this.touchX = x;
        this.touchY = y;
        return brushLayer.maskCircle(x, y, scale);
    }

    /**
     * The preview and delete button are reset only on a false-to-true change. The constructor
     * starts with enabled true, so the first setToolsEnabled(true) after initViews resets nothing.
     * Only the seven main buttons are toggled; the hover twins keep the disabled state that
     * initViews gave them.
     */
    public void setToolsEnabled(boolean enabled) {
        if (enabled && !this.enabled) {
            previewing = false;
            speedPreviewLayout.setVisibility(View.INVISIBLE);
            btDelete.setVisibility(View.INVISIBLE);
        }
        this.enabled = enabled;
        this.btEstabilizar.setEnabled(enabled);
        this.btMovimento.setEnabled(enabled);
        this.btMovSequence.setEnabled(enabled);
        this.btMask.setEnabled(enabled);
        this.btApagarMascara.setEnabled(enabled);
        this.btSelect.setEnabled(enabled);
        this.btZoom.setEnabled(enabled);
    }

    public int getSequenceWidth() {
        return sequenceWidth;
    }

    public void setShowCircle(boolean showCircle) {
        this.showCircle = showCircle;
    }

    public void setShowRect(boolean showRect) {
        this.showRect = showRect;
    }

    public void setDeleteVisible(boolean visible) {
        this.btDelete.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setSpeedPanelVisible(boolean visible) {
        this.speedPreviewLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Returns null before initViews has created the brush layer.
     */
    public BlurMaskFilter createBlurFilter(float scale) {
        if (brushLayer != null) {
            return brushLayer.createBlurFilter(scale);
        }
        return null;
    }

    /**
     * SeekBar reports each progress change to SpeedSeekListener with fromUser false, and the
     * listener recomputes speedMs from the bar. The final value therefore wins: 6000 ms gives
     * progress 4000, which the listener turns back into 6000. SeekBar clamps progress to 0..8000,
     * so 1000 ms becomes progress 8000 and then 2000 ms.
     */
    public void setSpeed(int speedMs) {
        this.speedMs = speedMs;
        this.speedBar.setProgress(1);
        this.speedBar.setProgress(2);
        this.speedBar.setProgress(10000 - speedMs);
    }

    public int getMode() {
        return mode;
    }

    public static int getBrushSize() {
        return instance.brushSize;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    /**
     * Null discards the mask. Otherwise the layer keeps a mutable ARGB_8888 copy, so later strokes
     * never write into the caller's bitmap.
     */
    public void setMaskBitmap(Bitmap maskBitmap) {
        if (maskBitmap == null) {
            brushLayer.clearMask();
            return;
        } else {
            brushLayer.setBitmap(maskBitmap);
        }
    }

    public void onSpeedPanelChanged(boolean visible) {

    }

    /**
     * Unlike clearAll, this checks the listener for null, so it is safe to call from initViews
     * paths before setToolListener.
     */
    public void hidePreview() {
        previewing = false;
        this.speedPreviewLayout.setVisibility(View.INVISIBLE);
        if (toolListener != null) {
            toolListener.onHidePreview();
        }
    }

    public void showPreview() {
        previewing = true;
        this.speedPreviewLayout.setVisibility(View.VISIBLE);
        if (toolListener != null) {
            toolListener.onShowPreview();
        }
    }

    /**
     * Looks up every view in sActivity, so the activity's layout must contain all of these ids.
     * All tool buttons start disabled and stay that way until setToolsEnabled(true). The speed
     * bar's max of 8000 matches the 2000 to 10000 ms range that SpeedSeekListener derives.
     */
    public void initViews() {
        brushLayer = new BrushLayer();

        topDetailView = (ImageView) sActivity.findViewById(R.id.detalhesTopo);
        topDetailView.setVisibility(View.INVISIBLE);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setFilterBitmap(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(MaskBrushTool.strokeWidth);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setFilterBitmap(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStrokeWidth(MaskBrushTool.strokeWidth);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setFilterBitmap(true);
        fillPaint.setStyle(Paint.Style.FILL);
        // The fill paint takes its alpha and colour from the new brush layer, which is red with
        // alpha 150 at this point.
        fillPaint.setAlpha(brushLayer.getAlpha());
        fillPaint.setColor(brushLayer.getColor());

        btMovimento = (ImageButton) sActivity.findViewById(R.id.btMovimento);
        btMovimento.setEnabled(false);
        btMovimento.setOnClickListener(this);

        btMovimentoHover = (ImageButton) sActivity.findViewById(R.id.btMovimento_hover);
        btMovimentoHover.setEnabled(false);
        btMovimentoHover.setOnClickListener(this);

        btMovSequence = (ImageButton) sActivity.findViewById(R.id.btMovSequence);
        btMovSequence.setEnabled(false);
        btMovSequence.setOnClickListener(this);

        btMovSequenceHover = (ImageButton) sActivity.findViewById(R.id.btMovSequence_hover);
        btMovSequenceHover.setEnabled(false);
        btMovSequenceHover.setOnClickListener(this);

        btSelect = (ImageButton) sActivity.findViewById(R.id.btSelect);
        btSelect.setEnabled(false);
        btSelect.setOnClickListener(this);

        btSelectHover = (ImageButton) sActivity.findViewById(R.id.btSelect_hover);
        btSelectHover.setEnabled(false);
        btSelectHover.setOnClickListener(this);

        btZoom = (ImageButton) sActivity.findViewById(R.id.btZoom);
        btZoom.setEnabled(false);
        btZoom.setOnClickListener(this);

        btZoomHover = (ImageButton) sActivity.findViewById(R.id.btZoom_hover);
        btZoomHover.setEnabled(false);
        btZoomHover.setOnClickListener(this);

        btEstabilizar = (ImageButton) sActivity.findViewById(R.id.btEstabilizar);
        btEstabilizar.setEnabled(false);
        btEstabilizar.setOnClickListener(this);

        btEstabilizarHover = (ImageButton) sActivity.findViewById(R.id.btEstabilizar_hover);
        btEstabilizarHover.setEnabled(false);
        btEstabilizarHover.setOnClickListener(this);

        btMask = (ImageButton) sActivity.findViewById(R.id.btMask);
        btMask.setEnabled(false);
        btMask.setOnClickListener(this);

        btMaskHover = (ImageButton) sActivity.findViewById(R.id.btMask_hover);
        btMaskHover.setEnabled(false);
        btMaskHover.setOnClickListener(this);

        btApagarMascara = (ImageButton) sActivity.findViewById(R.id.btApagarMascara);
        btApagarMascara.setEnabled(false);
        btApagarMascara.setOnClickListener(this);

        btApagarMascaraHover = (ImageButton) sActivity.findViewById(R.id.btApagarMascara_hover);
        btApagarMascaraHover.setEnabled(false);
        btApagarMascaraHover.setOnClickListener(this);

        btDelete = (ImageButton) sActivity.findViewById(R.id.btDelete);
        btDelete.setVisibility(View.INVISIBLE);
        btDelete.setOnClickListener(this);

        brushSizeBar = (SeekBar) sActivity.findViewById(R.id.seekTamanhoPincel);
        brushSizeBar.setOnSeekBarChangeListener(new BrushSizeSeekListener(this));

        speedBar = (SeekBar) sActivity.findViewById(R.id.seekTempoVelocidade);
        speedBar.setMax(8000);
        speedBar.setOnSeekBarChangeListener(new SpeedSeekListener(this));

        brushSizeLayout = (RelativeLayout) sActivity.findViewById(R.id.subToolTamMascara);
        brushSizeLayout.setVisibility(View.INVISIBLE);

        speedPreviewLayout = (RelativeLayout) sActivity.findViewById(R.id.subToolVelocidadePreview);
        speedPreviewLayout.setVisibility(View.INVISIBLE);

        // The new layer starts with no mask. defaultAlpha then sets the opacity used when the mask
        // is composited in drawPreview.
        brushLayer.clearMask();
        brushLayer.setAlpha(defaultAlpha);

        this.previewing = false;
    }

    /**
     * Draws onto b in place. The mask goes first so that the outlines stay visible above it.
     */
    public void drawPreview(Bitmap b, float videoScale) {
        brushLayer.drawMaskOnto(b);

        Canvas screen = new Canvas(b);

        // The outline stays a constant width on screen but never goes below half of strokeWidth.
        // With strokeWidth 4: a video scale of 0.5 gives 8, and a scale of 4 gives max(1, 2) = 2.
        float sw = Math.max((MaskBrushTool.strokeWidth / videoScale), MaskBrushTool.strokeWidth / 2);
        if ((startHandle != null && endHandle != null) && showRect) {
            // Dash and gap lengths are divided by the video scale too, with gaps twice the dash
            // length, so the pattern looks the same at any zoom.
            strokePaint.setPathEffect(
                    new DashPathEffect(new float[]{(HandleStyle.dashSize / videoScale), ((HandleStyle.dashSize * 2.0f) / videoScale)}, 0));
            strokePaint.setStrokeWidth(sw);
            screen.drawRect(startHandle.getX(), startHandle.getY(), endHandle.getX(), endHandle.getY(), strokePaint);
            Log.w("-----tamStroke", "" + sw);

        }
        if (showCircle) {
            circlePaint.setStrokeWidth(sw);
            // The radius is divided by the video scale in the same way as the stroke, so the
            // circle matches the brush size on screen.
            screen.drawCircle(touchX, touchY, getBrushSize() / videoScale, circlePaint);
        }
    }

    /**
     * Also stores both handles so that drawPreview can outline the selection while showRect is
     * true.
     */
    public void selectRegion(final DragHandle h1, final DragHandle h2, final float scale) {
        startHandle = h1;
        endHandle = h2;

        // Normalises the two handles into a proper rectangle whatever the drag direction. h1 at
        // (100,50) and h2 at (40,80) give Rect(40,50,100,80).
        final Rect r = new Rect(Math.round(h2.getX() < h1.getX() ? h2.getX() : h1.getX()),
                Math.round(h2.getY() < h1.getY() ? h2.getY() : h1.getY()),
                Math.round(h2.getX() > h1.getX() ? h2.getX() : h1.getX()),
                Math.round(h2.getY() > h1.getY() ? h2.getY() : h1.getY()));
        showRect = true;
        // This pass both selects and deselects: a point ends up selected only if Rect.contains
        // accepts it, where the right and bottom edges count as outside.
        PointRegistry.getInstance().forEach(new PointRegistry.PointVisitor() {
            public void visit(DragHandle point) {
                point.setSelected(r.contains(Math.round(point.getX()), Math.round(point.getY())));
            }
        });
        // A drag shorter than 20 * scale (40 at scale 2) counts as a tap. In that case points near
        // h1 are added to the selection, and only this branch shows the delete button.
        double dist = h1.distanceTo(h2);
        if (dist <= scale * 20.0) {
            PointRegistry.getInstance().forEach(new PointRegistry.PointVisitor() {
                public void visit(DragHandle point) {
                    if (point.isNear(h1, scale * 20.0)) {
                        point.setSelected(true);
                        btDelete.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Every switchTo method follows one pattern: swap the chosen button for its hover twin, show
     * every other main button, clear the point selection, hide the preview, set mode, then notify
     * the listener. mode must be set before makeCircleBitmap, because the sample's fill colour
     * depends on it.
     */
    public void switchToEraser() {
        this.btApagarMascaraHover.setImageResource(R.drawable.img_eraser);
        this.btApagarMascaraHover.setVisibility(View.VISIBLE);
        this.btApagarMascara.setVisibility(View.GONE);

        this.btMask.setVisibility(View.VISIBLE);
        this.btMaskHover.setVisibility(View.GONE);
        this.btMovimento.setVisibility(View.VISIBLE);
        this.btMovimentoHover.setVisibility(View.GONE);
        this.btMovSequence.setVisibility(View.VISIBLE);
        this.btMovSequenceHover.setVisibility(View.GONE);
        this.btEstabilizar.setVisibility(View.VISIBLE);
        this.btEstabilizarHover.setVisibility(View.GONE);
        this.btSelect.setVisibility(View.VISIBLE);
        this.btSelectHover.setVisibility(View.GONE);
        this.btZoom.setVisibility(View.VISIBLE);
        this.btZoomHover.setVisibility(View.GONE);

        clearStrokeSelection();
        hidePreview();

        mode = 6;

        brushSizeLayout.setVisibility(View.VISIBLE);
        // setMax must come before setProgress. Otherwise a max of 216 left by sequence mode, or 97
        // left here, could clamp the new progress. The range 0..97 maps to radius 3..100; the
        // default 20 gives progress 17. Programmatic progress reaches BrushSizeSeekListener with
        // fromUser false and is ignored there.
        brushSizeBar.setMax(97);
        brushSizeBar.setProgress(brushSize - 3);

        toolListener.onEraserMode();
        toolListener.onBrushPreview(getBrushSize(), makeCircleBitmap());
    }

    /**
     * Mode 3 makes makeCircleBitmap fill the sample red; every other mode fills it green.
     */
    public void switchToMask() {
        this.btMaskHover.setImageResource(R.drawable.img_mask);
        this.btMask.setVisibility(View.GONE);
        this.btMaskHover.setVisibility(View.VISIBLE);
        this.btApagarMascaraHover.setVisibility(View.GONE);
        this.btApagarMascara.setVisibility(View.VISIBLE);
        this.btMovimento.setVisibility(View.VISIBLE);
        this.btMovimentoHover.setVisibility(View.GONE);
        this.btMovSequence.setVisibility(View.VISIBLE);
        this.btMovSequenceHover.setVisibility(View.GONE);
        this.btEstabilizar.setVisibility(View.VISIBLE);
        this.btEstabilizarHover.setVisibility(View.GONE);
        this.btSelect.setVisibility(View.VISIBLE);
        this.btSelectHover.setVisibility(View.GONE);
        this.btZoom.setVisibility(View.VISIBLE);
        this.btZoomHover.setVisibility(View.GONE);

        clearStrokeSelection();
        hidePreview();

        mode = 3;
        brushSizeLayout.setVisibility(View.VISIBLE);
        brushSizeBar.setMax(97);
        brushSizeBar.setProgress(brushSize - 3);

        toolListener.onMaskMode();
        toolListener.onBrushPreview(getBrushSize(), makeCircleBitmap());
    }

    /**
     * Mode 1. No size panel is shown here; onClick has already hidden it.
     */
    public void switchToMotion() {
        this.btMovimentoHover.setImageResource(R.drawable.img_motion);
        clearStrokeSelection();

        this.btMovimento.setVisibility(View.GONE);
        this.btMovimentoHover.setVisibility(View.VISIBLE);
        this.btApagarMascaraHover.setVisibility(View.GONE);
        this.btApagarMascara.setVisibility(View.VISIBLE);
        this.btMask.setVisibility(View.VISIBLE);
        this.btMaskHover.setVisibility(View.GONE);
        this.btMovSequence.setVisibility(View.VISIBLE);
        this.btMovSequenceHover.setVisibility(View.GONE);
        this.btEstabilizar.setVisibility(View.VISIBLE);
        this.btEstabilizarHover.setVisibility(View.GONE);
        this.btSelect.setVisibility(View.VISIBLE);
        this.btSelectHover.setVisibility(View.GONE);
        this.btZoom.setVisibility(View.VISIBLE);
        this.btZoomHover.setVisibility(View.GONE);

        hidePreview();

        mode = 1;
        toolListener.onMotionMode();
    }

    /**
     * Mode 4. The selection itself is built later through selectRegion.
     */
    public void switchToSelect() {
        this.btSelectHover.setImageResource(R.drawable.img_select);
        this.btSelect.setVisibility(View.GONE);
        this.btSelectHover.setVisibility(View.VISIBLE);
        this.btApagarMascaraHover.setVisibility(View.GONE);
        this.btApagarMascara.setVisibility(View.VISIBLE);
        this.btMask.setVisibility(View.VISIBLE);
        this.btMaskHover.setVisibility(View.GONE);
        this.btMovimento.setVisibility(View.VISIBLE);
        this.btMovimentoHover.setVisibility(View.GONE);
        this.btMovSequence.setVisibility(View.VISIBLE);
        this.btMovSequenceHover.setVisibility(View.GONE);
        this.btEstabilizar.setVisibility(View.VISIBLE);
        this.btEstabilizarHover.setVisibility(View.GONE);
        this.btZoom.setVisibility(View.VISIBLE);
        this.btZoomHover.setVisibility(View.GONE);

        clearStrokeSelection();
        hidePreview();

        mode = 4;

        toolListener.onSelectMode();
    }

    /**
     * Mode 5 reuses the brush-size bar for the sequence width. Its range is 0..216 (240 - 24), so
     * the default width of 64 gives progress 40.
     */
    public void switchToSequence() {
        this.btMovSequenceHover.setImageResource(R.drawable.img_sequence);
        clearStrokeSelection();

        this.btMovSequence.setVisibility(View.GONE);
        this.btMovSequenceHover.setVisibility(View.VISIBLE);
        this.btMask.setVisibility(View.VISIBLE);
        this.btMaskHover.setVisibility(View.GONE);
        this.btApagarMascaraHover.setVisibility(View.GONE);
        this.btApagarMascara.setVisibility(View.VISIBLE);
        this.btMovimento.setVisibility(View.VISIBLE);
        this.btMovimentoHover.setVisibility(View.GONE);
        this.btEstabilizar.setVisibility(View.VISIBLE);
        this.btEstabilizarHover.setVisibility(View.GONE);
        this.btSelect.setVisibility(View.VISIBLE);
        this.btSelectHover.setVisibility(View.GONE);
        this.btZoom.setVisibility(View.VISIBLE);
        this.btZoomHover.setVisibility(View.GONE);

        hidePreview();

        mode = 5;
        brushSizeLayout.setVisibility(View.VISIBLE);
        brushSizeBar.setMax(MAX_SEQUENCE_PROGRESS - SEQUENCE_OFFSET);
        brushSizeBar.setProgress(sequenceWidth - SEQUENCE_OFFSET);

        toolListener.onSequenceMode();
        toolListener.onSequenceChanged(getSequenceWidth(), makeSequenceBitmap());
    }

    /**
     * Mode 2. Only the button visuals and the listener change.
     */
    public void switchToStabilize() {
        this.btEstabilizarHover.setImageResource(R.drawable.img_stablize);
        clearStrokeSelection();

        this.btEstabilizar.setVisibility(View.GONE);
        this.btEstabilizarHover.setVisibility(View.VISIBLE);
        this.btApagarMascaraHover.setVisibility(View.GONE);
        this.btApagarMascara.setVisibility(View.VISIBLE);
        this.btMovimento.setVisibility(View.VISIBLE);
        this.btMovimentoHover.setVisibility(View.GONE);
        this.btMovSequence.setVisibility(View.VISIBLE);
        this.btMovSequenceHover.setVisibility(View.GONE);
        this.btMask.setVisibility(View.VISIBLE);
        this.btMaskHover.setVisibility(View.GONE);
        this.btSelect.setVisibility(View.VISIBLE);
        this.btSelectHover.setVisibility(View.GONE);
        this.btZoom.setVisibility(View.VISIBLE);
        this.btZoomHover.setVisibility(View.GONE);

        hidePreview();

        mode = 2;

        toolListener.onStabilizeMode();
    }

    /**
     * Mode 7. Like motion and select, it leaves the size panel hidden.
     */
    public void switchToZoom() {
        this.btZoomHover.setImageResource(R.drawable.img_zoom);
        this.btZoom.setVisibility(View.GONE);
        this.btZoomHover.setVisibility(View.VISIBLE);
        this.btApagarMascaraHover.setVisibility(View.GONE);
        this.btApagarMascara.setVisibility(View.VISIBLE);
        this.btMovimento.setVisibility(View.VISIBLE);
        this.btMovimentoHover.setVisibility(View.GONE);
        this.btMovSequence.setVisibility(View.VISIBLE);
        this.btMovSequenceHover.setVisibility(View.GONE);
        this.btEstabilizar.setVisibility(View.VISIBLE);
        this.btEstabilizarHover.setVisibility(View.GONE);
        this.btSelect.setVisibility(View.VISIBLE);
        this.btSelectHover.setVisibility(View.GONE);
        this.btMask.setVisibility(View.VISIBLE);
        this.btMaskHover.setVisibility(View.GONE);

        hidePreview();

        mode = 7;

        toolListener.onZoomMode();
    }

    /**
     * Deselects every point in the registry, so no earlier region survives a tool change.
     */
    public void clearStrokeSelection() {
        PointRegistry.getInstance().forEach(new ResetListener());
        this.btDelete.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides every sub-panel first. The chosen switchTo method then shows the size panel again for
     * the mask, eraser and sequence modes.
     */
    public void onClick(View view) {
        brushSizeLayout.setVisibility(View.INVISIBLE);
        speedPreviewLayout.setVisibility(View.INVISIBLE);
        btDelete.setVisibility(View.INVISIBLE);
        // every third tool click goes through an interstitial before the tool is applied
        int i = SplashActivity.prefs.getInt("AdClick", 0);
        // The counter is capped at 3 and goes back to 0 only when an ad is dismissed. Taps move it
        // 0→1 and 1→2 directly, and the third tap (2→3) goes through the ad. If no ad can be
        // shown, it stays at 3 and every later tap tries the ad path again.
        if (i < 3) {
            i++;
        }
        SplashActivity.prefsEditor.putInt("AdClick", i).apply();
        int id = view.getId();
        if (i == 3) {
            showInterstitialThenApply(id);
        } else {
            onToolClick(id);
        }
    }

    /**
     * Any id not listed resets mode to 0 and leaves the buttons untouched.
     */
    public void onToolClick(int id) {
        if (id == R.id.btApagarMascara) {
            switchToEraser();
            return;
        } else if (id == R.id.btDelete) {
            clearAll();
            return;
        } else if (id == R.id.btEstabilizar) {
            switchToStabilize();
            return;
        } else if (id == R.id.btMask) {
            switchToMask();
            return;
        } else if (id == R.id.btMovSequence) {
            switchToSequence();
            return;
        } else if (id == R.id.btMovimento) {
            switchToMotion();
            return;
        } else if (id == R.id.btSelect) {
            switchToSelect();
            return;
        } else if (id == R.id.btZoom) {
            switchToZoom();
            return;
        } else {
            this.mode = 0;
            return;
        }
    }

    /**
     * The bitmap is sized to hold both the fill and the outline. Radius 20 with strokeWidth 4
     * gives 48x48, with the centre at 24; the stroke reaches 2 px beyond the radius and still
     * fits.
     */
    private Bitmap makeCircleBitmap() {
        Bitmap cb = Bitmap.createBitmap(Math.round((getBrushSize() * 2) + (MaskBrushTool.strokeWidth * 2)), Math.round((getBrushSize() * 2) + (MaskBrushTool.strokeWidth * 2)), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(cb);

        circlePaint.setStrokeWidth(MaskBrushTool.strokeWidth);
        if (this.mode == 3) {
            fillPaint.setColor(Color.RED);
        } else {
            fillPaint.setColor(Color.GREEN);
        }

        c.drawCircle(Math.round((cb.getWidth() / 2.0f)), Math.round((cb.getHeight() / 2.0f)), getBrushSize(), this.fillPaint);
        c.drawCircle(Math.round((cb.getWidth() / 2.0f)), Math.round((cb.getHeight() / 2.0f)), getBrushSize(), circlePaint);

        return cb;
    }

    public static void resetStatics() {

    }

    /**
     * Callbacks through which the tool bar reports mode changes, brush and sequence samples, and
     * speed changes to the editor. Most are called without a null check.
     */
    public interface ToolListener {
        public void onSpeedChanged(int speedMs);

        public void onSequenceChanged(int size, Bitmap sampleImage);

        public void onSpeedCommitted(int speed);

        public void onEraserMode();

        public void onMaskMode();

        public void onMotionMode();

        public void onSequenceMode();

        public void onSelectMode();

        public void onStabilizeMode();

        public void onZoomMode();

        public void onBrushPreview(int brushSize, Bitmap sampleImage);

        public void onClear();

        public void onShowPreview();

        public void onHidePreview();
    }

    static {
        DEFAULT_BRUSH_SIZE = Math.round(64.0f);
        SEQUENCE_OFFSET = Math.round(24.0f);
        MAX_SEQUENCE_PROGRESS = Math.round(DEFAULT_BRUSH_SIZE * 3.75f);
    }

    /**
     * Visitor that clearStrokeSelection runs over every registered point to deselect it.
     */
    private class ResetListener implements PointRegistry.PointVisitor {
        public void visit(DragHandle point) {
            point.setSelected(false);
        }
    }

    /**
     * Owns the full-image mask bitmap and the canvas that writes into it. maskPaint is used only
     * to composite the mask and to supply the colour and alpha. erasePaint is reused by both
     * stroke methods, which change its blur and transfer mode on each call.
     */
    public class BrushLayer {
        private Bitmap maskBitmap;
        private Canvas maskCanvas;
        private Paint maskPaint;
        private BlurMaskFilter blurFilter;
        private Paint erasePaint;
        /**
         * Blur radius as a fraction of the brush radius on screen; also the initial blur radius
         * before any stroke sets a scaled filter.
         */
        private float blurScale;

        public BrushLayer() {
            this.blurScale = 0.1f;
            this.blurFilter = new BlurMaskFilter(this.blurScale, BlurMaskFilter.Blur.NORMAL);
            this.erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.maskPaint.setAntiAlias(true);
            this.maskPaint.setFilterBitmap(true);
            this.maskPaint.setStyle(Paint.Style.FILL);
            this.maskPaint.setAlpha(150);
            this.maskPaint.setColor(Color.RED);
            this.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            this.maskPaint.setMaskFilter(this.blurFilter);
            this.erasePaint.setStyle(Paint.Style.FILL);
            this.erasePaint.setFilterBitmap(true);
            this.erasePaint.setColor(Color.RED);
            this.erasePaint.setMaskFilter(this.blurFilter);
        }

        /**
         * Read by initViews to seed the brush fill paint.
         */
        public int getAlpha() {
            return maskPaint.getAlpha();
        }

        public void setAlpha(int alpha) {
            maskPaint.setAlpha(alpha);
        }

        /**
         * Red, as set in the constructor; getCurrentColor returns it.
         */
        public int getColor() {
            return maskPaint.getColor();
        }

        /**
         * scale divides the brush radius and must be positive. Blur radius = brushSize / scale *
         * 0.1, so a brush of 20 at scale 0.5 gives a 40 radius and a 4 blur.
         */
        public BlurMaskFilter createBlurFilter(float scale) {
            return new BlurMaskFilter(
                    (getBrushSize() * (1 / scale)) * this.blurScale, BlurMaskFilter.Blur.NORMAL);
        }

        /**
         * Only the bitmap is dropped. The next maskCircle recreates both the bitmap and its
         * canvas, while eraseCircle returns null until then.
         */
        public void clearMask() {
            if (maskBitmap != null) {
                maskBitmap = null;
            }
        }

        /**
         * The copy is made mutable, which new Canvas requires.
         */
        public void setBitmap(Bitmap b) {
            this.maskBitmap = b.copy(Bitmap.Config.ARGB_8888, true);
            this.maskCanvas = new Canvas(this.maskBitmap);
        }

        /**
         * The mask is created lazily at the registry image size, so PointRegistry must already
         * know that size. The returned bitmap gets the blurred circle and then has the existing
         * mask punched out with DST_OUT, leaving only the newly covered area. The circle is then
         * drawn onto the mask normally. Brush 20 at scale 0.5 gives radius 40.
         */
        public Bitmap maskCircle(float x, float y, float scale) {
            if (this.maskBitmap == null) {
                this.maskBitmap = Bitmap.createBitmap(PointRegistry.getImageWidth(), PointRegistry.getImageHeight(), Bitmap.Config.ARGB_8888);
                this.maskCanvas = new Canvas(this.maskBitmap);
            }
            this.erasePaint.setMaskFilter(createBlurFilter(scale));
            Bitmap b = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            // erasePaint is shared and eraseCircle leaves it in CLEAR mode, so the plain mode must
            // be restored before drawing the circle.
            erasePaint.setXfermode(null);
            c.drawCircle(x, y, getBrushSize() * (1 / scale), erasePaint);
            erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            c.drawBitmap(this.maskBitmap, 0, 0, erasePaint);
            erasePaint.setXfermode(null);
            this.maskCanvas.drawCircle(x, y, getBrushSize() * (1 / scale), erasePaint);
            return b;
        }

        /**
         * With no mask there is nothing to erase, so callers must handle null. DST_IN keeps only
         * the mask pixels inside the circle, which is what this stroke removes. CLEAR then wipes
         * the same circle from the stored mask and stays set until the next stroke resets it.
         */
        public Bitmap eraseCircle(float x, float y, float scale) {
            if (this.maskBitmap == null) {
                return null;
            }
            Bitmap b = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            erasePaint.setMaskFilter(createBlurFilter(scale));
            // The last eraseCircle left erasePaint in CLEAR mode, which would draw no circle.
            erasePaint.setXfermode(null);
            c.drawCircle(x, y, getBrushSize() * (1 / scale), erasePaint);
            erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            c.drawBitmap(this.maskBitmap, 0, 0, erasePaint);
            erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            this.maskCanvas.drawCircle(x, y, getBrushSize() * (1 / scale), erasePaint);
            return b;
        }

        /**
         * Uses maskPaint, so the defaultAlpha set in initViews controls how opaque the overlay is.
         * This does nothing while no mask exists.
         */
        public void drawMaskOnto(Bitmap b) {
            if (this.maskBitmap != null) {
                Canvas c = new Canvas(b);
                c.drawBitmap(this.maskBitmap, 0, 0, this.maskPaint);
            }
        }
    }

    /**
     * Maps the 0..8000 speed bar to speedMs = 10000 - progress, so moving right shortens the time.
     * Progress 3000 gives 7000 ms.
     */
    private class SpeedSeekListener implements SeekBar.OnSeekBarChangeListener {
        private final MaskBrushTool owner;

        private SpeedSeekListener(MaskBrushTool tool) {
            this.owner = tool;
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Scaling by getMax keeps the mapping right even if the max changes. With the max of
            // 8000 from initViews, offset equals progress.
            int offset = Math.round((((float) progress / (float) seekBar.getMax()) * 8000f));
            owner.speedMs = 10000 - offset;

            // Only a drag redraws the badge and notifies the listener. setSpeed's programmatic
            // changes update speedMs silently.
            if (fromUser) {
                NumberFormat formatter = NumberFormat.getInstance();
                formatter.setMaximumFractionDigits(1);

                // Bitmap.createBitmap rejects a zero width or height, so topDetailView must have
                // been laid out before the user drags.
                final Bitmap b = Bitmap.createBitmap(owner.topDetailView.getWidth(),
                        owner.topDetailView.getHeight(),
                        Bitmap.Config.ARGB_8888);
                final Canvas c = new Canvas(b);

                final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setFilterBitmap(true);
                p.setColor(ResourcesCompat.getColor(getActivity().getResources(), R.color.colorAccent, null));
                p.setStyle(Paint.Style.FILL);

                // Radius is half the height minus 2, so the 4 px white outline drawn next stays
                // inside the bitmap.
                c.drawCircle(b.getWidth() / 2, b.getHeight() / 2, c.getHeight() / 2 - 2, p);

                p.setColor(Color.WHITE);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(4f);

                c.drawCircle(b.getWidth() / 2, b.getHeight() / 2, c.getHeight() / 2 - 2, p);

                final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setColor(Color.WHITE);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(60f);
                textPaint.setFakeBoldText(true);
                // Ascent is negative, so subtracting half of descent + ascent moves the baseline
                // down until the glyphs sit centred vertically.
                final float y = c.getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
                // Shows the time in seconds with at most one decimal in the default locale: 7000
                // ms shows as "7s" and 6500 ms as "6.5s".
                c.drawText(formatter.format(((float) owner.speedMs) / 1000f) + "s",
                        Math.round(c.getWidth() / 2f),
                        Math.round(y),
                        textPaint);

                owner.topDetailView.setImageBitmap(b);
                owner.toolListener.onSpeedChanged(owner.speedMs);
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            owner.topDetailView.setVisibility(View.VISIBLE);
        }

        /**
         * The commit callback fires once per gesture, after the drag ends, while onSpeedChanged
         * fires on every step.
         */
        public void onStopTrackingTouch(SeekBar seekBar) {
            owner.topDetailView.setVisibility(View.INVISIBLE);
            owner.toolListener.onSpeedCommitted(owner.speedMs);
        }
    }

    private class BrushSizeSeekListener implements SeekBar.OnSeekBarChangeListener {
        private final MaskBrushTool owner;

        private BrushSizeSeekListener(MaskBrushTool tool) {
            this.owner = tool;
        }

        /**
         * The same bar means different things by mode: in mask (3) and eraser (6) it sets the
         * radius as progress + 3, in sequence (5) it sets the width as 24 + progress, and in any
         * other mode a drag changes nothing.
         */
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                int mode = owner.getMode();
                if (mode != 3) {
                    if (mode != 5) {
                        if (mode != 6) {
                            return;
                        }
                        owner.brushSize = progress + 3;
                        owner.toolListener.onBrushPreview(owner.brushSize, owner.makeCircleBitmap());
                        return;
                    }
                    owner.sequenceWidth = SEQUENCE_OFFSET + progress;
                    owner.toolListener.onSequenceChanged(owner.getSequenceWidth(), owner.makeSequenceBitmap());
                    Log.e("ProgressSequ", "yes");
                    return;
                }
                owner.brushSize = progress + 3;
                owner.toolListener.onBrushPreview(owner.brushSize, owner.makeCircleBitmap());
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        /**
         * Fires in every mode and always reports the sequence width with a null sample, so
         * listeners must accept a null bitmap here.
         */
        public void onStopTrackingTouch(SeekBar seekBar) {
            owner.toolListener.onSequenceChanged(owner.getSequenceWidth(), null);
            Log.e("Stop", "yes");
        }
    }

    /**
     * The bitmap is the width plus a 5 px margin on each side and 10 px tall. Coordinates 5 and
     * width + 5 at y = 5 sit inside those margins and centred in the height; a width of 64 gives a
     * 74x10 bitmap. Both draws use full alpha and unit scale.
     */
    private Bitmap makeSequenceBitmap() {
        Bitmap cb = Bitmap.createBitmap(getSequenceWidth() + 10, 10, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(cb);

        DragHandle startPoint = new DragHandle(5.0f, 5.0f, getSequenceWidth() + 5, 5.0f);

        startPoint.drawLine(c, 255, 1.0f);
        startPoint.drawHandles(c, 255, 1.0f);

        return cb;
    }

    /**
     * The fallback ad. If it is not loaded, the tool is applied at once and the counter stays at
     * 3. When it is shown, the tool is applied and the counter reset only after it closes, and the
     * next ad is requested straight away.
     */
    private void showAdThenApply(final int actionId) {
        if (MyEditActivity.secondaryInterstitialAd.isLoaded()) {
            MyEditActivity.secondaryInterstitialAd.show();
            MyEditActivity.secondaryInterstitialAd.setAdListener(new AdListener() {
                public void onAdClosed() {
                    super.onAdClosed();
                    SplashActivity.prefsEditor.putInt("AdClick", 0).apply();
                    MyEditActivity.secondaryInterstitialAd.loadAd(new AdRequest.Builder().build());
                    MaskBrushTool.this.onToolClick(actionId);
                }
            });
            return;
        }
        MaskBrushTool.this.onToolClick(actionId);
    }

    /**
     * Tries the primary interstitial first. A load failure, or an error reported after show, hands
     * over to showAdThenApply, so each path ends in onToolClick. Dismissal destroys and reloads
     * the primary ad and resets the tap counter before applying the tool.
     */
    public void showInterstitialThenApply(final int actionId) {
        if (MyEditActivity.interstitialAd.isAdLoaded()) {
            MyEditActivity.interstitialAd.show();
            MyEditActivity.interstitialAd.setAdListener(new AbstractAdListener() {
                public void onInterstitialDismissed(Ad ad) {
                    MyEditActivity.interstitialAd.destroy();
                    MyEditActivity.reloadInterstitialAd();
                    SplashActivity.prefsEditor.putInt("AdClick", 0).apply();
                    MaskBrushTool.this.onToolClick(actionId);
                }

                @Override
                public void onAdLoaded(Ad ad) {

                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    showAdThenApply(actionId);
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }

                @Override
                public void onInterstitialDisplayed(Ad ad) {

                }
            });
        } else {
            showAdThenApply(actionId);
        }
    }

    /**
     * Returns the live mask, not a copy. It is null before the first mask stroke or setMaskBitmap,
     * and after clearMask.
     */
    public static Bitmap getCurrentBitmap() {
        if (instance != null) {
            return instance.brushLayer.maskBitmap;
        } else {
            return null;
        }
    }

    /**
     * Without an instance this falls back to red, the same colour the brush layer uses.
     */
    public static int getCurrentColor() {
        if (MaskBrushTool.instance == null) {
            return Color.RED;
        } else {
            return MaskBrushTool.instance.brushLayer.getColor();
        }
    }

    /**
     * Without an instance this falls back to 150, the same value the constructor sets.
     */
    public static int getDefaultAlpha() {
        if (MaskBrushTool.instance == null) {
            return 150;
        } else {
            return MaskBrushTool.instance.defaultAlpha;
        }
    }
}
