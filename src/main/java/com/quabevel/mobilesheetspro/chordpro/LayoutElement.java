package com.quabevel.mobilesheetspro.chordpro;

import java.util.ArrayList;

/**
 * Represents a layout object with a width that can be moved.
 */
public interface LayoutElement
{
    ArrayList<ChordLabel> getChords();

    public float getWidth();
    public void setWidth(float w);

    /**
     * Moves by the given offsets, not to an absolute position.
     */
    void translate(float dx, float dy);
}
