/*
 * One laid-out line made of positioned text items, drawn in list order. getChords picks out the
 * ChordLabel items on its first call and caches that list. width holds only what setWidth stores.
 * computeWidth measures the span from the first item's x to the end of the last item, and the two
 * are not linked in this class.
 */
package com.quabevel.mobilesheetspro.chordpro;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

public class LineLayout implements LayoutElement
{
    final ArrayList<TextItem> elements;
    ArrayList<ChordLabel> chords = null;
    float width;

    public LineLayout(String line, float x, float y, Paint paint)
    {
        elements = new ArrayList<TextItem>();
        elements.add(new TextItem(line, x, y, paint));
    }

    public LineLayout(ArrayList<TextItem> items)
    {
        // Copies the list, so later changes to the caller's list don't affect this line, though
        // the items themselves are shared.
        elements = new ArrayList<TextItem>(items);
    }

    public void draw(Canvas canvas, DrawState state)
    {
        final int size = elements.size();
        for (int i = 0; i < size; i++)
        {
            elements.get(i).draw(canvas);
        }
    }

    @Override
    public ArrayList<ChordLabel> getChords()
    {
        if (chords == null)
        {
            chords = new ArrayList<ChordLabel>();
            for (TextItem e : elements)
            {
                if (e instanceof ChordLabel) chords.add((ChordLabel)e);
            }
        }
        return chords;
    }

    public float computeWidth()
    {
        final int size = elements.size();
        if (size == 0) return 0;

        final TextItem last = elements.get(size - 1);
        final float delta = last.posX - elements.get(0).posX;
        return delta + last.getWidth();
    }

    @Override
    public void translate(float x, float y)
    {
        for (final TextItem e: elements)
        {
            e.translate(x, y);
        }
    }

    @Override
    public float getWidth()
    {
        return width;
    }

    @Override
    public void setWidth(float w)
    {
        this.width = w;
    }
}
