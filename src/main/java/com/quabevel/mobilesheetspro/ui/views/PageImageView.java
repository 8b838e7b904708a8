/*
 * Shows one page bitmap, drawn at the view's top left, shifted by a horizontal offset and
 * stretched by separate x and y scale factors. setSize gives the size the view asks for when
 * measured, and setScale sets how the bitmap fits that size. A missing or recycled bitmap leaves
 * the view blank.
 */
package com.quabevel.mobilesheetspro.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.quabevel.mobilesheetspro.render.PageState;

/**
 * Draws a page's rendered bitmap inside its PageView, scaled from the rendered size to the size
 * the page is laid out at.
 */
public class PageImageView extends View {
    boolean bottomHalf = false;
    boolean topHalf = false;
    Bitmap firstBitmap = null;
    Bitmap secondBitmap = null;
    float imageOffsetX = 0.0f;
    float imageScaleX = 1.0f;
    float imageScaleY = 1.0f;
    int width = 0;
    int height = 0;
    /**
     * Bitmap filtering smooths the image when it is scaled up or down.
     */
    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public PageImageView(Context context) {
        super(context);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * A null bitmap empties the view.
     */
    public void setPage(Bitmap bitmap, PageState state) {
        firstBitmap = bitmap;
        invalidate();
    }

    public void setScale(float scaleX, float scaleY) {
        imageScaleX = scaleX;
        imageScaleY = scaleY;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize lets an exact or at-most size from the parent override the size given to
        // setSize.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing a recycled bitmap throws, so the view stays blank instead.
        if (firstBitmap == null || firstBitmap.isRecycled())
            return;
        canvas.save();
        // The offset is applied before the scale, so it is in view pixels: with offset 10 and
        // scale 2, bitmap pixel 5 lands at x = 20.
        canvas.translate(imageOffsetX, 0);
        canvas.scale(imageScaleX, imageScaleY);
        canvas.drawBitmap(firstBitmap, 0, 0, paint);
        // Restoring drops the translate and scale so later drawing on this canvas is unaffected.
        canvas.restore();
    }
}
