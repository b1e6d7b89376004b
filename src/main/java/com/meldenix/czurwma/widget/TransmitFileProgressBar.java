/*
 * setProgress clamps the value to 0..100 and asks for a redraw. onDraw then paints the full track
 * and, over it, a rounded bar in the progress colour whose width is that share of the view.
 */
package com.meldenix.czurwma.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar showing how much of a file has been sent or received, from 0 to 100.
 */
public class TransmitFileProgressBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;

    public TransmitFileProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.parseColor("#E5E5E5"));
        progressPaint.setColor(Color.parseColor("#3379FF"));
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        // 120 becomes 100 and -5 becomes 0, so the bar never runs past the track.
        this.progress = Math.max(0f, Math.min(100f, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Using half the height as the corner radius gives both bars round ends.
        float radius = getHeight() / 2f;
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, trackPaint);
        // On a view 300 px wide, progress 40 draws the bar to x = 120.
        canvas.drawRoundRect(0, 0, getWidth() * progress / 100f, getHeight(), radius, radius, progressPaint);
    }
}
