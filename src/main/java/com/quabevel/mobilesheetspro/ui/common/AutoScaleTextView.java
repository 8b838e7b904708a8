/*
 * Fits the text to the view's width by recomputing its size in fitText whenever the text, the
 * width, the auto scale switch or the base size changes. maxTextSize, taken at construction and in
 * setTextSize, is the size that fitting starts from.
 */
package com.quabevel.mobilesheetspro.ui.common;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line TextView that, with auto scale on, shrinks its text size so that the text fits its
 * width, never growing past the size it was given.
 */
public class AutoScaleTextView extends TextView {
    boolean autoScale;
    float maxTextSize;

    public AutoScaleTextView(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }

    public AutoScaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    public void setAutoScale(boolean autoScale) {
        this.autoScale = autoScale;
        fitText(getWidth());
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        maxTextSize = getTextSize();
        fitText(getWidth());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText(w);
    }

    void fitText(int width) {
        int available = width - getPaddingLeft() - getPaddingRight();
        // Before layout the width is 0, so nothing is fitted until onSizeChanged supplies a real
        // width.
        if (!autoScale || available <= 0 || maxTextSize == 0) {
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(maxTextSize);
        float textWidth = paint.measureText(getText().toString());
        // The size shrinks in proportion. Example: a max of 40px, 200px free and text 250px wide
        // at 40px give 40 * 200 / 250 = 32px.
        float size = textWidth > available ? maxTextSize * available / textWidth : maxTextSize;
        // Calling super skips this class's override, which would store the shrunken size as
        // maxTextSize and keep later, shorter text from growing back.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
