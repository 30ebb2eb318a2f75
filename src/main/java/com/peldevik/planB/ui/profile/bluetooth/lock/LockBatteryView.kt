/*
 * Draws a battery icon with one anti-aliased teal Paint: a rounded body outline, a small terminal
 * nub at the right edge, and a fill in proportion to batteryLevel. All three constructors call
 * init, so mPaint exists before the first onDraw. Setting batteryLevel calls invalidate, and
 * onDraw works out every shape again from the current width and height.
 */
package com.peldevik.planB.ui.profile.bluetooth.lock

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class LockBatteryView: View {

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(attrs, defStyle)
    }

    private lateinit var mPaint: Paint

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        mPaint = Paint().apply {
            flags = Paint.ANTI_ALIAS_FLAG
            color = Color.parseColor("#4BB9A9")
            // The 6 px stroke is centred on edges that onDraw insets by its local strokeWidth of
            // 3, so the outer half of the stroke reaches the view bounds without being clipped.
            strokeWidth = 6.toFloat()
            style = Paint.Style.STROKE
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width
        val h = height

        val strokeWidth = 3.toFloat()
        val radius = 50.toFloat()
        // mPaint is shared with the fill below, which switches it to FILL, so the outline style
        // has to be reset on every draw.
        mPaint.style = Paint.Style.STROKE
        // The body's right edge is w - 15, which leaves room for the nub; with w=100 and h=40 the
        // body is (3, 3, 85, 37).
        canvas.drawRoundRect(
            RectF(
                strokeWidth,
                strokeWidth,
                w.toFloat() - 9 - strokeWidth * 2,
                h.toFloat() - strokeWidth
            ), radius, radius,
            mPaint
        )
        // The nub spans the middle 40% to 60% of the height; with w=100 and h=40 it is (95, 16,
        // 97, 24).
        canvas.drawRoundRect(
            RectF(
                w.toFloat() - 5,
                h * 0.4f,
                w.toFloat() - strokeWidth,
                h * 0.6f
            ), radius, radius,
            mPaint
        )

        // Values outside (0, 1] draw no fill, so 0 or any negative or out-of-range level shows an
        // empty battery.
        // The fill starts at the inner left edge and covers batteryLevel of the inner width.
        if (batteryLevel > 0 && batteryLevel <= 1) {
            mPaint.style = Paint.Style.FILL
            val padding = 8
            val left = strokeWidth + padding
            // With w=100, h=40 and batteryLevel 0.5, the inner width is 66, so the fill is (11,
            // 11, 44, 29).
            canvas.drawRoundRect(
                RectF(
                    left,
                    strokeWidth + padding,
                    left + (w.toFloat() - 9 - strokeWidth * 2 - padding - left) * batteryLevel,
                    h.toFloat() - strokeWidth - padding
                ), radius, radius,
                mPaint
            )
        }
    }

    /**
     * 取值范围0~1
     */
    var batteryLevel: Float = 0F
        set(value) {
            field = value
            // invalidate only schedules a redraw, and it must be called on the UI thread.
            invalidate()
        }
}
