// Replacement of the RangeSeekBar library (no registry serves it), written from the app's calls: a bar
// holding a left and a right value, drawn as a track with two thumbs; a touch moves the nearer thumb.
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;

public class RangeSeekBar extends View {

    private final SeekBarState[] states = {new SeekBarState(), new SeekBarState()};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float max = 100f;
    private DecimalFormat format = new DecimalFormat("0.0");

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight(60);
        paint.setTextSize(28f);
    }

    public void setIndicatorTextDecimalFormat(String pattern) {
        format = new DecimalFormat(pattern);
        invalidate();
    }

    public float getProgress() {
        return states[0].value;
    }

    public void setProgress(float value) {
        setProgress(value, states[1].value);
    }

    public void setProgress(float left, float right) {
        states[0].value = left;
        states[1].value = right;
        max = Math.max(max, Math.max(left, right));
        invalidate();
    }

    public SeekBarState[] getRangeSeekBarState() {
        return states;
    }

    private float xOf(float value) {
        return getPaddingLeft() + value / max * (getWidth() - getPaddingLeft() - getPaddingRight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(xOf(0), y - 3, xOf(max), y + 3, paint);
        for (SeekBarState state : states) {
            paint.setColor(Color.rgb(0, 199, 207));
            canvas.drawCircle(xOf(state.value), y, 14, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(format.format(state.value), xOf(state.value) - 10, y - 18, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0) {
            return false;
        }
        float value = Math.max(0, Math.min(max, (event.getX() - getPaddingLeft()) / width * max));
        value = Math.round(value);
        SeekBarState near = Math.abs(value - states[0].value) <= Math.abs(value - states[1].value) ? states[0] : states[1];
        near.value = value;
        if (states[0].value > states[1].value) {
            float swap = states[0].value;
            states[0].value = states[1].value;
            states[1].value = swap;
        }
        invalidate();
        return true;
    }
}
