/*
 * Text view that draws its text heavier than normal unless bold styling is switched off, and it
 * checks the flag again on every draw.
 */
package com.meldenix.czurwma.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MediumBoldTextView extends AppCompatTextView {

    /**
     * On by default, so text is drawn stroked until the flag is cleared.
     */
    private boolean boldStyle = true;

    public MediumBoldTextView(Context context) {
        super(context);
    }

    public MediumBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediumBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isBoldStyle() {
        return boldStyle;
    }

    public void setBoldStyle(boolean boldStyle) {
        // No redraw is requested here; the new style shows at the next onDraw, for example after
        // invalidate() or a text change.
        this.boldStyle = boldStyle;
    }

    /**
     * Fakes a medium weight by also stroking the glyph outlines 1.2 px wide. Turning boldStyle off
     * later draws plain fill again.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if(boldStyle){
            TextPaint paint = getPaint();
            paint.setStrokeWidth(1.2f);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            getPaint().setStyle(Paint.Style.FILL);
        }
        super.onDraw(canvas);
    }
}
