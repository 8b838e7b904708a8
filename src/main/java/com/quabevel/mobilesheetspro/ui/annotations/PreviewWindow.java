/*
 * A view that repaints after each setter call and, in onDraw, draws one centred sample picked by
 * mode. All three samples share one Paint, whose stroke width, colour and text size the setters
 * change.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The preview of PreviewSliderDialog: a line of the chosen width, a stamp at the chosen zoom
 * (percent), or a text at the chosen font size, in the tool's colour.
 */
public class PreviewWindow extends View {
    public enum Mode { Line, Symbol, Text }

    public Mode mode = Mode.Line;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Bitmap bitmap;
    /**
     * Percent scale of the bitmap; 100 draws it at its own pixel size.
     */
    int zoom = 100;

    public PreviewWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setTextSize(24);
    }

    public void setPreviewMode(Mode mode) {
        this.mode = mode;
        invalidate();
    }

    public void setLineWidth(int width) {
        paint.setStrokeWidth(width);
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setZoom(int percent) {
        zoom = percent;
        invalidate();
    }

    /**
     * Also switches the mode to Text, so this call after setPreviewMode(Symbol) shows text, not
     * the stamp.
     */
    public void setFontSize(int size) {
        mode = Mode.Text;
        paint.setTextSize(size);
        invalidate();
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        if (mode == Mode.Line) {
            // The line spans the middle 80% of the width at the vertical centre, e.g. width 200
            // draws from 20 to 180.
            canvas.drawLine(getWidth() * 0.1f, cy, getWidth() * 0.9f, cy, paint);
        } else if (mode == Mode.Symbol && bitmap != null) {
            // Example: a 40x20 bitmap at zoom 150 becomes a 60x30 rectangle centred on (cx, cy).
            float w = bitmap.getWidth() * zoom / 100f, h = bitmap.getHeight() * zoom / 100f;
            canvas.drawBitmap(bitmap, null, new RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2), paint);
        } else if (mode == Mode.Text) {
            // The alignment stays on the shared paint; the y passed to drawText is the baseline,
            // so the text sits above the centre.
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("Abc", cx, cy, paint);
        }
    }
}
