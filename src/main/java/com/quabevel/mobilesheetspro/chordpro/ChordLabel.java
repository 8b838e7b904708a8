/*
 * A text item for one chord that keeps its Chord and can draw a padded background box behind its
 * name. The measured textWidth and textHeight include the padding, and getWidth subtracts it again
 * so row layout sees the bare text width.
 */
package com.quabevel.mobilesheetspro.chordpro;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

// A chord name label that is part of a LineLayout object.
public class ChordLabel extends TextItem
{
    final Chord chord;
    final Paint background;
    float textWidth;
    float textHeight;
    float padding;

    public ChordLabel(Chord chord, float x, float y, Paint paint, Paint background, float padding)
    {
        super(chord.displayName, x, y, paint);
        this.chord = chord;
        this.background = background;
        this.padding = padding;
        measure();
    }

    @Override
    public float getWidth()
    {
        return textWidth - padding;
    }

    protected void measure()
    {
        final Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        textWidth = paint.measureText(text) + padding;
        textHeight = bounds.height() + padding;
    }

    public Chord getChord()
    {
        return chord;
    }

    @Override
    void draw(Canvas canvas)
    {
        if (background != null)
        {
            // The box reaches padding left of the text and padding past its right end. It runs
            // from the measured height plus padding above the baseline to padding below it, and is
            // shifted by offset like the text.
            canvas.drawRect(posX - padding + offset, posY - textHeight, posX + textWidth + offset, posY + padding, background);
        }
        canvas.drawText(text, posX + offset, posY, paint);
    }
}
