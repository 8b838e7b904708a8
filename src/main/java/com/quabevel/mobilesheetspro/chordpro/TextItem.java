/*
 * A single run of text at a baseline position with its own copy of the paint. offset shifts only
 * where the text is drawn, not posX, and getWidth measures the text with that paint on every call.
 */
package com.quabevel.mobilesheetspro.chordpro;

import android.graphics.Canvas;
import android.graphics.Paint;

// Represents a small unit of text inside a LineLayout
public class TextItem
{
    String text;
    float posX;
    float posY;
    float offset = 0;
    final Paint paint;

    public TextItem(String line, float x, float y, Paint paint)
    {
        this.text = line;
        this.posX = x;
        this.posY = y;
        this.paint = new Paint(paint);
    }

    void draw(Canvas canvas)
    {
        canvas.drawText(text, posX + offset, posY, paint);
    }

    public float getWidth()
    {
        return paint.measureText(text);
    }

    public void translate(float dx, float dy)
    {
        posX += dx;
        posY += dy;
    }
}
