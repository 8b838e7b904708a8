package com.quabevel.mobilesheetspro.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.ArrayList;

/**
 * A seek bar that marks positions with notches (fractions of its length, 0 to 1), such as the A
 * and B points of a loop. With the range enabled, the span between the first two notches is
 * shaded; while only one notch is placed, a range is being selected.
 */
public class NotchedSeekBar extends SeekBar {
    final ArrayList<Float> notches = new ArrayList<>();
    boolean rangeEnabled = false;
    final Paint notchPaint = new Paint();
    final Paint rangePaint = new Paint();

    public NotchedSeekBar(Context context) {
        this(context, null);
    }

    public NotchedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        notchPaint.setColor(Color.RED);
        notchPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        rangePaint.setColor(0x40FF0000);
    }

    public void addNotch(float position) {
        notches.add(Math.max(0f, Math.min(1f, position)));
        invalidate();
    }

    public void clearNotches() {
        notches.clear();
        invalidate();
    }

    public float getNotchPosition(int index) {
        return notches.get(index);
    }

    public void setRangeEnabled(boolean enabled) {
        rangeEnabled = enabled;
        invalidate();
    }

    public boolean isSelectingRange() {
        return rangeEnabled && notches.size() == 1;
    }

    public void cancelRangeSelection() {
        notches.clear();
        rangeEnabled = false;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int width = getWidth() - left - getPaddingRight();
        float top = getPaddingTop(), bottom = getHeight() - getPaddingBottom();
        if (rangeEnabled && notches.size() >= 2) {
            float a = left + width * Math.min(notches.get(0), notches.get(1));
            float b = left + width * Math.max(notches.get(0), notches.get(1));
            canvas.drawRect(a, top, b, bottom, rangePaint);
        }
        for (float n : notches) {
            float x = left + width * n;
            canvas.drawLine(x, top, x, bottom, notchPaint);
        }
    }
}
