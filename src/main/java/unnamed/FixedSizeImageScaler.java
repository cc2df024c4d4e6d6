/*
 * Universal Image Loader processor that resizes each bitmap, up or down, so its longer side equals
 * size while keeping its shape; with size 200 a 400x300 bitmap gets scale 0.5 and becomes 200x150.
 */
package unnamed;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

/**
 * Scales a thumbnail so that its longer side is the given size.
 */
public class FixedSizeImageScaler implements BitmapProcessor {
    private final int size;

    public FixedSizeImageScaler(int size) {
        this.size = size;
    }

    @Override
    public Bitmap process(Bitmap bitmap) {
        float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }
}
