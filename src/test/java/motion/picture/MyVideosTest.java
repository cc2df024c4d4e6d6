/*
 * Tests for the saved-videos screen and its player, run under Robolectric. Each test first calls
 * myVideos(), which fills the static MediaStoreProvider.rows, makes files and shadow metadata for
 * them, registers the provider and opens the screen from the start screen. The tests then check
 * the grid, deletion, playback controls and sharing. The rows array is state shared by helper and
 * provider: it must be set before the provider is registered, and every query reads it again.
 */
package motion.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.VideoItem;
import unnamed.ViewUtils;

public class MyVideosTest extends AppTest {
    /**
     * The phone's media store, as the host gives it: rows of _id, _data and _display_name, the
     * newest last.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Each row is id, file path and display name. A query walks the array from the end, so
         * later rows come out first.
         */
        static String[][] rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor carries exactly the requested columns, in the requested order.
            MatrixCursor cursor = new MatrixCursor(projection);
            String id = uri.getLastPathSegment();
            for (int i = rows.length - 1; i >= 0; i--) {
                String[] row = rows[i];
                // Because && binds tighter than ||, a row matches either on its id or on a "media"
                // path search. Example: a URI ending in "2" gives only row 2. A URI ending in
                // "media" with a first argument such as "%/MotionPicture/%" keeps every row whose
                // path contains "/MotionPicture/". A "media" query therefore needs at least one
                // selection argument.
                if (id.equals(row[0]) || id.equals("media") && row[1].contains(args[0].replace("%", ""))) {
                    MatrixCursor.RowBuilder builder = cursor.newRow();
                    for (String column : projection) {
                        // Any column other than the three known ones reads "0", so for example a
                        // size or date column is 0 for every row.
                        builder.add(column.equals("_id") ? row[0] : column.equals("_data") ? row[1] : column.equals("_display_name") ? row[2] : "0");
                    }
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // The provider never changes its rows, so a deletion can only be seen on disk and in
            // the screen's adapter.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Makes an empty file, then registers shadow metadata under its path: 600×450, a 2000 ms
     * length, and one frame at 1,000,000 µs (1 s, half of the length). Only these shadow entries
     * describe the video, because the file's bytes are never valid video.
     */
    private File video(File folder, String name) throws Exception {
        File file = new File(folder, name);
        // The folder must exist first, or FileOutputStream throws FileNotFoundException.
        folder.mkdirs();
        new FileOutputStream(file).close();
        String path = file.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "600");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "450");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(path, 1000000, Bitmap.createBitmap(600, 450, Bitmap.Config.ARGB_8888));
        return file;
    }

    /**
     * My videos from the start screen, over two videos of the app's folder, one whose file is
     * gone, and one of another folder.
     */
    private MyVideoActivity myVideos() throws Exception {
        // As on a phone, the public folders lie in external storage, which the FileProvider shares.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        File folder = ViewUtils.getFolder("MotionPicture");
        // Row 3 has no file because video() is never called for it, and row 4 lies in a sibling
        // folder named Other. Row 2 comes after row 1, so it is the newer video.
        MediaStoreProvider.rows = new String[][]{
                {"1", video(folder, "older.mp4").getPath(), "older.mp4"},
                {"2", video(folder, "newer.mp4").getPath(), "newer.mp4"},
                {"3", new File(folder, "gone.mp4").getPath(), "gone.mp4"},
                {"4", video(new File(folder.getParentFile(), "Other"), "other.mp4").getPath(), "other.mp4"}};
        // The provider is registered under the MediaStore authority, so the app's MediaStore
        // queries reach it. This must come after rows is set.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Robolectric's MIME map starts empty, so without this line an .mp4 extension maps to no
        // type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        startScreen().findViewById(R.id.btMyVideos).performClick();
        return follow(MyVideoActivity.class).get();
    }

