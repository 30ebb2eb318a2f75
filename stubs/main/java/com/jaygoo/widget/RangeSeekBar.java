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
    private final float radius;
    private float max = 100f;
    private DecimalFormat format = new DecimalFormat("0.0");
    /** A bar given one value has one thumb; a bar given two is a range. */
    private boolean single;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 8 * density;
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        // the value text above the thumb, both inside the view
        setMinimumHeight((int) (getPaddingTop() + paint.getTextSize() + 4 * density + 2 * radius + getPaddingBottom()));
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
        single = true;
    }

    public void setProgress(float left, float right) {
        single = false;
        states[0].value = left;
        states[1].value = right;
        max = Math.max(max, Math.max(left, right));
        invalidate();
    }

    public SeekBarState[] getRangeSeekBarState() {
        return states;
    }

    /** Room at each end of the track for a thumb and its centred value text. */
    private float inset() {
        return Math.max(radius, paint.measureText(format.format(max)) / 2);
    }

    private float trackWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight() - 2 * inset();
    }

    private float xOf(float value) {
        return getPaddingLeft() + inset() + value / max * trackWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() - getPaddingBottom() - radius;
        paint.setColor(Color.GRAY);
        canvas.drawRect(xOf(0), y - 3, xOf(max), y + 3, paint);
        for (SeekBarState state : single ? new SeekBarState[]{states[0]} : states) {
            paint.setColor(Color.rgb(0, 199, 207));
            canvas.drawCircle(xOf(state.value), y, radius, paint);
            canvas.drawText(format.format(state.value), xOf(state.value), y - radius * 1.25f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float width = trackWidth();
        if (width <= 0) {
            return false;
        }
        float value = Math.max(0, Math.min(max, (event.getX() - getPaddingLeft() - inset()) / width * max));
        value = Math.round(value);
        SeekBarState near = single || Math.abs(value - states[0].value) <= Math.abs(value - states[1].value) ? states[0] : states[1];
        near.value = value;
        if (!single && states[0].value > states[1].value) {
            float swap = states[0].value;
            states[0].value = states[1].value;
            states[1].value = swap;
        }
        invalidate();
        return true;
    }
}
