/*
 * Checks VideoExporter's frame math on a small synthetic photo, 100x20, with a black-white edge at
 * x 50. motionField turns handles and an optional mask into a per-pixel field with two floats per
 * pixel. renderFrame warps the photo by that field at a loop phase from 0 to 1. The first test
 * shows the loop starts and ends on the photo and moves along the arrow. The second shows anchors
 * and masked pixels keep a field of 0 and so stay put.
 */
package motion.picture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import unnamed.DragHandle;
import unnamed.VideoExporter;

public class LoopRendererTest extends AppTest {
    /**
     * 100x20, black left of x 50 and white from it.
     */
    private static Bitmap edge() {
        Bitmap photo = Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        for (int x = 0; x < 50; x++) {
            for (int y = 0; y < 20; y++) {
                photo.setPixel(x, y, Color.BLACK);
            }
        }
        return photo;
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Reads all pixels into one array with the bitmap's width as stride, so whole frames
        // compare with assertArrayEquals.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Test
    public void loopClosesAndMotionFollowsTheArrow() {
        Bitmap photo = edge();
        List<DragHandle> right = Arrays.asList(new DragHandle(50, 10, 70, 10));
        // With no mask, only the handles shape the field.
        float[] field = VideoExporter.motionField(100, 20, right, null);
        assertArrayEquals(pixels(photo), pixels(VideoExporter.renderFrame(photo, field, 0f)));
        // Phases 0 and 0.999 both give back the photo exactly, so the loop's last frame leads
        // straight into its first.
        assertArrayEquals(pixels(photo), pixels(VideoExporter.renderFrame(photo, field, 0.999f)));
        // A quarter in, the black has moved right over the white, and against the arrow it has not.
        assertTrue(Color.red(VideoExporter.renderFrame(photo, field, 0.25f).getPixel(52, 10)) < 128);
        float[] back = VideoExporter.motionField(100, 20, Arrays.asList(new DragHandle(50, 10, 30, 10)), null);
        // An arrow pointing left moves the black away from x 52, so the pixel stays white.
        assertTrue(Color.red(VideoExporter.renderFrame(photo, back, 0.25f).getPixel(52, 10)) > 128);
    }

    @Test
    public void anchorsAndTheMaskHoldThePhotoStill() {
        // Without them, half way through the loop the black would cover x 52 to 55.
        List<DragHandle> anchored = Arrays.asList(new DragHandle(20, 10, 40, 10), new DragHandle(52, 10, 52, 10));
        float[] field = VideoExporter.motionField(100, 20, anchored, null);
        // The field holds two floats per pixel, in row-major order; index 2 * (10 * 100 + 52) =
        // 2104 is the first float for (52, 10), the anchor's spot.
        assertEquals(0, field[2 * (10 * 100 + 52)], 0.1);
        assertEquals(Color.WHITE, VideoExporter.renderFrame(edge(), field, 0.5f).getPixel(52, 10));

        Bitmap mask = Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888);
        for (int x = 50; x < 60; x++) {
            mask.setPixel(x, 10, Color.RED);
        }
        field = VideoExporter.motionField(100, 20, Arrays.asList(new DragHandle(50, 10, 70, 10)), mask);
        // Under a painted mask pixel the field is exactly 0, not merely near it.
        assertEquals(0, field[2 * (10 * 100 + 55)], 0);
        assertEquals(Color.WHITE, VideoExporter.renderFrame(edge(), field, 0.5f).getPixel(55, 10));
        // Row 9 has no mask, so the black moves in there and red falls below full.
        assertTrue(Color.red(VideoExporter.renderFrame(edge(), field, 0.5f).getPixel(55, 9)) < 255);
    }
}
