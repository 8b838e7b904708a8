/*
 * Draws one rectangle over its bounds and switches between two Paints as the view's state changes.
 * onStateChange keeps the pressed flag up to date, and draw picks the paint from that flag. Alpha
 * and colour filter are applied to both paints.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A list row background: a solid fill, drawn in the pressed colour while the row is pressed,
 * selected or activated. originalBackground keeps the row's earlier background so it can be put
 * back.
 */
public class HighlightDrawable extends Drawable {
    public final Paint paint = new Paint();
    final Paint pressedPaint = new Paint();
    public Drawable originalBackground = null;
    boolean pressed = false;

    public HighlightDrawable(int color, int pressedColor) {
        paint.setColor(color);
        pressedPaint.setColor(pressedColor);
    }

    public void setColor(int color) {
        // Only the normal colour changes. The highlight colour stays as the constructor set it.
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), pressed ? pressedPaint : paint);
    }

    @Override
    public boolean isStateful() {
        // Returning true makes the framework pass state changes to onStateChange.
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // If any one of pressed, selected or activated is in the state set, the row counts as
        // highlighted.
        boolean now = false;
        for (int s : state) {
            if (s == android.R.attr.state_pressed || s == android.R.attr.state_selected || s == android.R.attr.state_activated)
                now = true;
        }
        // Returning false when nothing changed tells the framework no redraw is needed. A change
        // invalidates and returns true.
        if (now == pressed)
            return false;
        pressed = now;
        invalidateSelf();
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        // Both paints get the alpha so the highlighted look matches the normal one.
        paint.setAlpha(alpha);
        pressedPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        pressedPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because either colour may carry alpha.
        return PixelFormat.TRANSLUCENT;
    }
}
