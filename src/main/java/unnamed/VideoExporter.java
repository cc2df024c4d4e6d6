/*
 * The caller sets duration, resolution, withoutLogo and the listener, then calls execute, which
 * shows the dialog, encodes on a new thread and reports progress, completion or an error through
 * the listener on the main looper. The motion field is computed once per export. Each frame is
 * rendered at the photo's size, scaled onto the output canvas, optionally stamped with the logo
 * and copied into a jcodec Picture. running and progress outlive a configuration change, so a new
 * activity can attach and call showProgress to show the dialog again at the current percent.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Renders a project's motion loop to an H.264 MP4 off the UI thread, with a progress dialog on
 * the current activity. The loop renderer here serves the editor's preview too.
 */
public class VideoExporter {
    /**
     * Frames per second of the video; a 6000 ms duration gives 6000 * 25 / 1000 = 150 frames.
     */
    private static final int FRAME_RATE = 25;

    public interface ExportListener {
        void onProgress(int percent);

        void onComplete(File file);

        void onError(String message);

        void onStep(int frame);
    }

    private final ProjectConfig project;
    /**
     * Bound to the main looper so that the worker thread's callbacks run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private ExportListener listener;
    private ProgressDialog dialog;
    private int duration, resolution, progress;
    private boolean withoutLogo;
    /**
     * Written on both the worker's posted callbacks and the UI thread, so it is volatile.
     */
    private volatile boolean running;

