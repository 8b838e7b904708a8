/*
 * Draws a row of text items inside a one-pixel black rectangle outline. layout runs once from the
 * constructor. It sizes the box from the span between the first and last element plus the tallest
 * text, and gives every element a draw offset of one spacing unit. draw paints the children before
 * stroking the border. translate moves the children and the row origin together so the border
 * stays around them.
 */
package com.quabevel.mobilesheetspro.chordpro;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

public class BorderedRow extends TextItem
{
    ArrayList<TextItem> elements;
    float spacing;
    float halfHeight;
    float maxTextHeight;
    float totalWidth;
    float totalHeight;
    Paint borderPaint = new Paint();


    public BorderedRow(ArrayList<TextItem> elements, float x, float y, Paint paint, float spacing)
    {
        super("", x, y, paint);

        this.elements = elements;
        this.spacing = spacing;
        // This is 70% of spacing. With spacing 10 the border sits 7 above the tallest text and 7
        // below the baseline, and totalWidth is the text span plus 20.
        this.halfHeight = spacing * 0.7f;

        layout();

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xff000000);
        borderPaint.setStrokeWidth(1f);
    }

    @Override
    void draw(Canvas canvas)
    {
        for (final TextItem e : elements) e.draw(canvas);

        canvas.drawRect(posX, posY - halfHeight - maxTextHeight, posX + totalWidth, posY + halfHeight, borderPaint);
    }

    protected void layout()
    {
        float textWidth = 0;
        if (elements.size() > 0)
        {
            // Measure the tallest element and shift every element right by the spacing
            TextItem last = elements.get(elements.size() - 1);
            float delta = last.posX - elements.get(0).posX;
            textWidth = delta + last.getWidth();
            maxTextHeight = 0;

            final Rect bounds = new Rect();
            for (TextItem e : elements)
            {
                // Heights come from the row's own paint, not from each element's paint.
                paint.getTextBounds(e.text, 0, e.text.length(), bounds);
                if (bounds.height() > maxTextHeight) maxTextHeight = bounds.height();
                e.offset = spacing;
            }
        }
        else maxTextHeight = 0f;

        totalWidth = textWidth + 2f * spacing;
        totalHeight = maxTextHeight + 2f * halfHeight;
    }

    @Override
    public void translate(float x, float y)
    {
        for (final TextItem e : elements)
        {
            e.translate(x, y);
        }
        super.translate(x, y);
    }

    @Override
    public float getWidth()
    {
        return totalWidth;
    }
}
