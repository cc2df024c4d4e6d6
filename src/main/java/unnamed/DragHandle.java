/*
 * Photo-space arrow or anchor: ProjectConfig stores these, PointRegistry walks them, the editor
 * draws them and VideoExporter.motionField turns them into motion. Coordinates are photo pixels,
 * so drawing sizes come from HandleStyle divided by the caller's scale.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * An arrow on the photo, from its start (x, y) to its end: the end minus the start is how far
 * that part of the photo moves over one loop. An anchor's end is its start: it holds the motion
 * near it at zero.
 */
public class DragHandle {
    /**
     * Fixed at construction; the selection flag is the only state that changes.
     */
    private final float x, y, endX, endY;
    private boolean selected;

    public DragHandle(float x, float y, float endX, float endY) {
        this.x = x;
        this.y = y;
        this.endX = endX;
        this.endY = endY;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getEndX() {
        return endX;
    }

    public float getEndY() {
        return endY;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isAnchor() {
        // Exact float equality, which holds because anchors are made with the same start and end.
        return x == endX && y == endY;
    }

    public double distanceTo(DragHandle other) {
        return Math.hypot(other.x - x, other.y - y);
    }

    public boolean isNear(DragHandle other, double distance) {
        // Inclusive: a point exactly distance away counts as near.
        return distanceTo(other) <= distance;
    }

    /**
     * The shaft and the head of the arrow; an anchor has none. Widths are divided by scale, the
     * zoom, so they keep their size on screen.
     */
    public void drawLine(Canvas canvas, int alpha, float scale) {
        if (isAnchor()) {
            return;
        }
        Paint paint = paint(alpha, Paint.Style.STROKE);
        paint.setStrokeWidth(HandleStyle.lineWidth / scale);
        canvas.drawLine(x, y, endX, endY, paint);
        // The head is two strokes drawn back from the end at 0.5 radians on each side of the
        // shaft; the loop runs once for -0.5 and once for 0.5.
        double angle = Math.atan2(endY - y, endX - x);
        // Head length is two handle radii in screen pixels; at scale 2 that is 16 / 2 = 8 photo
        // pixels.
        float head = HandleStyle.handleRadius * 2 / scale;
        for (double side = -0.5; side <= 0.5; side += 1.0) {
            canvas.drawLine(endX, endY, endX - (float) (head * Math.cos(angle + side)),
                    endY - (float) (head * Math.sin(angle + side)), paint);
        }
    }

    /**
     * A dot at the start, in the anchor colour for an anchor and the selection colour when
     * selected.
     */
    public void drawHandles(Canvas canvas, int alpha, float scale) {
        canvas.drawCircle(x, y, HandleStyle.handleRadius / scale, paint(alpha, Paint.Style.FILL));
    }

    private Paint paint(int alpha, Paint.Style style) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(style);
        // Selection wins over the anchor colour, so a selected anchor is drawn in the selection
        // colour.
        paint.setColor(selected ? HandleStyle.selectedColor : isAnchor() ? HandleStyle.anchorColor : HandleStyle.arrowColor);
        paint.setAlpha(alpha);
        return paint;
    }
}
