/*
 * Draws a row of text items over an optional filled background rectangle. layout runs from the
 * constructor; it sizes the box from the first-to-last element span and the tallest text, and
 * gives each element a draw offset equal to the padding. The background is painted first so the
 * text lands on top. translate moves the children and the row origin together.
 */
package com.quabevel.mobilesheetspro.chordpro;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

public class BoxedRow extends TextItem
{
    ArrayList<TextItem> elements;
    final Paint background;
    float padding;
    float maxTextHeight;
    float width;
    float height;

    public BoxedRow(ArrayList<TextItem> elements, float x, float y, Paint paint, Paint background, float padding)
    {
        super("", x, y, paint);

        this.elements = elements;
        this.background = background;
        this.padding = padding;
        layout();
    }

    @Override
    void draw(Canvas canvas)
    {
        if (background != null)
        {
            canvas.drawRect(posX, posY - height, posX + width, posY + padding, background);
        }
        for (final TextItem e: elements) e.draw(canvas);
    }

    /**
     * Needs a non-empty list. Padding 4, a span of 100 and tallest text 20 give width 108 and
     * height 24, which is a box from posY - 24 to posY + 4.
     */
    protected void layout()
    {
        // Measure the tallest element and shift every element right by the padding
        TextItem last = elements.get(elements.size() - 1);
        final float delta = last.posX - elements.get(0).posX;
        final float textWidth = delta + last.getWidth();

        maxTextHeight = 0;

        final Rect bounds = new Rect();
        for (TextItem e : elements)
        {
            paint.getTextBounds(e.text, 0, e.text.length(), bounds);
            if (bounds.height() > maxTextHeight) maxTextHeight = bounds.height();
            e.offset = padding;
        }

        width = textWidth + 2f * padding;
        height = maxTextHeight + padding;
    }

    @Override
    public void translate(float x, float y)
    {
        for (final TextItem e: elements)
        {
            e.translate(x, y);
        }
        super.translate(x, y);
    }

    @Override
    public float getWidth()
    {
        return width;
    }
}
