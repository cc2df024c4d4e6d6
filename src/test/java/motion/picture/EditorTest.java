/*
 * Editor tests, each starting from a photo picked through the real picker flow. They check loading
 * and cancelling the pick, and what each tool leaves behind: arrows, sequences and anchors in
 * PointRegistry, and strokes in MaskBrushTool's mask bitmap. They also cover selecting and
 * deleting points, pinch zoom and pan, and the preview's frames and speed. Last, they check that
 * save stores a project and opens the resolution screen. Points are read back through
 * PointRegistry's visitor, in the order they were added.
 */
package motion.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.DragHandle;
import unnamed.MaskBrushTool;
import unnamed.PointRegistry;
import unnamed.ProjectConfig;
import unnamed.SettingsManager;

public class EditorTest extends AppTest {
    /**
     * A snapshot list of the registry's handles, built by visiting each one.
     */
    private static List<DragHandle> points() {
        final List<DragHandle> points = new ArrayList<>();
        PointRegistry.getInstance().forEach(new PointRegistry.PointVisitor() {
            @Override
            public void visit(DragHandle point) {
                points.add(point);
            }
        });
        return points;
    }

    /**
     * The bitmap the photo view shows right now; during preview this is the current frame.
     */
    private static Bitmap shown(MyEditActivity editor) {
        return ((BitmapDrawable) editor.photoView.getDrawable()).getBitmap();
    }

