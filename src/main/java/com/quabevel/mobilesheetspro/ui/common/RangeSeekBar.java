/*
 * Draws a grey track, a coloured span between the two values and a round thumb at each value.
 * Values map linearly onto the width left after one thumb radius is kept free at each side.
 * setStartValue clamps only at 0, while setEndValue clamps into start..max. A touch down picks the
 * nearer thumb, each move drags it, and lifting the finger reports the range.
 */
package com.quabevel.mobilesheetspro.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar with two thumbs that pick a range from 0 to max. The start never passes the end once
 * setMax or setEndValue has run, so a caller may set the start, the max and the end in that order.
 * Every value set is reported, fromUser when a thumb is dragged; lifting the finger reports the
 * whole range.
 */
public class RangeSeekBar extends View {
    public interface OnRangeSeekBarChangeListener {
        void onStartValueChanged(RangeSeekBar bar, int value, boolean fromUser);

        void onEndValueChanged(RangeSeekBar bar, int value, boolean fromUser);

        void onRangeFinished(RangeSeekBar bar, int lowValue, int highValue);
    }

    static final float THUMB_RADIUS_DP = 10;

    final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final float thumbRadius;
    OnRangeSeekBarChangeListener listener;
    int max;
    int startValue;
    int endValue;
    boolean draggingStart;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The thumb radius is 10dp converted to pixels; the lines are drawn half as thick.
        thumbRadius = THUMB_RADIUS_DP * getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.GRAY);
        trackPaint.setStrokeWidth(thumbRadius / 2);
        rangePaint.setColor(Color.rgb(0, 120, 215));
        rangePaint.setStrokeWidth(thumbRadius / 2);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = Math.max(0, max);
        // The start is set first so that the end is clamped against the new start. Example: start
        // 30, end 80 and setMax(50) give 30 and 50; setMax(20) gives 20 and 20.
        setStartValue(Math.min(startValue, this.max));
        setEndValue(Math.min(endValue, this.max));
    }

    public int getStartValue() {
        return startValue;
    }

    public int getEndValue() {
        return endValue;
    }

    public void setStartValue(int value) {
        setStartValue(value, false);
    }

    void setStartValue(int value, boolean fromUser) {
        startValue = Math.max(0, value);
        invalidate();
        if (listener != null) {
            listener.onStartValueChanged(this, startValue, fromUser);
        }
    }

    public void setEndValue(int value) {
        setEndValue(value, false);
    }

    void setEndValue(int value, boolean fromUser) {
        // Example: with start 30 and max 100, a value of 10 becomes 30 and a value of 150 becomes
        // 100.
        endValue = Math.max(startValue, Math.min(value, max));
        invalidate();
        if (listener != null) {
            listener.onEndValueChanged(this, endValue, fromUser);
        }
    }

    float valueToX(int value) {
        float width = getWidth() - 2 * thumbRadius;
        // Example: width 220px, radius 10px, max 100 and value 25 leave a free width of 200, so x
        // = 10 + 200 * 25 / 100 = 60. A max of 0 puts every value at the left end.
        return thumbRadius + (max == 0 ? 0 : width * value / max);
    }

    int xToValue(float x) {
        float width = getWidth() - 2 * thumbRadius;
        // This is the inverse of valueToX, rounded: x = 60 gives (60 - 10) / 200 * 100 = 25.
        // Before layout the free width is not positive, so every x gives 0.
        return width <= 0 ? 0 : Math.round((x - thumbRadius) / width * max);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits one thumb's diameter plus the vertical padding.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (thumbRadius * 2 + getPaddingTop() + getPaddingBottom()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        float start = valueToX(startValue);
        float end = valueToX(endValue);
        canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, trackPaint);
        canvas.drawLine(start, y, end, y, rangePaint);
        canvas.drawCircle(start, y, thumbRadius, rangePaint);
        canvas.drawCircle(end, y, thumbRadius, rangePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // The touch value is clamped to 0..max, so a finger past either end pins the thumb at that
        // end.
        int value = Math.max(0, Math.min(max, xToValue(event.getX())));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is dragged; between equal distances the end moves right.
                draggingStart = Math.abs(event.getX() - valueToX(startValue)) < Math.abs(event.getX() - valueToX(endValue))
                        || (startValue == endValue && value < startValue);
                // Keeps a scrolling parent from taking over the drag for the rest of this gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the thumb jumps to the touch
            case MotionEvent.ACTION_MOVE:
                if (draggingStart) {
                    // The start thumb stops at the end thumb rather than pushing it along.
                    setStartValue(Math.min(value, endValue), true);
                } else {
                    setEndValue(value, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    listener.onRangeFinished(this, startValue, endValue);
                }
                return true;
            // Other actions, a cancel among them, are consumed without reporting the range.
            default:
                return true;
        }
    }
}
