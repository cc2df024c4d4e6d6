/*
 * Shared mutable statics that DragHandle reads at draw time, so a change shows on the next redraw.
 */
package unnamed;

import android.graphics.Color;

/**
 * Sizes and colours of the arrows and handles drawn on the photo, in screen pixels: they are
 * divided by the zoom so they keep their size on screen.
 */
public class HandleStyle {
    public static float dashSize = 10f;
    public static float lineWidth = 4f;
    public static float handleRadius = 8f;
    public static int arrowColor = Color.WHITE;
    public static int anchorColor = Color.rgb(255, 64, 64);
    public static int selectedColor = Color.rgb(0, 200, 255);
}