    @Test
    public void pickedPhotoIsShownAndEnablesTheToolsAndACancelledPickClosesTheEditor() throws Exception {
        MyEditActivity editor = editorWithPhoto();
        // 640 is the synthetic photo's width, so the shown bitmap is the picked photo at full
        // size.
        assertEquals(640, shown(editor).getWidth());
        assertTrue(editor.findViewById(R.id.btMovimento).isEnabled());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.adView).getVisibility());

        startScreen().findViewById(R.id.btStart).performClick();
        MyEditActivity cancelled = follow(MyEditActivity.class).get();
        Intent pick = shadowOf(cancelled).getNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.getType());
        // A cancelled pick returns no data; the editor finishes rather than staying open with no
        // photo.
        shadowOf(cancelled).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void motionSequenceAndStabilizeAddArrowsAndAnchorsWhereTheFingerGoes() throws Exception {
        MyEditActivity editor = editorWithPhoto();
        editor.findViewById(R.id.btMovimento).performClick();
        // The arrow takes its start from the down point and its end from the up point; the move
        // through (120, 110) does not change it.
        touch(editor.photoView, at(editor, 100, 100, 120, 110, 140, 130));
        DragHandle arrow = points().get(0);
        assertEquals(100, arrow.getX(), 0.5);
        assertEquals(130, arrow.getEndY(), 0.5);

        editor.findViewById(R.id.btMovSequence).performClick();
        int width = editor.tool.getSequenceWidth();
        // The drag spans 3.5 sequence widths. Only whole widths make arrows, so 3 are added after
        // the first arrow, making 4 in all, and the last ends at 100 + 3 * width.
        touch(editor.photoView, at(editor, 100, 300, 100 + 2 * width, 300, 100 + 3.5f * width, 300));
        assertEquals(4, points().size());
        assertEquals(100 + 3 * width, points().get(3).getEndX(), 0.5);

        // The third tool tap went through the ad path; with no ad loaded the tool still switches.
        assertEquals(3, SplashActivity.prefs.getInt("AdClick", 0));
        editor.findViewById(R.id.btEstabilizar).performClick();
        // A tap with the stabilise tool adds one more handle, the fifth, and marks it as an
        // anchor.
        touch(editor.photoView, at(editor, 500, 400, 500, 400));
        assertTrue(points().get(4).isAnchor());
    }

    @Test
    public void maskBrushColoursTheMaskUnderTheTouchAndTheEraserClearsIt() throws Exception {
        MyEditActivity editor = editorWithPhoto();
        editor.findViewById(R.id.btMask).performClick();
        // The mask bitmap is in photo coordinates, so a photo point indexes it directly.
        touch(editor.photoView, at(editor, 200, 200, 300, 200));
        assertTrue(Color.alpha(MaskBrushTool.getCurrentBitmap().getPixel(200, 200)) > 0);
        // A pixel no stroke touched stays 0, fully transparent.
        assertEquals(0, MaskBrushTool.getCurrentBitmap().getPixel(400, 200));

        editor.findViewById(R.id.btApagarMascara).performClick();
        // A single tap with the eraser is enough to clear the mask under it.
        touch(editor.photoView, at(editor, 200, 200, 200, 200));
        assertEquals(0, Color.alpha(MaskBrushTool.getCurrentBitmap().getPixel(200, 200)));
        // The next eraser stroke still hands back the mask it takes away.
        Bitmap taken = editor.tool.renderEraseMask(300, 200, editor.getScale());
        assertTrue(Color.alpha(taken.getPixel(300, 200)) > 0);
        assertEquals(0, Color.alpha(MaskBrushTool.getCurrentBitmap().getPixel(300, 200)));
    }

    @Test
    public void tapSelectsOnlyThePointNearItAndDeleteRemovesOnlyThat() throws Exception {
        MyEditActivity editor = editorWithPhoto();
        editor.findViewById(R.id.btMovimento).performClick();
        touch(editor.photoView, at(editor, 100, 100, 150, 100));
        touch(editor.photoView, at(editor, 400, 300, 450, 300));
        editor.findViewById(R.id.btSelect).performClick();
        // The tap is one pixel from the first arrow's start and far from the second, so only the
        // first is picked.
        touch(editor.photoView, at(editor, 101, 101, 101, 101));
        assertTrue(points().get(0).isSelected());
        assertFalse(points().get(1).isSelected());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.btDelete).getVisibility());

        // Delete acts on selected handles only, so the arrow starting at x 400 remains.
        editor.findViewById(R.id.btDelete).performClick();
        assertEquals(1, points().size());
        assertEquals(400, points().get(0).getX(), 0.5);

        // A drag selects what its rectangle holds.
        touch(editor.photoView, at(editor, 350, 250, 460, 350));
        // The rectangle from (350, 250) to (460, 350) holds the remaining arrow, which runs from
        // (400, 300) to (450, 300).
        assertTrue(points().get(0).isSelected());
    }

    @Test
    public void twoFingersZoomThePhotoAndOnePans() throws Exception {
        MyEditActivity editor = editorWithPhoto();
        editor.findViewById(R.id.btZoom).performClick();
        float scale = editor.getScale();
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        // Both fingers sit at y 100 and are 100 px apart, then 200 px apart, a spread that should
        // double the zoom.
        float[][] spans = {{100, 200}, {50, 250}};
        // The first event adds the second finger, with pointer index 1 packed into the action; the
        // second moves both.
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_MOVE};
        editor.photoView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int i = 0; i < 2; i++) {
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
            a.x = spans[i][0];
            a.y = 100;
            b.x = spans[i][1];
            b.y = 100;
            // Two pointers, with meta and button state 0, precision 1, and device, edge flags,
            // source and flags all 0.
            editor.photoView.dispatchTouchEvent(MotionEvent.obtain(t, t + i, actions[i], 2, fingers, new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        assertEquals(scale * 2, editor.getScale(), 0.01);

        // Where the photo's origin sits on screen before the pan, read through the updated matrix.
        float[] origin = at(editor, 0, 0);
        // These are raw screen points, not mapped ones: one finger moves 30 px right, and the
        // origin must follow by the same 30.
        touch(editor.photoView, 200, 200, 230, 210, 230, 210);
        assertEquals(origin[0] + 30, at(editor, 0, 0)[0], 0.5);
    }

    @Test
    public void previewPlaysTheLoopOnMovingPartsNotMaskedOnesAtTheSpeedBarsSpeed() throws Exception {
        MyEditActivity editor = editorWithMotion();
        // Play starts the preview and shows the speed bar under it.
        editor.findViewById(R.id.btPlay).performClick();
        assertTrue(editor.tool.isPreviewing());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.subToolVelocidadePreview).getVisibility());
        // Advancing the clock by 1000 ms drives the preview's scheduled frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Bitmap frame = shown(editor);
        // At 5 s a loop, 1 s in: the dark side has moved right over the light one at y 100, not at y 400.
        assertTrue(Color.red(frame.getPixel(325, 100)) < 128);
        assertTrue(Color.red(frame.getPixel(325, 400)) > 128);

        drag(editor.findViewById(R.id.seekTempoVelocidade), 1f);
        // A drag to the far end of the speed bar sets 2000 on the editor and on its project alike.
        assertEquals(2000, editor.speedMs);
        assertEquals(2000, editor.project.getSpeed());
        // A second tap on play stops the preview.
        editor.findViewById(R.id.btPlay).performClick();
        assertFalse(editor.tool.isPreviewing());
    }

    @Test
    public void saveStoresTheProjectAndOpensTheResolutionScreenOnIt() throws Exception {
        MyEditActivity editor = editorWithMotion();
        // Save finishes the editor and starts the resolution screen with the project attached.
        editor.findViewById(R.id.btSave).performClick();

        // peek leaves the intent queued, so follow can still take it at the end.
        Intent intent = shadowOf(app).peekNextStartedActivity();
        ProjectConfig sent = intent.getParcelableExtra(MySetResolutionActivity.PROJECT_EXTRA);
        ProjectConfig stored = SettingsManager.getInstance(app).getProject(sent.getId());
        stored.load(app, SettingsManager.getInstance(app));
        // Only the arrow is a point; the mask of editorWithMotion is kept in the mask bitmap, not
        // as a handle.
        assertEquals(1, stored.getPoints().size());
        assertEquals(640, stored.getPhoto().getWidth());
        // (330, 400) is where editorWithMotion painted the mask.
        assertTrue(Color.alpha(stored.getMask().getPixel(330, 400)) > 0);
        assertEquals(editor.speedMs, stored.getSpeed());
        assertTrue(editor.isFinishing());
        follow(MySetResolutionActivity.class);
    }
}
