/*
 * Draws a 90-degree arc that advances on each frame while spin is active. spin starts the redraw
 * loop, and onDraw keeps it going by scheduling the next frame. stopSpinning ends the loop and
 * resets the angle to 0.
 */
package com.cyrotor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A turning arc shown while a picture loads.
 */
public class ProgressWheel extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private boolean spinning = false;
    private int angle = 0;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF33B5E5);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        angle = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (spinning) {
            // Insetting by the stroke width keeps the stroke inside the view so it isn't clipped
            // at the edges.
            float inset = paint.getStrokeWidth();
            oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
            canvas.drawArc(oval, angle, 90, false, paint);
            // The arc advances 10 degrees about every 16 ms, so a full turn takes 36 frames, about
            // 0.6 seconds.
            angle = (angle + 10) % 360;
            // Rescheduled only while spinning, so the next onDraw after stopSpinning draws nothing
            // and ends the loop.
            postInvalidateDelayed(16);
        }
    }
}
