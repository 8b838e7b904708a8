/*
 * Walks every annotation across a list of layers in layer order, tracking the current layer and
 * the position inside it. Only hasNext moves on to the next non-empty layer, so hasNext must be
 * called before each next.
 */
package com.quabevel.mobilesheetspro.database;

import com.quabevel.mobilesheetspro.ui.annotations.Annotation;

import java.util.ArrayList;
import java.util.Iterator;

public class AnnotationIterator implements Iterator<Annotation>
{
    ArrayList<ArrayList<Annotation>> layers;

    int itemIndex = 0;
    int layerIndex = 0;

    ArrayList<Annotation> currentLayer = null;

    public AnnotationIterator(ArrayList<ArrayList<Annotation>> layers)
    {
        this.layers = layers;
        currentLayer = layers.size() > 0 ? layers.get(0) : null;
    }

    @Override
    public boolean hasNext() {
        if(currentLayer == null)
        {
            return false;
        }

        if(itemIndex < currentLayer.size())
        {
            return true;
        }

        // skip over empty layers
        while(layerIndex + 1 < layers.size())
        {
            currentLayer = layers.get(layerIndex + 1);
            layerIndex++;
            itemIndex = 0;

            if(currentLayer.size() > 0)
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public void remove() {
        // Pre-decrementing removes the item that next just returned and steps back one place, so
        // the item that shifts into its slot is the one returned next.
        currentLayer.remove(--itemIndex);
    }

    @Override
    public Annotation next() {
        return currentLayer.get(itemIndex++);
    }
}
