package com.quabevel.mobilesheetspro.chordpro;

import java.util.ArrayList;

/**
 * Represents a view that shows laid out chord sheet rows.
 */
public interface ChordSheetView
{
    void setTitle(String title);
    void setTitleSpaced(String title, boolean spaced);
    void setLines(ArrayList<String> lines);
    /**
     * Receives the rows together with the padding above and below the chord lines.
     */
    void layoutRows(ArrayList<LineLayout> rows, float chordPaddingTop, float chordPaddingBottom);

    void setVisible(boolean visible);
    boolean isVisible();
    String getTitle();
}
