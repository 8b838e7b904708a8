/*
 * Draws a half-transparent blue disc sized by setCircleDp; the radius is converted to pixels once,
 * and both measuring and drawing use that value.
 */
package com.quabevel.mobilesheetspro.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Shows a filled circle of a radius given in dp, centred in the view: a link's touch radius. */
public class CircleView extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Zero until setCircleDp runs, giving a 0 by 0 size request and an invisible circle.
     */
    float radiusPx;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.argb(128, 0, 120, 215));
    }

    public void setCircleDp(int radiusDp) {
        // For example, 24 dp at density 2.0 gives 48 px.
        radiusPx = radiusDp * getResources().getDisplayMetrics().density;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Diameter rounded up, 96 for 48 px; resolveSize then applies the parent's limits.
        int size = (int) Math.ceil(radiusPx * 2);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radiusPx, paint);
    }
}
