/*
 * Draws a row of circles and animates one filled dot sweeping back and forth across outlined ones.
 * One Runnable reposts itself on the view's Handler every 300 ms. Each tick moves currentDot by
 * step and calls invalidate, so onDraw repaints. start resets the sweep and replaces any pending
 * post; the constructors and onAttachedToWindow both call it, and onDetachedFromWindow removes the
 * pending post. onMeasure sets the height from the dot radius and padding, and onDraw places the
 * dots using the measured width.
 */
package motion.picture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class DotsProgressBar extends View {
    public int dotsCount = 6;
    public float dotRadius;
    public int width, height;
    /**
     * Created along with the view, so it binds to the Looper of the thread that constructs the
     * view, and every tick runs on that thread.
     */
    public Handler handler = new Handler();
    public int currentDot = 0;
    public Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Runnable animationTask = new ProgressRunnable();
    public int dotSpacing = 7;
    public int step = 1;

    public DotsProgressBar(Context context) {
        super(context);
        init(context);
    }

    public DotsProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DotsProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void start() {
        // With step 1, -1 plus step gives dot 0. If an earlier sweep left step at -1, run sees -2,
        // clamps it to dot 1 and sets step back to 1.
        currentDot = -1;
        // Removing the pending post first keeps only one tick chain alive, since start runs from
        // both the constructor and onAttachedToWindow.
        handler.removeCallbacks(animationTask);
        handler.post(animationTask);
    }

    public final void init(Context context) {
        dotRadius = 5f;
        activePaint.setStyle(Paint.Style.FILL);
        activePaint.setColor(Color.BLACK);
        inactivePaint.setStyle(Paint.Style.STROKE);
        inactivePaint.setColor(Color.BLACK);
        start();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        start();
    }

    // The self-reposting task would otherwise keep the view and its context alive.
    @Override
    public void onDetachedFromWindow() {
        handler.removeCallbacks(animationTask);
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Horizontal space left beside the dots, split evenly to center them
        float totalWidth = width - (dotsCount * dotRadius * 2) - ((dotsCount - 1) * dotSpacing);
        float startX = (totalWidth / 2);
        float startY = (float) (height / 2);
        for (int i = 0; i < dotsCount; i++) {
            canvas.drawCircle(startX, startY, dotRadius, i == currentDot ? activePaint : inactivePaint);
            startX += (dotRadius * 2) + dotSpacing;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        // The cast applies to dotRadius before the multiply, so radius 5 gives 10 plus the
        // vertical padding. The width is taken from the spec whatever its mode.
        height = (int) dotRadius * 2 + getPaddingBottom() + getPaddingTop();
        setMeasuredDimension(width, height);
    }

    public void setDotsCount(int dotsCount) {
        // Only stores the count; the next tick's invalidate redraws with it, and the measured
        // height does not depend on it.
        this.dotsCount = dotsCount;
    }

    // Moves the highlighted dot back and forth and runs again after 300ms.
    public class ProgressRunnable implements Runnable {
        @Override
        public void run() {
            currentDot += step;
            if (currentDot < 0) {
                currentDot = 1;
                step = 1;
            } else if (currentDot > (dotsCount - 1)) {
                if ((dotsCount - 2) >= 0) {
                    currentDot = dotsCount - 2;
                    step = -1;
                } else {
                    currentDot = 0;
                    step = 1;
                }

            }
            invalidate();
            handler.postDelayed(animationTask, 300);
        }
    }
}