    public VideoExporter(Activity activity, ProjectConfig project) {
        this.activity = activity;
        this.project = project;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public void setWithoutLogo(boolean withoutLogo) {
        this.withoutLogo = withoutLogo;
    }

    public void setListener(ExportListener listener) {
        this.listener = listener;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Moves the export to a new instance of the activity, after a configuration change; the old
     * dialog went with the old one.
     */
    public void attach(Activity activity) {
        this.activity = activity;
        this.dialog = null;
    }

    public void showProgress() {
        dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage("Saving video");
        dialog.setCancelable(false);
        dialog.setMax(100);
        dialog.setProgress(progress);
        dialog.show();
    }

    public void execute(final String path, final Bitmap logo) {
        running = true;
        progress = 0;
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    encode(new File(path), logo);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Scanning the file makes it visible to the media store before the
                            // listener hears of it.
                            MediaScannerConnection.scanFile(activity.getApplicationContext(), new String[]{path}, null, null);
                            listener.onComplete(new File(path));
                        }
                    });
                } catch (final Exception e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs on the UI thread; the export's end closes the dialog.
     */
    private void post(final Runnable task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared before the listener runs, so isRunning is already false inside
                // onComplete or onError.
                running = false;
                if (dialog != null) {
                    dialog.dismiss();
                }
                task.run();
            }
        });
    }

    private void encode(File file, Bitmap logo) throws IOException {
        // The longer side is the resolution; the shorter one keeps the photo's shape, made even.
        boolean landscape = project.getWidth() > project.getHeight();
        // For a 1000x750 photo at resolution 640 the shorter side is 640 * 0.75 = 480, giving
        // 640x480; a 1000x749 photo gives 479.36, rounded to 479, then made even as 480. A square
        // photo takes the portrait branch, and both sides equal the resolution.
        int shorter = Math.round(resolution * (landscape ? (float) project.getHeight() / project.getWidth() : (float) project.getWidth() / project.getHeight()));
        shorter += shorter % 2;
        int width = landscape ? resolution : shorter;
        int height = landscape ? shorter : resolution;
        float[] field = motionField(project.getWidth(), project.getHeight(), project.getPoints(), project.getMask());
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint filter = new Paint(Paint.FILTER_BITMAP_FLAG);
        // The logo sits in the bottom right corner, a fifth of the video's width.
        int logoWidth = width / 5;
        // Keeps the logo's shape: at width 640 the logo is 128 wide, and a 200x100 logo becomes 64
        // high, placed 8 px from the right and bottom edges.
        int logoHeight = logoWidth * logo.getHeight() / logo.getWidth();
        Rect logoRect = new Rect(width - logoWidth - 8, height - logoHeight - 8, width - 8, height - 8);
        Picture picture = Picture.create(width, height, ColorSpace.RGB);
        // Plane 0 of an RGB Picture holds three interleaved bytes per pixel, overwritten for every
        // frame.
        byte[] rgb = picture.getPlaneData(0);
        int[] pixels = new int[width * height];
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, FRAME_RATE);
        int frames = duration * FRAME_RATE / 1000;
        for (int i = 0; i < frames; i++) {
            // The phase wraps at the loop time: with speed 5000, frame 130 is at 5200 ms, and 5200
            // % 5000 / 5000 gives 0.04.
            float phase = (i * 1000f / FRAME_RATE % project.getSpeed()) / project.getSpeed();
            canvas.drawBitmap(renderFrame(project.getPhoto(), field, phase), null, new Rect(0, 0, width, height), filter);
            if (!withoutLogo) {
                canvas.drawBitmap(logo, null, logoRect, filter);
            }
            // Reads ARGB ints; only the red, green and blue bytes go to the encoder, and alpha is
            // dropped.
            out.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int p = 0; p < pixels.length; p++) {
                // jcodec keeps each channel less 128.
                rgb[3 * p] = (byte) (((pixels[p] >> 16) & 0xff) - 128);
                rgb[3 * p + 1] = (byte) (((pixels[p] >> 8) & 0xff) - 128);
                rgb[3 * p + 2] = (byte) ((pixels[p] & 0xff) - 128);
            }
            encoder.encodeNativeFrame(picture);
            step(i, frames);
        }
        encoder.finish();
    }

    private void step(final int frame, int frames) {
        // With 150 frames, frame index 74 gives 75 * 100 / 150 = 50 percent.
        progress = (frame + 1) * 100 / frames;
        final int percent = progress;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.setProgress(percent);
                }
                listener.onStep(frame);
                listener.onProgress(percent);
            }
        });
    }

    /**
     * The motion of each pixel over one loop, as dx, dy pairs row by row: each arrow's end minus
     * its start and each anchor's zero, weighted by the inverse square of the distance to it, so
     * anchors hold the motion near them still. Masked pixels get none.
     */
    public static float[] motionField(int width, int height, List<DragHandle> points, Bitmap mask) {
        float[] field = new float[width * height * 2];
        // With no points every pixel keeps a zero motion, so nothing moves.
        if (points.isEmpty()) {
            return field;
        }
        // Left as zeros when there is no mask, and alpha 0 means fully free to move.
        int[] maskPixels = new int[width * height];
        if (mask != null) {
            mask.getPixels(maskPixels, 0, width, 0, 0, width, height);
        }
        for (int y = 0, i = 0; y < height; y++) {
            for (int x = 0; x < width; x++, i++) {
                float weights = 0, dx = 0, dy = 0;
                for (DragHandle p : points) {
                    // The +1 keeps a point's own pixel at weight 1 instead of infinite. A pixel 1
                    // px from an arrow and 10 px from an anchor weighs them 1/2 and 1/101, so the
                    // arrow dominates.
                    float w = 1f / ((x - p.getX()) * (x - p.getX()) + (y - p.getY()) * (y - p.getY()) + 1f);
                    weights += w;
                    dx += w * (p.getEndX() - p.getX());
                    dy += w * (p.getEndY() - p.getY());
                }
                // Mask alpha 255 stops the pixel entirely, and alpha 128 leaves about half of its
                // motion.
                float free = 1f - (maskPixels[i] >>> 24) / 255f;
                field[2 * i] = dx / weights * free;
                field[2 * i + 1] = dy / weights * free;
            }
        }
        return field;
    }

    /**
     * The frame at phase (the time within the loop over the loop time, 0 to 1): one copy of the
     * photo moved phase of the way along the field, crossfaded into a copy still 1 - phase short
     * of its start, so the last frame leads back into the first.
     */
    public static Bitmap renderFrame(Bitmap photo, float[] field, float phase) {
        int width = photo.getWidth(), height = photo.getHeight();
        int[] src = new int[width * height];
        int[] out = new int[width * height];
        photo.getPixels(src, 0, width, 0, 0, width, height);
        for (int y = 0, i = 0; y < height; y++) {
            for (int x = 0; x < width; x++, i++) {
                // At phase 0 the result is the photo itself, fully a; at phase 1 it is fully b,
                // whose offset is then 0, so the loop joins smoothly. At phase 0.25 a weighs 0.75
                // and b 0.25.
                int a = sample(src, width, height, x - phase * field[2 * i], y - phase * field[2 * i + 1]);
                int b = sample(src, width, height, x + (1 - phase) * field[2 * i], y + (1 - phase) * field[2 * i + 1]);
                int pixel = 0;
                // All four bytes, alpha included, are blended separately; a weighted mean of two
                // bytes stays within 0 to 255, so no channel spills into the next.
                for (int shift = 0; shift < 32; shift += 8) {
                    int mixed = Math.round(((a >>> shift) & 0xff) * (1 - phase) + ((b >>> shift) & 0xff) * phase);
                    pixel |= mixed << shift;
                }
                out[i] = pixel;
            }
        }
        return Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int sample(int[] src, int width, int height, float x, float y) {
        // Nearest pixel, clamped to the edges, so samples that fall outside the photo repeat its
        // border pixels.
        int sx = Math.min(width - 1, Math.max(0, Math.round(x)));
        int sy = Math.min(height - 1, Math.max(0, Math.round(y)));
        return src[sy * width + sx];
    }
}