    @Test
    public void myVideosListsTheFoldersVideosNewestFirstWithThumbnailsAndATapPlaysOne() throws Exception {
        GridView grid = myVideos().findViewById(R.id.list);
        // Only the two existing videos of the app's folder count. The missing file and the other
        // folder's video are left out.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("newer.mp4", ((VideoItem) grid.getAdapter().getItem(0)).getTitle());
        assertEquals("older.mp4", ((TextView) grid.getChildAt(1).findViewById(R.id.title)).getText().toString());
        ImageView thumbnail = grid.getChildAt(0).findViewById(R.id.thumbnail);
        // Polls for up to 200 × 20 ms = 4 s, idling between sleeps so that work posted back to the
        // main looper can set the thumbnail.
        for (int i = 0; i < 200 && thumbnail.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull(thumbnail.getDrawable());

        grid.getChildAt(0).performClick();
        // Takes the next started intent off the queue, so a later call sees the intent that
        // follows it.
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(MyVideoViewActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getStringExtra("videourl").endsWith("MotionPicture/newer.mp4"));
    }

    @Test
    public void deleteAsksThenDeletesTheVideoAndRescansAndBackGoesToTheStartScreen() throws Exception {
        MyVideoActivity screen = myVideos();
        GridView grid = screen.findViewById(R.id.list);
        // Item 1 is older.mp4, the second entry in the newest-first order.
        String path = ((VideoItem) grid.getAdapter().getItem(1)).getPath();
        grid.getChildAt(1).findViewById(R.id.btDeleteVideo).performClick();
        // Confirms the deletion through the dialog's positive button. idle() then lets the
        // deletion and rescan run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(path).exists());
        assertEquals(1, grid.getAdapter().getCount());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));

        screen.onBackPressed();
        follow(NextActivity.class);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playerShowsTheLengthPlaysPausesSeeksAndResetsAtTheEnd() throws Exception {
        ((GridView) myVideos().findViewById(R.id.list)).getChildAt(0).performClick();
        MyVideoViewActivity player = follow(MyVideoViewActivity.class).get();
        VideoView video = player.findViewById(R.id.video1);
        ShadowVideoView shadow = shadowOf(video);
        // 125000 ms is 2 min 5 s, which the end label shows as "02:05". The shadow never prepares
        // a video by itself, so the listener is called by hand.
        shadow.setDuration(125000);
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals("02:05", ((TextView) player.findViewById(R.id.tvEndVideo)).getText().toString());

        // The three controls are tapped twice each. Even taps must start playback and odd taps
        // pause it, so each control toggles the state.
        int[] buttons = {R.id.btnPlayVideo, R.id.btnPlayVideo, R.id.play5, R.id.play5, R.id.frame, R.id.frame};
        for (int i = 0; i < buttons.length; i++) {
            player.findViewById(buttons[i]).performClick();
            assertEquals(i % 2 == 0 ? ShadowVideoView.START : ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
        }

        SeekBar bar = player.findViewById(R.id.sbVideo);
        // Half of the 125000 ms length is 62500 ms, allowed to be off by 1000. 62.5 s shows as
        // "01:02" because the half second is dropped.
        drag(bar, 0.5f);
        assertEquals(62500, video.getCurrentPosition(), 1000);
        assertEquals("01:02", ((TextView) player.findViewById(R.id.tvStartVideo)).getText().toString());
        // At completion the bar and the start label return to zero.
        shadow.getOnCompletionListener().onCompletion(null);
        assertEquals(0, bar.getProgress());
        assertEquals("00:00", ((TextView) player.findViewById(R.id.tvStartVideo)).getText().toString());
    }

    @Test
    public void playerSharesToWhatsAppAndThroughTheChooserAndGoesBackWhereItCameFrom() throws Exception {
        ((GridView) myVideos().findViewById(R.id.list)).getChildAt(0).performClick();
        MyVideoViewActivity player = follow(MyVideoViewActivity.class).get();
        player.findViewById(R.id.whatsapp).performClick();
        // A chooser wraps the real intent in EXTRA_INTENT, which is why the test unwraps it.
        Intent whatsapp = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", whatsapp.getPackage());
        // The URI uses the FileProvider authority plus a "videos" path under external storage.
        // This depends on myVideos() placing the public folders in external storage.
        assertEquals("content://motion.picture.provider/videos/Movies/MotionPicture/newer.mp4",
                whatsapp.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        player.findViewById(R.id.more).performClick();
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());
        assertEquals(whatsapp.getParcelableExtra(Intent.EXTRA_STREAM), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // openEditor is false here because the screen was reached through My videos, so back goes
        // to the list. When it is set to true, back goes to the start screen.
        player.onBackPressed();
        follow(MyVideoActivity.class);
        NextActivity.openEditor = true;
        player.onBackPressed();
        follow(NextActivity.class);
    }
}
