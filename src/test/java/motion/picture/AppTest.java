/*
 * Base for the Robolectric tests that drive the app through its screens the way a user does.
 * Before each test it resets the app's statics. It then builds screens either fresh or from the
 * intent the previous screen started. It feeds the editor a synthetic photo through the picker
 * result. It turns photo coordinates into view coordinates through the editor's photoMatrix.
 * Touches and seek-bar drags are sent as MotionEvents, and the main looper is idled after each, so
 * every posted UI update has run before a test asserts anything.
 */
package motion.picture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import unnamed.MaskBrushTool;

/**
 * Helpers for following the app from screen to screen, as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void freshApp() {
        app = RuntimeEnvironment.getApplication();
        // The app's statics outlive a test; the next screen sets them up again as the splash does.
        SplashActivity.prefs = null;
        MaskBrushTool.instance = null;
    }

    protected static void idle() {
        // Runs every task queued on the main looper, such as posted redraws and results, without
        // moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The activity that the app started last, created and shown.
     */
    protected <T extends Activity> ActivityController<T> follow(Class<T> type) {
        // This takes the intent out of the started-activity queue, so each started screen can be
        // followed only once.
        Intent intent = shadowOf(app).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building with the started intent passes its extras on; setup runs the activity through
        // create, start, resume and visible.
        return Robolectric.buildActivity(type, intent).setup();
    }

    protected NextActivity startScreen() {
        return Robolectric.buildActivity(NextActivity.class).setup().get();
    }

    /**
     * The editor from the start screen's Start, with a 640x480 photo picked: dark on the left,
     * light on the right.
     */
    protected MyEditActivity editorWithPhoto() throws Exception {
        startScreen().findViewById(R.id.btStart).performClick();
        MyEditActivity editor = follow(MyEditActivity.class).get();
        // The editor opens the photo picker for a result as soon as it starts; this is the request
        // the result below must answer.
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 640; x++) {
            for (int y = 0; y < 480; y++) {
                // Every column left of 320 is dark grey and every column from 320 on is light
                // grey, so the boundary is a vertical edge at x 320.
                photo.setPixel(x, y, x < 320 ? Color.rgb(30, 30, 30) : Color.rgb(230, 230, 230));
            }
        }
        // The photo goes through a real PNG file because the editor loads its photo from a URI.
        File file = new File(app.getCacheDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The photo is loaded from the result; idling lets anything it posted finish before the
        // tools are used.
        idle();
        return editor;
    }

    /**
     * editorWithPhoto with an arrow that moves the photo's dark half right at y 100, and a mask
     * that holds it still around (330, 400).
     */
    protected MyEditActivity editorWithMotion() throws Exception {
        MyEditActivity editor = editorWithPhoto();
        editor.findViewById(R.id.btMovimento).performClick();
        touch(editor.photoView, at(editor, 320, 100, 380, 100));
        editor.findViewById(R.id.btMask).performClick();
        touch(editor.photoView, at(editor, 330, 400, 330, 400));
        return editor;
    }

    /**
     * Screen points, in the photo view, for photo points given as x, y pairs.
     */
    protected static float[] at(MyEditActivity editor, float... photoPoints) {
        // The clone keeps the caller's array unchanged, since mapPoints transforms in place.
        float[] points = photoPoints.clone();
        editor.photoMatrix.mapPoints(points);
        return points;
    }

    /**
     * A touch at screen points, as x, y pairs: down at the first, moves, up at the last.
     */
    protected static void touch(View view, float... points) {
        long time = SystemClock.uptimeMillis();
        // Index of the last x, y pair; six values give pairs 0 to 2. With only one pair, only a
        // down is sent, because the first test below wins.
        int last = points.length / 2 - 1;
        for (int i = 0; i <= last; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events are 10 ms apart and share one down time, so they read as a single gesture.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, action, points[2 * i], points[2 * i + 1], 0));
        }
        idle();
    }

    /**
     * A user's drag of a seek bar to a share of its width.
     */
    protected static void drag(View bar, float share) {
        float y = bar.getHeight() / 2f;
        // The touch lands on the track between the paddings. For example, width 500 with 20
        // padding on each side and share 1 gives 20 + 1 * 460 = 480.
        float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // The drag starts mid bar and sends x twice, so a move reaches x before the up does.
        touch(bar, bar.getWidth() / 2f, y, x, y, x, y);
    }
}
