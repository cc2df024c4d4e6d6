/*
 * Tests for the resolution screen that save opens. They cover its duration and resolution bars and
 * how they update the stored project. They run a full export to MP4 and read the frames back with
 * jcodec. They check that a failing export reports an error, and cover the no-logo dialog and
 * going back to the editor. Exports run on the screen's exporter, so tests poll it while draining
 * the main looper until it stops.
 */
package motion.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import unnamed.ProjectConfig;
import unnamed.SettingsManager;
import unnamed.ViewUtils;

public class ExportTest extends AppTest {
    /**
     * The resolution screen from the editor's save of editorWithMotion.
     */
    private ActivityController<MySetResolutionActivity> resolutionScreen() throws Exception {
        editorWithMotion().findViewById(R.id.btSave).performClick();
        return follow(MySetResolutionActivity.class);
    }

    private ProjectConfig stored(MySetResolutionActivity screen) {
        return SettingsManager.getInstance(app).getProject(screen.project.getId());
    }

    private static void waitFor(MySetResolutionActivity screen) throws InterruptedException {
        // The exporter works off the main thread; idling each round lets the progress and
        // completion it posts back be handled.
        while (screen.exporter != null && screen.exporter.isRunning()) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    private static int luma(Picture frame, int x, int y) {
        // The native frame's plane bytes hold values shifted down by 128, so adding 128 gives luma
        // from 0 to 255; plane 0 is luma, one byte per pixel, row after row.
        return frame.getPlaneData(0)[y * frame.getWidth() + x] + 128;
    }

    @Test
    public void durationBarHoldsSixToTenSecondsAndResolutionBarGivesEvenSizesInThePhotosShape() throws Exception {
        MySetResolutionActivity screen = resolutionScreen().get();
        SeekBar duration = screen.findViewById(R.id.seekTempoSave);
        // The duration bar runs backwards: progress is 10000 minus the duration in ms. A full drag
        // is held at 4000, which is 6 s, and shows the minimum-length toast.
        drag(duration, 1f);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("6"));
        assertEquals(4000, duration.getProgress());
        assertEquals(6000, stored(screen).getDuration());
        // At the left end the progress is 0, which is 10000 ms, the 10 second maximum.
        drag(duration, 0f);
        assertEquals("10 seconds", ((TextView) screen.findViewById(R.id.txTempoSave)).getText().toString());
        assertEquals(10000, stored(screen).getDuration());

        TextView size = screen.findViewById(R.id.txResolucaoSave);
        TextView ideal = screen.findViewById(R.id.txTamanhoIdeal);
        drag(screen.findViewById(R.id.seekResolucaoSave), 0.5f);
        // 840x630 keeps the photo's 4:3 shape, 640x480, with both sides even.
        assertEquals("840x630", size.getText().toString());
        assertEquals(840, stored(screen).getResolution());
        assertEquals(ViewUtils.getColor(screen, R.color.colorPrimary), ideal.getCurrentTextColor());
        // A tap on the ideal size returns to the photo's own size and changes the text's colour
        // from primary to accent.
        ideal.performClick();
        assertEquals("640x480", size.getText().toString());
        assertEquals(ViewUtils.getColor(screen, R.color.colorAccent), ideal.getCurrentTextColor());
    }

    @Test
    public void saveRendersTheLoopToAnMp4WithTheLogoThatSurvivesARotationAndOpensThePlayer() throws Exception {
        ActivityController<MySetResolutionActivity> controller = resolutionScreen();
        controller.get().findViewById(R.id.btSalvar).performClick();
        assertTrue(controller.get().exporter.isRunning());
        // recreate rebuilds the activity like a rotation; the export keeps running and the new
        // activity shows its progress dialog again.
        controller.recreate();
        MySetResolutionActivity screen = controller.get();
        assertTrue(screen.exporter.isRunning());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(screen);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Intent player = shadowOf(app).getNextStartedActivity();
        String path = player.getStringExtra("videourl");
        // The video is written into the app's Movies folder and named after the project.
        assertEquals(new File(ViewUtils.getFolder("MotionPicture"), screen.project.getName() + ".mp4").getPath(), path);
        // The finished file is handed to the media scanner so it shows up in My videos.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));

        // 1 s into a 5 s loop the arrow's part has moved and the masked one has not; the logo stays
        // in the bottom right corner. (The grab reuses its picture, so each frame is read in turn.)
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File(path)));
        Picture frame = grab.getNativeFrame();
        assertEquals(640, frame.getWidth());
        // Frame 0 is the photo itself, light at x 325 since the edge is at 320; (568, 440) is dark
        // only because the logo covers it.
        assertTrue(luma(frame, 325, 100) > 128 && luma(frame, 568, 440) < 128);
        // Frame 25 is 1 s in at 25 frames a second.
        frame = grab.seekToFramePrecise(25).getNativeFrame();
        assertTrue(luma(frame, 325, 100) < 128 && luma(frame, 568, 440) < 128);
        assertTrue(luma(frame, 325, 400) > 128);
    }

    @Test
    public void exportErrorShowsItsMessage() throws Exception {
        MySetResolutionActivity screen = resolutionScreen().get();
        File folder = ViewUtils.getFolder("MotionPicture");
        folder.delete();
        // After the folder is replaced by a plain file, getFolder cannot make a directory there,
        // so writing the video fails.
        folder.createNewFile();
        screen.findViewById(R.id.btSalvar).performClick();
        waitFor(screen);
        // The error toast names the file that could not be written, and the screen stays open.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(screen.project.getName() + ".mp4"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void saveWithoutLogoAsksAndBackReturnsToTheProjectInTheEditor() throws Exception {
        MySetResolutionActivity screen = resolutionScreen().get();
        screen.findViewById(R.id.btSalvarSemLogo).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove logo", shadowOf(dialog).getTitle().toString());
        // The neutral button opens the professional version's page.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("https://play.google.com/store/apps/details?id=motion.picture.pro", shadowOf(app).getNextStartedActivity().getDataString());

        // Back goes to the editor with the same project and its one arrow, not to the photo
        // picker.
        screen.onBackPressed();
        MyEditActivity editor = follow(MyEditActivity.class).get();
        assertEquals(screen.project.getId(), editor.project.getId());
        assertEquals(1, editor.project.getPoints().size());
        // The last start is the editor's own: it asked for no photo.
        assertEquals(-1, shadowOf(editor).getNextStartedActivityForResult().requestCode);
    }
}
